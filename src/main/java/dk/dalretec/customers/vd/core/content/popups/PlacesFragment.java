/*
 * Builds the detail page for one place from the Places object passed as the "place" argument. The
 * place type picks the header icon and chooses between a static placeholder and a satellite image.
 * It also decides whether the parking card is filled or hidden. The facilities card hides when its
 * text is empty, and the bus-stop card is hidden. Coordinates of at least 1 enable a navigate
 * link, which hands the destination to navigateTo as a maps URL.
 */
package dk.dalretec.customers.vd.core.content.popups;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.BusStop;
import dk.dalretec.customers.vd.core.model.Places;

import java.util.HashMap;
import java.util.List;

public class PlacesFragment extends Fragment {

    private final static String LOG_TAG = "PlacesFragment";
    /**
     * Created only for places that are not of type "parking", and stopped as soon as it is
     * created.
     */
    ImageRefreshHandler img;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Builds the page for a single place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set by PlacesCollectionPagerAdapter.getItem; getArguments() must be non-null, and a
        // missing entry leaves the inflated layout unfilled.
        final Places place = getArguments().getParcelable("place");

        View view = inflater.inflate(R.layout.popup_places_fragment, container, false);
        ImageView iconImage = (ImageView) view.findViewById(R.id.popup_place_icon),
                imageView = (ImageView) view.findViewById(R.id.popup_place_image);
        TextView
                placeName = (TextView) view.findViewById(R.id.popup_place_name),
                placeCoordinates = (TextView) view.findViewById(R.id.popup_place_coordinates),
                navigateTo = (TextView) view.findViewById(R.id.popup_place_navigate_to),
                parkingText = (TextView) view.findViewById(R.id.popup_place_parkingtext),
                parkingTitleText = (TextView) view.findViewById(R.id.popup_place_titletext),
                facilityText = (TextView) view.findViewById(R.id.popup_place_facilitytext);

        CardView parking = (CardView) view.findViewById(R.id.popup_place_parkingspaces),
                facilities = (CardView) view.findViewById(R.id.popup_place_facilities),
                busStops = (CardView) view.findViewById(R.id.popup_place_busstops);

        // check to see if the objects exists
        if (place != null) {

            // set the proper place type icon
            switch (place.getPlaceType()) {
                // Switching on a String needs a non-null place type, because a null String throws
                // NullPointerException; any unlisted type falls through to the default icon.
                case "parking":
                    iconImage.setImageResource(R.drawable.parking_large);
                    break;
                case "rasteplads":
                    iconImage.setImageResource(R.drawable.roadsign_rasteplads);
                    break;
                case "lorryparking":
                    iconImage.setImageResource(R.drawable.lastbil_pplads_large);
                    break;
                default:
                    iconImage.setImageResource(R.drawable.roadsign_samkor);
            }

            // set the place name
            placeName.setText(place.getName());

            // maps url
            try {
                // Parking places show a bundled placeholder resource, while other types load the
                // satellite image from its URL; any exception here is only logged, so the rest of
                // the page is still built.
                if (place.getPlaceType().equals("parking")) {
                    imageView.setImageResource(place.getParkingPlaceholder());
                } else {
                    String link = place.getSatelliteImage();
                    UrlImageViewHelper.setUrlDrawable(imageView, link);
                    img = new ImageRefreshHandler(imageView, link);
                    // Stopping right away means any message the handler might receive does
                    // nothing, so the image comes only from the single load above.
                    img.stop();

                }
            } catch (Exception uee) {
                Log.i(LOG_TAG, "The encoding went wrong!");
                uee.printStackTrace();
            }


            // when the user wants to navigate to selected place
            navigateTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateTo(place.getLatitude(), place.getLongitude());
                }
            });

            // if the values of latitude + longitude are big enough
            // generate a string that states the coordinates
            if (!(place.getLatitude() < 1) && !(place.getLongitude() < 1)) {
                // Latitude 55.676123 and longitude 12.568337 give "Lokation: 55.6761, 12.5683";
                // String.format uses the default locale, so the decimal mark can be a comma.
                String lat = String.format("%.4f", place.getLatitude()),
                        lng = String.format("%.4f", place.getLongitude()),
                        coordinateText = "Lokation: " + lat + ", " + lng;

                placeCoordinates.setText(coordinateText);
            } else {
                placeCoordinates.setText("lokation er ukendt");
                // Either coordinate below 1, for example 0 when unknown, disables navigation and
                // greys out the link text.
                navigateTo.setClickable(false);
                navigateTo.setTextColor(Color.parseColor("#42000000"));
            }


            // if the place type have parking spaces
            if (place.getPlaceType().equals("parking") || place.getPlaceType().equals("lorryparking")) {

                // get the information
                int freePlaces = place.getParkingFree();
                String freeParkingText = "Kapacitet: <font color='black'><b>" + place.getParkingCapacity() + "</b></font>." + "<br><br>";


                // Any count below 1, including negatives, gives the "none free" sentence; exactly
                // 1 uses the singular wording; 3 gives the plural sentence with a bold 3.
                if (freePlaces < 1)
                    freeParkingText += "Der er i øjeblikket ingen ledige parkeringspladser.";
                else if (freePlaces == 1)
                    freeParkingText += "Der er <font color='black'>" + "<b>1</b></font>" + " ledig parkeringsplads.";
                else
                    freeParkingText += "Der er <font color='black'>" + "<b>" + place.getParkingFree() + "</b></font>" + " ledige parkeringspladser";

                // Html.fromHtml turns the font and bold tags into styled spans, and the br tags
                // become line breaks.
                parkingText.setText(Html.fromHtml(freeParkingText));

            } else {
                parking.setVisibility(View.GONE);
            }

            // The title is set only for the two parking types, because every other type has
            // already hidden the parking card.
            if (place.getPlaceType().equals("parking")) {
                parkingTitleText.setText("Parkeringspladser");
            } else if (place.getPlaceType().equals("lorryparking")) {
                parkingTitleText.setText("Lastbilparkeringspladser");
            }

            String facilitiesText = place.getFacilitiesText();
            // getFacilitiesText must return non-null; an empty string hides the whole facilities
            // card.
            if (facilitiesText.isEmpty()) {
                facilities.setVisibility(View.GONE);
            } else {
                facilityText.setText(facilitiesText);
            }

            // bus stops are fetched but not shown
            place.getBusStops();

            // The card is hidden whatever getBusStops returned.
            busStops.setVisibility(View.GONE);

        }

        // return the view to the runtime
        return view;
    }

    /**
     * Keeps a map from each bus stop to its position in the list given to the constructor; if two
     * stops are equal, the later position wins. Each row shows the stop name in upper case.
     */
    @SuppressWarnings("unused")
    private class StableArrayAdapter extends ArrayAdapter<BusStop> {
        HashMap<BusStop, Integer> mIdMap = new HashMap<>();

        public StableArrayAdapter(Context context, int textViewResourceId, List<BusStop> objects) {
            super(context, textViewResourceId, android.R.id.text1, objects);
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i), i);
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            BusStop stop = getItem(position);


            if (view == null) {
                LayoutInflater viewInflator = LayoutInflater.from(getContext());
                // A recycled row is reused when available; a new one is inflated only when none is
                // passed in.
                view = viewInflator.inflate(R.layout.vd_simple_list_item_1, parent, false);
            }
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(stop.getName().toUpperCase());
            textView.setClickable(true);
            return view;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void navigateTo(double latitude, double longitude) {
        String url = "http://maps.google.com/maps?daddr=" + latitude + "," + longitude;

        Log.i(LOG_TAG, "navigateTo(): " + url);

        Intent i1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The URL is opened with ACTION_VIEW, so any installed app that handles it can take the
        // navigation.
        startActivity(i1);
    }
}
