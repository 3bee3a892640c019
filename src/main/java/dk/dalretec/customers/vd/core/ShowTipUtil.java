/*
 * Shows a full-screen popup tip built from a layout whose optional WebView plays a bundled HTML
 * animation stored in the assets folder under the tip id. showPopup inflates the layout, has
 * setupWebView configure and load the page, wires the close button and the optional action button,
 * and shows the popup only while the activity is still alive. The action button dismisses the
 * popup and passes the tip id to performAction, which maps known ids to a screen to open. A popup
 * that is actually shown also records in settings that a tip appeared in this session.
 */
package dk.dalretec.customers.vd.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ShowTipUtil {
    private static final String LOG_TAG = "ShowTipUtil";

    /**
     * The layout must contain a TextView with id ok_button, because it is used without a null
     * check; action_button and wb_webview are optional. The view argument only supplies the window
     * the popup is attached to.
     */
    public static void showPopup(final Activity activity, final String tipId, int layout_target, final View view, final LayoutInflater layoutInflater) {

        String showTipFile = "file:///android_asset/" +  tipId + "/Animation.html";

        LayoutInflater inflater = layoutInflater;
        // The layout is inflated without a parent because the PopupWindow hosts it, not an
        // existing view hierarchy.
        View customView = inflater.inflate(layout_target,null);

        ShowTipUtil.setupWebView(customView, showTipFile);

        // MATCH_PARENT in both directions makes the popup cover the whole window it is shown in.
        final PopupWindow mPopupWindow = new PopupWindow(
                customView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        TextView closeBtn = (TextView) customView.findViewById(R.id.ok_button);
        closeBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });

        TextView actionBtn = (TextView) customView.findViewById(R.id.action_button);

        if (actionBtn != null) {
            actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                    // The popup is dismissed first so it is already gone before any new screen
                    // opens.
                    performAction(activity, tipId);
                }
            });
        }

        mPopupWindow.setAnimationStyle(R.style.fadeInOutAnimation);

        // Show the popup window centered on the given view's window
        if (activity != null && activity.isFinishing() == false) {
            mPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
            // The flag is set only after showAtLocation, so a popup skipped for a null or
            // finishing activity does not count as shown this session.
            App.getInstance().getSettings().setTipShownInThisSession(App.getInstance().getContext(), true);
        }
    }

    /**
     * Only ids listed in the switch produce an intent. Any other id leaves intent null, and the
     * action button then only closes the popup.
     */
    private static void performAction(Context ctx, String tipId) {
        Intent intent = null;
        boolean shouldThenBuildBackStack = true;
        switch (tipId) {
            case "tip_pushbeskeder":
                // This id skips the back stack helper and opens the subscription overview directly
                // from the given context, with skipToNewRoute set to true.
                shouldThenBuildBackStack = false;
                intent = new Intent(App.getInstance().getContext(), VDApplication.getInstance().getSubscriptionOverviewClass());
                intent.putExtra("skipToNewRoute", true);
                break;
            default:
                break;
        }

        if (intent != null) {
            if (shouldThenBuildBackStack) {
                // The intent is handed to Settings.addBackStack, and the PendingIntent it returns
                // is sent at once. If that PendingIntent was cancelled, the failure is only logged
                // and nothing opens.
                PendingIntent pIntent = App.getInstance().getSettings().addBackStack(App.getInstance().getContext(), intent, 1);
                try {
                    pIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.e("ShowTipUtil", "Failed to redirect with key: " + intent, e);
                    e.printStackTrace();
                }
            }
            else {
                // With a null context the action is dropped without an error.
                if (ctx != null) {
                    ctx.startActivity(intent);
                }
            }
        }
    }

    private static void setupWebView(View customView, String showTipFile) {
        WebView wb = (WebView) customView.findViewById(R.id.wb_webview);
        // Hvis ikke der er nogen WebView i formattet, ignoreres resten
        if(wb != null){
            // Loading the URL in this same WebView and returning true keeps followed links inside
            // the popup instead of handing them to another app.
            wb.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }});

            wb.loadUrl(showTipFile);
            // Scrollbars are drawn over the content and stay visible instead of fading out.
            wb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            wb.setScrollbarFadingEnabled(false);

            wb.getSettings().setUserAgentString("AndroidWebView");
            wb.getSettings().setAllowFileAccess(true);
            wb.setWebChromeClient(new WebChromeClient());
            wb.getSettings().setJavaScriptEnabled(true);
            wb.getSettings().setDomStorageEnabled(true);

            wb.getSettings().setLoadWithOverviewMode(true);
            wb.getSettings().setUseWideViewPort(true);

            // A transparent background lets the popup layout show through around the HTML content.
            wb.setBackgroundColor(Color.TRANSPARENT);

            try {
                // Settings that may not exist on every Android version are set by reflection.

                Class<?>[] parameterTypes4 = new Class[1];
                // Each setter is looked up by name with its primitive parameter type. A missing
                // method throws NoSuchMethodException, which ends the block at that point, so the
                // setters after it are not called.
                parameterTypes4[0] = Boolean.TYPE;
                Method setDomStorageEnabled = WebSettings.class.getMethod("setDomStorageEnabled", parameterTypes4);
                setDomStorageEnabled.invoke(wb.getSettings(), Boolean.TRUE);

                parameterTypes4 = new Class[1];
                parameterTypes4[0] = Boolean.TYPE;
                Method setDatabaseEnabled = WebSettings.class.getMethod("setDatabaseEnabled", parameterTypes4);
                setDatabaseEnabled.invoke(wb.getSettings(), Boolean.TRUE);

                parameterTypes4 = new Class[1];
                parameterTypes4[0] = Long.TYPE;
                Method setAppCacheMaxSize = WebSettings.class.getMethod("setAppCacheMaxSize", parameterTypes4);
                // 8 * 1024 * 1024 is 8,388,608 bytes. Method.invoke unboxes the Integer and widens
                // it to the long parameter.
                setAppCacheMaxSize.invoke(wb.getSettings(), 8 * 1024 * 1024);


                parameterTypes4 = new Class[1];
                parameterTypes4[0] = Boolean.TYPE;
                Method setAppCacheEnabled = WebSettings.class.getMethod("setAppCacheEnabled", parameterTypes4);
                setAppCacheEnabled.invoke(wb.getSettings(), Boolean.TRUE);

                parameterTypes4 = new Class[1];
                parameterTypes4[0] = Boolean.TYPE;
                Method setLightTouchEnabled = WebSettings.class.getMethod("setLightTouchEnabled", parameterTypes4);
                setLightTouchEnabled.invoke(wb.getSettings(), Boolean.TRUE);
            } catch (NoSuchMethodException e) {
                // Every reflection failure is only logged under the WebViewDialog tag, and the
                // settings applied before the failure stay in effect.
                Log.e("WebViewDialog", "Reflection fail", e);
            } catch (InvocationTargetException e) {
                Log.e("WebViewDialog", "Reflection fail", e);
            } catch (IllegalAccessException e) {
                Log.e("WebViewDialog", "Reflection fail", e);
            }


            wb.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });

            wb.loadUrl(showTipFile);
        }
    }

}
