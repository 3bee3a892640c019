/*
 * Builds the row views for a subscription list and sizes a ListView to fit all its rows. getView
 * picks a builder by the runtime type of the item: Area, Traffic, RoadWork, WinterArea or Project.
 * Each builder inflates its own layout and fills it from the model, and any other object, null
 * included, gets the emptyfragment layout. Area rows also gather category icons from the App's
 * category list and show up to eight of them. justifyListViewHeightBasedOnChildren asks the list's
 * adapter for every row, measures each one and sets the list's height to their sum, and
 * setListHeightAndScroll runs it and then selects the first row.
 */
package dk.dalretec.customers.vd.core.util;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.VDApplication;
import dk.dalretec.customers.vd.core.model.Area;
import dk.dalretec.customers.vd.core.model.Project;
import dk.dalretec.customers.vd.core.model.RoadWork;
import dk.dalretec.customers.vd.core.model.Traffic;
import dk.dalretec.customers.vd.core.model.WinterArea;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SubscriptionUtil {

    private static final String LOG_TAG = "SubscriptionUtil";

    /**
     * Ignores convertView and inflates a fresh row on every call, so rows are never recycled; the
     * instanceof tests run in order and the first matching type wins.
     */
    public static View getView(View convertView, ViewGroup parent, LayoutInflater inflater, Object object ) {
        return object instanceof Area ? getRouteAreaView(parent, inflater, (Area)object) :
                object instanceof Traffic ? getTrafficView(parent, inflater, (Traffic)object) :
                        object instanceof RoadWork ? getRoadworkView(parent, inflater, (RoadWork)object) :
                                object instanceof WinterArea ? getWinterAreaView(parent, inflater, (WinterArea)object) :
                                        object instanceof Project ? getProjectView(parent, inflater, (Project)object) :
                                                                    inflater.inflate(R.layout.emptyfragment, parent, false);
    }


    /**
     * Puts the area name in the title and the time-limit text from Util in the subtitle, then
     * picks the icons to show from the bits of the area's category.
     */
    private static View getRouteAreaView(ViewGroup parent, LayoutInflater inflater, Area area) {
        View rowView = inflater.inflate(R.layout.subscription_item_route_area, parent, false);
        TextView titleView = (TextView) rowView.findViewById(R.id.subscription_route_area_title);
        titleView.setText(area.getName());
        TextView subTitleView = (TextView) rowView.findViewById(R.id.subscription_route_area_subtitle);
        subTitleView.setText(Util.getTimeLimitString(area.getTimeLimit()));
        // A HashSet drops resource ids shared by several categories, so each icon appears once;
        // its iteration order, not the order in which categories were added, decides which slot
        // each icon lands in.
        Set<Integer> images = new HashSet<>();

        // Category bit flags map to the category list entries whose icons are shown
        if((area.getCategory() & 1) != 0) {
            // Bit 1 takes precedence over the four bits checked in the else branch, which are
            // ignored when it is set.
            images.addAll(App.getInstance().getCategories().get(0).imagesAsCollection());
        } else {
            // Reached only when bit 1 is clear, and each set bit adds its own entry, so category
            // 0x0C (bits 4 and 8) adds the icons of entries 1 and 2.
            if((area.getCategory() & 4) != 0) {
                images.addAll(App.getInstance().getCategories().get(1).imagesAsCollection());
            }
            if((area.getCategory() & 8) != 0) {
                images.addAll(App.getInstance().getCategories().get(2).imagesAsCollection());
            }
            if((area.getCategory() & 0x10) != 0) {
                images.addAll(App.getInstance().getCategories().get(3).imagesAsCollection());
            }
            if((area.getCategory() & 0x40) != 0) {
                images.addAll(App.getInstance().getCategories().get(4).imagesAsCollection());
            }
        }
        // Bit 2 counts only when the application enables the roadwork category; this check and the
        // one for 0x20 run whatever bit 1 holds, adding entries 6 and 5, and each get(n) assumes
        // the category list has an entry at that position.
        if(VDApplication.getInstance().doRoadworkCategory() && (area.getCategory()&2) != 0) {
            images.addAll(App.getInstance().getCategories().get(6).imagesAsCollection());
        }
        if((area.getCategory()&0x20) != 0) {
            images.addAll(App.getInstance().getCategories().get(5).imagesAsCollection());
        }
        ImageView imageView1 = (ImageView) rowView.findViewById(R.id.subscription_area_imageView1);
        ImageView imageView2 = (ImageView) rowView.findViewById(R.id.subscription_area_imageView2);
        ImageView imageView3 = (ImageView) rowView.findViewById(R.id.subscription_area_imageView3);
        ImageView imageView4 = (ImageView) rowView.findViewById(R.id.subscription_area_imageView4);
        ImageView imageView5 = (ImageView) rowView.findViewById(R.id.subscription_area_imageView5);
        ImageView imageView6 = (ImageView) rowView.findViewById(R.id.subscription_area_imageView6);
        ImageView imageView7 = (ImageView) rowView.findViewById(R.id.subscription_area_imageView7);
        ImageView imageView8 = (ImageView) rowView.findViewById(R.id.subscription_area_imageView8);
        ImageView watchView = (ImageView) rowView.findViewById(R.id.subscription_route_area_watch);

        // The watch icon shows only for areas with a time limit, and GONE also removes its space
        // from the row.
        if(area.hasTimeLimit()) {
            watchView.setVisibility(View.VISIBLE);
        } else {
            watchView.setVisibility(View.GONE);
        }
        
        // The set is copied into an array so icons can be placed by index; ids beyond the eighth
        // are not shown.
        Integer[] imagesArray = new Integer[images.size()];
        images.toArray(imagesArray);
        // Clearing all eight slots first leaves unused slots blank: with five icons, slots 1 to 5
        // get images and 6 to 8 stay empty.
        imageView1.setImageDrawable(null);
        imageView2.setImageDrawable(null);
        imageView3.setImageDrawable(null);
        imageView4.setImageDrawable(null);
        imageView5.setImageDrawable(null);
        imageView6.setImageDrawable(null);
        imageView7.setImageDrawable(null);
        imageView8.setImageDrawable(null);
        if(imagesArray.length > 0) {
            imageView1.setImageResource(imagesArray[0]);
        }
        if(imagesArray.length > 1) {
            imageView2.setImageResource(imagesArray[1]);
        }
        if(imagesArray.length > 2) {
            imageView3.setImageResource(imagesArray[2]);
        }
        if(imagesArray.length > 3) {
            imageView4.setImageResource(imagesArray[3]);
        }
        if(imagesArray.length > 4) {
            imageView5.setImageResource(imagesArray[4]);
        }
        if(imagesArray.length > 5) {
            imageView6.setImageResource(imagesArray[5]);
        }
        if(imagesArray.length > 6) {
            imageView7.setImageResource(imagesArray[6]);
        }
        if(imagesArray.length > 7) {
            imageView8.setImageResource(imagesArray[7]);
        }

        return rowView;
    }

    /**
     * Heading text becomes the title, body text the subtitle, and the icon is loaded from the
     * event's resource id through the App's context.
     */
    private static View getTrafficView(ViewGroup parent, LayoutInflater inflater, Traffic event) {
        View rowView = inflater.inflate(R.layout.subscription_item_traffic, parent, false);
        TextView titleView = (TextView) rowView.findViewById(R.id.subscription_traffic_title);
        TextView subTitleView = (TextView) rowView.findViewById(R.id.subscription_traffic_subtitle);
        ImageView iconView = (ImageView) rowView.findViewById(R.id.subscription_traffic_icon);

        titleView.setText(event.getHeadingText());
        subTitleView.setText(event.getBodyText());
        iconView.setImageDrawable(ContextCompat.getDrawable(App.getInstance().getContext(), event.getIconnameResourceId()));
        return rowView;
    }

    /**
     * Reuses the traffic row layout and ids and differs from getTrafficView only in showing the
     * location instead of the body text as subtitle.
     */
    private static  View getRoadworkView(ViewGroup parent, LayoutInflater inflater, RoadWork event) {
        View rowView = inflater.inflate(R.layout.subscription_item_traffic, parent, false);
        TextView titleView = (TextView) rowView.findViewById(R.id.subscription_traffic_title);
        TextView subTitleView = (TextView) rowView.findViewById(R.id.subscription_traffic_subtitle);
        ImageView iconView = (ImageView) rowView.findViewById(R.id.subscription_traffic_icon);

        titleView.setText(event.getHeadingText());
        subTitleView.setText(event.getLocation());
        iconView.setImageDrawable(ContextCompat.getDrawable(App.getInstance().getContext(),event.getIconnameResourceId()));
        return rowView;
    }

    /**
     * Shows the municipal name with the roadsign_glat_vej drawable when isShowWarning is true and
     * its _gray variant otherwise.
     */
    private static View getWinterAreaView(ViewGroup parent, LayoutInflater inflater, WinterArea area) {
        View rowView = inflater.inflate(R.layout.subscriptio_item_icy_salt, parent, false);
        TextView titleView = (TextView) rowView.findViewById(R.id.subscription_icy_salt_title);
        ImageView iconView = (ImageView) rowView.findViewById(R.id.subscription_icy_salt_icon_icy);

        titleView.setText(area.getMunicipalName());
        iconView.setImageDrawable(ContextCompat.getDrawable(App.getInstance().getContext(),
                area.isShowWarning() ? R.drawable.roadsign_glat_vej : R.drawable.roadsign_glat_vej_gray));
        return rowView;
    }

    /**
     * Project rows carry title and description only, with no icon.
     */
    private static View getProjectView(ViewGroup parent, LayoutInflater inflater, Project project) {
        View rowView = inflater.inflate(R.layout.subscription_item_project, parent, false);
        TextView titleView = (TextView) rowView.findViewById(R.id.subscription_project_title);
        TextView subTitleView = (TextView) rowView.findViewById(R.id.subscription_project_subtitle);
        titleView.setText(project.getTitle());
        subTitleView.setText(project.getDescription());
        return rowView;
    }


    /**
     * Resizes the list to its full content height, then selects the first row only when the
     * backing list has items.
     */
    public static void setListHeightAndScroll(ListView view, List list) {
        justifyListViewHeightBasedOnChildren(view);
        if(!list.isEmpty()) {
            view.setSelection(0);
        }
    }

    /**
     * When no adapter is set nothing happens, and the layout height stays as it was.
     */
    public static void justifyListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();

        if(adapter != null) {
            ViewGroup vg = listView;
            int totalHeight = 0;
            for(int i=0; i<adapter.getCount(); i++) {
                // Each row is built anew through the adapter without a recycled view and measured
                // with spec 0, which is MeasureSpec UNSPECIFIED, so it reports its natural height.
                View listItem = adapter.getView(i, null, vg);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams par = listView.getLayoutParams();
            // Dividers sit only between rows: three rows of 100 px with a 2 px divider give 300 +
            // 2 × 2 = 304, and Math.max keeps an empty adapter at 0 instead of minus one divider.
            par.height = totalHeight + (listView.getDividerHeight() * Math.max(0, adapter.getCount()-1));
            listView.setLayoutParams(par);
            listView.requestLayout();
        }
    }

}
