/*
 * Shows one PopupEntity as styled HTML in a WebView inside a fragment. newInstance stores the
 * entity under "entity", and onCreateView reads it back, so the fragment must be created through
 * newInstance or given the same argument. The entity's HTML is wrapped in a fixed stylesheet and
 * loaded with the app assets as base URL. When the entity is an ActionPopup with a non-empty
 * action title, a button is shown that starts the popup's action intent.
 */
package dk.dalretec.customers.vd.core.content.popups;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.ActionPopup;
import dk.dalretec.customers.vd.core.model.PopupEntity;
import dk.dalretec.customers.vd.core.util.StringUtils;

@SuppressLint("SetJavaScriptEnabled")
public class WebContentFragment extends Fragment {

    WebView webView;
    PopupEntity dataobject;

    public final static WebContentFragment newInstance(PopupEntity entity) {
        WebContentFragment fragment = new WebContentFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("entity", entity);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflate the layout containing a title and body text.
        View view = inflater.inflate(R.layout.popup_webcontent_activity, container, false);
        // getHtmlString is called on this below, so the "entity" argument must be present.
        dataobject = getArguments().getParcelable("entity");

        // The shared popup layout has a close button; this fragment hides it.
        view.findViewById(R.id.close).setVisibility(View.GONE);

        // now get the view holding the items
        webView = (WebView) view.findViewById(R.id.popupwebview);

        // open resources for prepare the stylesheet
        String webcontent = "<html><head><style type=\"text/css\"> p  { font-family:\"Helvetica Neue\"; font-size:16px; color:#030303;font-weight:normal; margin-bottom: 0px; background-color: transparent;}  li  { font-family:\"Helvetica Neue\"; font-size:16px; color:#030303;font-weight:normal; margin-bottom: 0px; background-color: transparent;} a  { font-family:\"Helvetica Neue\"; font-size:16px; color:#030303;font-weight:normal; margin-bottom: 0px; background-color: transparent;} h1  { font-family:\"Helvetica Neue\"; font-size:18px; color:#030303;font-weight:bold; margin-bottom: 0px; background-color: transparent;}  h2  { font-family:\"Helvetica Neue\"; font-size:16px; color:#030303;font-weight:bold; margin-bottom: 0px; background-color: transparent;} </style>";
        webcontent += "<meta name='viewport' content='initial-scale=1.0,maximum-scale=10.0'/>";
        webcontent += "</head>";

        webcontent += "<body>";
        webcontent += dataobject.getHtmlString();
        webcontent += "</body>";
        webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
        if (Build.VERSION.SDK_INT >= 11) {
            // From API level 11, software rendering is used for this WebView.
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        webView.getSettings().setJavaScriptEnabled(true);

        // Overrides the nearly transparent colour set above with fully transparent; this later
        // call is the one that takes effect.
        webView.setBackgroundColor(0);
        // The base URL is the app's asset folder, so relative links and images in the entity HTML
        // resolve against bundled assets.
        webView.loadDataWithBaseURL("file:///android_asset/", webcontent, "text/html", "utf-8", null);

        if (dataobject instanceof ActionPopup) {
            final ActionPopup obj = (ActionPopup) dataobject;
            // The button stays in its layout state unless the popup carries a non-empty action
            // title.
            if (!StringUtils.isEmpty(obj.getActionTitle())) {
                TextView btn = (TextView) view.findViewById(R.id.follow_municipality_button);

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = obj.getAction();
                        // getAction may return null; the click then does nothing.
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                });
                btn.setText(obj.getActionTitle());
                btn.setVisibility(View.VISIBLE);
            }
        }

        // the view is now populated... passing up the back
        return view;
    }
}
