/*
 * Builds a feedback report from the user's message, an optional email, device and app details and
 * the area ids, sends it as one "message" parameter in a GET to feedback/send, and reports the
 * response code. As an AsyncTask, doInBackground runs off the main thread, while onPreExecute and
 * onPostExecute run on it and call the context's FeedbackHandler callbacks when the context
 * implements that interface.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackTask extends AsyncTask<Void, Boolean, Integer> implements ProgressInterface {
  protected final static String LOG_TAG = "FEEDBACK_TASK";

  private Context context;
  private String message;
  private String email;
  private boolean wantAnswer;

  public FeedbackTask(Context context, String message, String email, boolean wantAnswer) {
    this.context = context;
    this.message = message;
    this.email = email;
    this.wantAnswer = wantAnswer;
  }

  @Override
  protected void onPreExecute() {
    // Only a context that implements FeedbackHandler hears about progress; any other context gets
    // no callbacks.
    if (context instanceof FeedbackHandler) {
      ((FeedbackHandler) context).onTaskStarted();
    }
  }

  @Override
  protected void onPostExecute(Integer statuscode) {
    // onTaskFinished comes before processResult, so the caller can leave its busy state before
    // acting on the code.
    if (context instanceof FeedbackHandler) {
      ((FeedbackHandler) context).onTaskFinished();
      ((FeedbackHandler) context).processResult(statuscode);
    }
  }

  @Override
  protected Integer doInBackground(Void... params) {
    // Returned unchanged when building, sending or parsing fails, so the handler sees 404 both for
    // a real 404 and for any error.
    int statuscode = 404;

    String appversion;
    // -1 marks a missing version code and is printed as "Unknown" in the report.
    int versionCode = -1;
    try {
      PackageInfo pInfo = context.getPackageManager()
        .getPackageInfo(context.getPackageName(), 0);
      appversion = pInfo.versionName;
      versionCode = pInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      appversion = "Unknown";
    }

    final PackageManager pm = context.getPackageManager();
    ApplicationInfo applicationInformation;
    try {
      applicationInformation = pm.getApplicationInfo(context.getPackageName(), 0);
    } catch (final PackageManager.NameNotFoundException e) {
      applicationInformation = null;
    }

    // getApplicationLabel returns a CharSequence, cast here to String.
    final String applicationName = (applicationInformation != null)
      ? (String) pm.getApplicationLabel(applicationInformation) : "(unknown)";

    List<String> areaIds = App.getInstance().getAreaIds();
    StringBuilder areaIdStrBuilder = new StringBuilder();
    // Joins the ids with ", ", e.g. ["a", "b"] gives "a, b"; an empty list gives an empty string.
    for (int i = 0; i < areaIds.size(); i++) {
      if (areaIdStrBuilder.length() > 0) {
        areaIdStrBuilder.append(", ");
      }
      areaIdStrBuilder.append(areaIds.get(i));
    }

    try {
      String msg = "";
      msg += "Besked: " + message + "\n";
      // The email line and an extra blank line appear only when an answer is wanted.
      msg += wantAnswer ? "Email: " + email + "\n" : "";
      msg += wantAnswer ? "\n" : "";
      msg += "Manufacturer: " + Build.MANUFACTURER + "\n";
      msg += "Board: " + Build.BOARD + "\n";
      msg += "Display: " + Build.DISPLAY + "\n";
      msg += "Model: " + Build.MODEL + "\n";
      msg += "Application Version:" + appversion + "\n";
      msg += "Internal Application Version:" + (versionCode == -1 ? "Unknown" : versionCode) + "\n";
      msg += "Version Codename: " + Build.VERSION.CODENAME + "\n";
      msg += "Version Incremental: " + Build.VERSION.INCREMENTAL + "\n";
      msg += "Version Release: " + Build.VERSION.RELEASE + "\n";
      msg += "Version SDK: " + Build.VERSION.SDK_INT + "\n";
      msg += "Product: " + Build.PRODUCT + "\n";
      msg += "Application: " + applicationName + "\n\n";
      msg += "AreaAndRouteIds: " + areaIdStrBuilder.toString() + "\n\n";
      msg += "Send position: " + App.getInstance().getSettings().isSendpositions() + "\n\n";
      msg += "\u00d8nsker svar: " + (wantAnswer ? "Ja" : "Nej") + "\n\n";

      Map<String, String> parameters = new HashMap<>();
      parameters.put("message", msg);

      JSONObject object = Util.executeHttp(
        Constants.URLPREFIX + "feedback/send", parameters, "GET", LOG_TAG, context);
      // getInt throws if "responseCode" is missing; the catch below then leaves the status at 404.
      statuscode = object.getInt("responseCode");

    } catch (Exception e) {
      // Catches every exception, so a failure never reaches onPostExecute as a crash, only as the
      // default code.
      Log.e(LOG_TAG, "Could not send feedback", e);
    }

    return statuscode;
  }

  /**
   * Empty: this task publishes no progress.
   */
  @Override
  public void updateProgress(Integer... values) {
  }

}
