/*
 * Pop-up screen that renders HTML in a WebView using the same stylesheet as WebContentFragment.
 * The content comes from one of two intent extras. With "winterarea", it rebuilds a WinterArea
 * from the intent and lists each road's text, chosen by the "tag" extra; for the three de-icing
 * tags it also shows a button that toggles push subscription. With "POPUPHTMLASSTRING", it inserts
 * that HTML directly. Back, up and the close button all finish the screen.
 */
package dk.dalretec.customers.vd.core.content.popups;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.Road;
import dk.dalretec.customers.vd.core.model.WinterArea;

import java.util.List;

/**
 * Activity that hold the selected content
 * in either plain text or formatted, either to be shown
 * in a floating window / pop op.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebContentPopup extends AppCompatActivity {

    private static final String LOG_TAG = "WebContentPopup";
    WebView webView;
    private TextView subscribebtn;

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with activityStarted in onStart, so the app object is told about each visible
        // start and stop.
        App.getInstance().activityStopped(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.getInstance().activityStarted(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(LOG_TAG, "Starting WebContentPopup...");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent i = new Intent();
                // Up and back both return RESULT_OK with an empty intent, so a caller waiting for
                // a result sees success either way.
                setResult(RESULT_OK, i);
                finish();
                retval = true;
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        setResult(RESULT_OK, i);
        finish();
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // keep the phone up and running
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A NullPointerException anywhere during setup is printed and closes the screen instead of
        // leaving it half built.
        try {

            // start the view
            setContentView(R.layout.popup_webcontent_activity);

            // open resources for prepare the stylesheet
            String webcontent = "<html><head><style type=\"text/css\"> p  { font-family:\"Helvetica Neue\"; font-size:16px; color:#030303;font-weight:normal; margin-bottom: 0px; background-color: transparent;}  li  { font-family:\"Helvetica Neue\"; font-size:16px; color:#030303;font-weight:normal; margin-bottom: 0px; background-color: transparent;} a  { font-family:\"Helvetica Neue\"; font-size:16px; color:#030303;font-weight:normal; margin-bottom: 0px; background-color: transparent;} h1  { font-family:\"Helvetica Neue\"; font-size:18px; color:#030303;font-weight:bold; margin-bottom: 0px; background-color: transparent;}  h2  { font-family:\"Helvetica Neue\"; font-size:16px; color:#030303;font-weight:bold; margin-bottom: 0px; background-color: transparent;} </style>";
            webcontent += "<meta name='viewport' content='initial-scale=1.0,maximum-scale=10.0'/>";
            webcontent += "</head>";
            webcontent += "<body>";

            // build the content from a winter area, or use the given HTML
            if (getIntent().hasExtra("winterarea")) {
                String tag = getIntent().getStringExtra("tag");
                // A winter area without a "tag" extra closes the screen before any content is
                // built.
                if (null == tag) {
                    finish();
                    return;
                }
                WinterArea area = new WinterArea().buildFromIntent(getIntent());
                webcontent += "<h1>" + area.getMunicipalName() + "</h1>";
                List<Road> roads = area.getRoads();
                for (Road r : roads) {
                    webcontent += "<h2>" + r.getRoadClassTitle() + "</h2>";
                    String text;
                    // Tag "deicing-icy" shows the icy text and the salt text separated by a line
                    // break, "deicing" shows only the salt text, and any other tag shows only the
                    // icy text; matching ignores case, so "ICY" counts as "icy".
                    if ("deicing-icy".equalsIgnoreCase(tag)) {
                        text = r.getTextIcy() + "<br>" + r.getTextSalt();
                    } else if ("deicing".equalsIgnoreCase(tag)) {
                        text = r.getTextSalt();
                    } else {
                        text = r.getTextIcy();
                    }
                    webcontent += "<p>" + text + "</p>";
                }

                // Only the three known tags get the subscribe button; any other tag still shows
                // the road texts, but without the button.
                if ("deicing".equalsIgnoreCase(tag) || "icy".equalsIgnoreCase(tag) || "deicing-icy".equalsIgnoreCase(tag)) {
                    subscribebtn = (TextView) findViewById(R.id.follow_municipality_button);
                    subscribebtn.setVisibility(View.VISIBLE);

                    // The label reflects the follow state at the time the screen opens;
                    // updatePushSubscribtion switches it after each click.
                    subscribebtn.setText((App.getInstance().isFollowing(area) ? getString(R.string.unregister_push) : getString(R.string.register_push)));
                    subscribebtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updatePushSubscribtion(area);
                        }
                    });
                }

            } else if (getIntent().hasExtra("POPUPHTMLASSTRING")) {
                // The extra is inserted as raw HTML; when neither extra is present, the body stays
                // empty.
                webcontent += getIntent().getStringExtra("POPUPHTMLASSTRING");
            }

            webcontent += "</body>";

            webView = (WebView) findViewById(R.id.popupwebview);
            // JavaScript is enabled, and the transparent background lets the popup layout show
            // behind the text.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setBackgroundColor(0);
            webView.loadDataWithBaseURL("file:///android_asset/", webcontent, "text/html", "utf-8", null);


            // get the close button and attach the closer
            ImageView closeButton = (ImageView) findViewById(R.id.close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Toggles the area's subscription: category becomes 1 when the area was not followed and 0
     * when it was. The area's row, matched by its syncId, is updated through the content resolver,
     * then App.follow is called. A map refresh broadcast is sent and the button label is flipped.
     * Any exception is printed and swallowed, leaving the label unchanged.
     */
    private void updatePushSubscribtion(WinterArea area) {
        try {
            // isFollowing is read before the update and follow calls, so category reflects the
            // state at click time.
            int category = (!App.getInstance().isFollowing(area) ? 1 : 0);
            area.setCategory(category);
            getApplicationContext().getContentResolver().update(WinterArea.CONTENT_URI,
                    area.getContentValues(), "syncId== ?", new String[]{area.getSyncId()});

            App.getInstance().follow(area, this);

            // Ask the map to refresh
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("REFRESH_MAP_BROADCAST"));

            // Change the push-button text
            subscribebtn.setText((category == 1 ? getString(R.string.unregister_push) : getString(R.string.register_push)));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * finish off this activity
     */
    private void close() {
        Log.i(LOG_TAG, "Closing activity: " + toString());
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
