package dk.dalretec.customers.vd.trafikinfo;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "h1600dp")
public class SideMenuTest extends AppTest {

	@Test
	public void explore() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(context(), MainActivity.class)).setup().get();
		idle(2000);
		waitFor("feed", () -> server.received("v1/app").size() > 0);
		idle(2000);
		shadowOf(main).clickMenuItem(android.R.id.home);
		idle(1000);
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		System.out.println("OPEN " + drawer.isDrawerOpen(Gravity.START));
		ListView list = main.findViewById(R.id.left_drawer).findViewById(android.R.id.list);
		System.out.println("count " + list.getCount() + " children " + list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder sb = new StringBuilder();
			texts(list.getChildAt(i), sb);
			System.out.println(i + ": " + list.getChildAt(i).getClass().getSimpleName() + " " + sb);
		}
	}

	static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView) sb.append('[').append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
	}
}
