/*
 * Activity menu entry labelled "Projekter" with the megaphone icon. getActivity returns
 * ProjectListActivity.class, with that class as the narrowed return type.
 */
package dk.dalretec.customers.vd.core.sidemenu;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.fragments.ProjectListActivity;

public class ProjectListMenuItem extends ActivityMenuItem {
	
	public ProjectListMenuItem() {
		super.setText("Projekter");
		super.setImage(R.drawable.icon_758_megaphone);
	}

	@Override
	public Class<ProjectListActivity> getActivity() {
		return ProjectListActivity.class;
	}

}
