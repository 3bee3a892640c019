package dk.dalretec.customers.vd.core.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.dalretec.customers.vd.core.R;

/**
 * A page without content, used where a pager needs a fragment per section but the section itself
 * is drawn elsewhere (see content.SectionsPagerAdapter).
 */
public class EmptyFragment extends Fragment {

	/**
	 * Needed by the FragmentManager to recreate the fragment after a restore.
	 */
	public EmptyFragment() {
		super();
	}

	/**
	 * The context is not kept: the fragment takes its context from the activity it is attached to.
	 */
	public EmptyFragment(Context context) {
		this();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.emptyfragment, container, false);
	}
}
