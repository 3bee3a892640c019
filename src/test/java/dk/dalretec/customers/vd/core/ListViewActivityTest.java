package dk.dalretec.customers.vd.core;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.IOpenPopup;
import dk.dalretec.customers.vd.core.content.RoadworkContentSection;
import dk.dalretec.customers.vd.core.model.RoadWork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The map's list button opens the info list for the map box: each section lists what lies in the
 * box, a header tap opens the section, an item tap opens its popup, and "reloadList" refreshes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ListViewActivityTest {

	private static final LatLngBounds COPENHAGEN = new LatLngBounds(new LatLng(55.60, 12.40), new LatLng(55.75, 12.70));

	private final List<Object> opened = new ArrayList<>();

	@After
	public void clearSections() {
		App.getInstance().setInfoContentSections(new ArrayList<ContentSection>());
	}

	@Test
	public void listShowsTheSectionsInTheMapBox() {
		RoadworkContentSection roadwork = new RoadworkContentSection(RuntimeEnvironment.getApplication(), new IOpenPopup() {
			@Override
			public void openPopup(Object item, String header) {
				opened.add(item);
			}
		});
		RoadWork inside = roadwork("rw-1", 55.68, 12.57, "Amagerbrogade");
		List<RoadWork> data = new ArrayList<>(Arrays.asList(inside, roadwork("rw-2", 57.05, 9.92, "Vesterbro, Aalborg")));
		roadwork.setAllData(data);
		App.getInstance().setInfoContentSections(Collections.<ContentSection>singletonList(roadwork));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListViewActivity.class);
		intent.putExtra("boundingBox", COPENHAGEN);
		ListViewActivity activity = Robolectric.buildActivity(ListViewActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list_view_activity_list);

		// Collapsed: header and footer.
		assertEquals(2, list.getAdapter().getCount());
		click(list, 0);
		// Open: header, the one roadwork inside the box, footer.
		assertEquals(3, list.getAdapter().getCount());
		click(list, 1);
		assertEquals(1, opened.size());
		assertSame(inside, opened.get(0));

		data.add(roadwork("rw-3", 55.66, 12.55, "Vasbygade"));
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("reloadList"));
		ShadowLooper.idleMainLooper();
		assertEquals(4, list.getAdapter().getCount());
	}

	private static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		ShadowLooper.idleMainLooper();
	}

	private static RoadWork roadwork(String mcId, double lat, double lng, String heading) {
		RoadWork r = new RoadWork();
		r.setMcId(mcId);
		r.setLatitude(lat);
		r.setLongitude(lng);
		r.setHeadingText(heading);
		r.setBodyText1("Spor indsnævret");
		r.setEventType(53L);
		r.setActiveStatus(true);
		r.setCreatedTime(new Date());
		r.setUpdatedTime(new Date());
		return r;
	}
}
