package dk.dalretec.customers.vd.trafikinfo;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import dk.dalretec.customers.vd.core.activities.ProjectActivity;
import dk.dalretec.customers.vd.core.fragments.DeepLinkDispatcher;
import dk.dalretec.customers.vd.core.fragments.NewAreaActivity;
import dk.dalretec.customers.vd.core.fragments.NewRouteActivity;
import dk.dalretec.customers.vd.core.service.ProjectTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Deep links on the trafikinfo scheme, resolved through the dynamic link stand-in. */
public class DeepLinksTest extends AppTest {

	@Test
	public void eachLinkFormOpensItsScreen() throws Exception {
		// As the host resolves a tapped link: the manifest's VIEW filter for the scheme.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("trafikinfo://link/app/testroute"));
		assertEquals(DeepLinkDispatcher.class.getName(),
				context().getPackageManager().resolveActivity(view, 0).activityInfo.name);

		assertEquals(NewRouteActivity.class.getName(), open("trafikinfo://link/app/testroute").getComponent().getClassName());
		assertEquals(NewAreaActivity.class.getName(), open("trafikinfo://link/app/TestArea").getComponent().getClassName());

		// A project the app does not hold yet goes by the main screen with the redirect key.
		Intent unknown = open("trafikinfo://link/app/project?id=2");
		assertEquals(MainActivity.class.getName(), unknown.getComponent().getClassName());
		assertTrue("PROJECT".equalsIgnoreCase(unknown.getStringExtra("redirectKey")));
		assertEquals(2, unknown.getIntExtra("project", -1));

		new ProjectTask(context()).askForProjects();
		waitFor("projects", () -> dk.dalretec.customers.vd.core.App.getInstance().getSettings().hasProject(context(), 2));
		Intent known = open("trafikinfo://link/app/project?id=2");
		assertEquals(ProjectActivity.class.getName(), known.getComponent().getClassName());
		assertEquals(2, known.getIntExtra("project", -1));

		assertEquals(MainActivity.class.getName(), open("trafikinfo://link/app/other").getComponent().getClassName());
		// A project link without its id opens the main screen.
		assertEquals(MainActivity.class.getName(), open("trafikinfo://link/app/project").getComponent().getClassName());
		assertNull(open("trafikinfo://link/app"));
	}

	/** Starts the dispatcher with the link and returns the screen it opens (directly or by its back stack). */
	private Intent open(String link) {
		DeepLinkDispatcher d = Robolectric.buildActivity(DeepLinkDispatcher.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
		idle(100);
		assertTrue(d.isFinishing());
		Intent direct = shadowOf(d).getNextStartedActivity();
		Intent stacked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return direct != null ? direct : stacked;
	}
}
