/*
 * Shows a survey in a WebView and records when the user reaches its end. The survey URL and an
 * end-text marker come from settings; without both, the activity finishes before any layout is
 * set. A URL-encoded JSON payload with OS, device model, install date and answer date is appended
 * to the URL. After each page load, the page HTML is read back and checked for the end text, which
 * marks the survey finished in settings. Back and the action-bar up arrow share one exit path,
 * which asks for confirmation while the survey is unfinished.
 */
package dk.dalretec.customers.vd.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import dk.dalretec.customers.vd.core.model.Settings;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyWebviewActivity extends AppCompatActivity {

    private final static String LOG_TAG = "SurveyWebviewActivity";

    /**
     * Both refer to this activity, so the anonymous listeners and the inner interface class can
     * reach it.
     */
    final Context context = this;
    final Activity activity = this;

    /**
     * Read once, when the activity object is constructed.
     */
    Settings settings = App.getInstance().getSettings();

    private static String SURVEY_URL = "http://ts.ktrmr.com/surveyv.aspx?i.project=PROJECT_ID&s=SURVEY_ID&id=1&chk=na&pid=auto&src=SOURCE_ID";

    /**
     * Both stay null until getSurveyInfo fills them, so getSurveyInfo must run before
     * setupWebview.
     */
    private String url;
    private String endText;

    WebView mWebView;
    ProgressBar mProgressBar;

    public static void launchActivity(Context ctx) {
        Intent intent = new Intent(ctx, SurveyWebviewActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a complete survey getSurveyInfo finishes the activity, and no page is loaded.
        getSurveyInfo();
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_survey_webview);
        mWebView = (WebView) findViewById(R.id.webView);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        //Shows back button on Actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupWebview();

    }

    private void setupWebview() {

        // Set WebView Client
        WebViewClient client = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // The spinner is shown on every page start and hidden on every page finish.
                mProgressBar.setVisibility(View.GONE);

                // Read the page HTML so the end text can be detected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The expression wraps the html element's inner markup in head tags.
                    // evaluateJavascript returns the result as a JSON-quoted string, which
                    // decodeJsString unquotes before the end-text check.
                    view.evaluateJavascript("'<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>'", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            new SurveyJavaScriptInterface().processHTML(decodeJsString(value));
                        }
                    });
                } else {
                    // Before KITKAT the HTML goes through the HTMLOUT interface. It is added only
                    // from JELLY_BEAN_MR1, as older versions let page script call any of its
                    // methods, so there the end text is not read.
                    String js = "javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');";

                    view.loadUrl(js);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mProgressBar.setVisibility(View.VISIBLE);

            }
        };



        // Create get payload
        String payload = "&payload=";
        // getPayload returns null only if URL encoding throws. In that case %7B%7D, the encoded
        // form of {}, is used instead.
        payload += (getPayload() != null) ? getPayload() : "%7B%7D"; // Else set it to a empty {}..
        url += payload;

        Log.i(LOG_TAG, url);

        // Set settings
        mWebView.setWebViewClient(client);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWebView.addJavascriptInterface(new SurveyJavaScriptInterface(), "HTMLOUT");
        }

        // Load WebView
        mWebView.loadUrl(url);

    }

    /**
     * Wrapping the value in brackets lets it parse as a one-element JSON array, so getString(0)
     * yields the unescaped text. For example, "<head>a\nb</head>" in quotes becomes <head>a, a
     * real line break, then b</head>. Input that cannot be parsed gives an empty string.
     */
    private static String decodeJsString(String value) {
        try {
            return new JSONArray("[" + value + "]").getString(0);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Builds a JSON object with os, platform, installDate and answerDate, then URL-encodes it as
     * UTF-8. Both dates use day-month-year with 24-hour hours and minutes, and answerDate is the
     * current time.
     */
    private String getPayload() {
        // Build JSON payload
        final SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        Date startDate = new Date();
        String installDate = "";
        String answerDate = dateFormat1.format(startDate);

        JSONObject jsonInfo = new JSONObject();


        try {
            // If no initial update date is stored, formatting throws before any key is put, so the
            // check below falls back to encoding {}.
            Date installDatetmp = settings.getUpdateInitial();
            // Converts android Date to "dd-MM-yyyy HH:mm"
            installDate = dateFormat1.format(installDatetmp);


            jsonInfo.put("os", "Android " + android.os.Build.VERSION.RELEASE);
            jsonInfo.put("platform", android.os.Build.MODEL);
            jsonInfo.put("installDate",installDate);
            jsonInfo.put("answerDate",answerDate);
        } catch(Exception e) {
            e.printStackTrace();
        }

        // GenerateEncodeURI
        String encodedJSONInfo = null;
        try {
            // All four keys must be present; otherwise {} is encoded, so a partly filled object is
            // never sent.
            if(jsonInfo.has("os") && jsonInfo.has("platform") && jsonInfo.has("installDate") && jsonInfo.has("answerDate")) {
                encodedJSONInfo = URLEncoder.encode(jsonInfo.toString(), "UTF-8");
            } else {
                encodedJSONInfo = URLEncoder.encode("{}", "UTF-8");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return encodedJSONInfo;
    }

    /**
     * Between JELLY_BEAN_MR1 and KITKAT, page script calls this through HTMLOUT. On KITKAT and
     * later, it is called directly from the evaluateJavascript callback.
     */
    class SurveyJavaScriptInterface {

        @JavascriptInterface
        public void processHTML(String html) {
            // A plain substring match of the stored end text anywhere in the markup. The flag and
            // the toast repeat on every later page load that still contains it.
            if(html.contains(endText)) {
                Log.i(LOG_TAG, "The Survey is completed");
                Settings settings = App.getInstance().getSettings();
                settings.setIsSurveyFinished(context, true);
                Toast.makeText(context, "Din besvarelse er registreret", Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void getSurveyInfo() {
        JSONObject survey = settings.getSurvey(context);
        Log.i(LOG_TAG, survey+"");

        // The survey must be a JSON object with both url and endText. If either is missing, or
        // reading them throws, finish() is called and onCreate stops at its isFinishing() check.
        if(survey != null && survey.has("url") && survey.has("endText")) {
            // Use JSONObject
            try {
                url = survey.getString("url");
                endText = survey.getString("endText");
            } catch(Exception e) {
                e.printStackTrace();
                Log.i(LOG_TAG, "Error retriving info");
                finish();
            }
        } else {
            Log.i(LOG_TAG, "Survey == null OR doesen't contain all info");
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * On selecting action bar icons
     *
     **/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is routed through onBackPressed, so it gets the same unfinished-survey
                // confirmation.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    // If the user has not completed a survey yet, tell him and ask if he really wants to exit
    @Override
    public void onBackPressed() {
        Settings settings = App.getInstance().getSettings();
        boolean isFinished = settings.isSurveyFinished(this);



        // While the survey is unfinished, leaving needs confirmation. Ja stores the current time
        // with setUpdateSurvey and finishes; Nej only closes the dialog and stays on the survey.
        if(!isFinished) {
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Vil du afslutte?");
            alertDialog.setMessage("Undersøgelsen er endnu ikke afsluttet. Er du sikker på du vil lukke spørgeskemaet?");

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ja",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Reset
                            settings.setUpdateSurvey(context, new Date());
                            activity.finish();
                        }
                    });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Nej, jeg vil fortsætte",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //Do nothing
                        }
                    });

            alertDialog.show();
        }
        else {
            finish();
        }
    }
}
