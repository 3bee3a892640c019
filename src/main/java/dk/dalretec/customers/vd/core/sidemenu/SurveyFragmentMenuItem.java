/*
 * Menu entry that decides when to invite the user to a survey and then shows either the invitation
 * or a thank-you dialog. shouldShowPopupMenu reads dates, flags and a survey JSON object from the
 * shared Settings, stores that object in the survey field and measures the configured delays from
 * it. showPopupMenu reads the same field only for its popupText and keeps the default wording when
 * none can be read. The dialog buttons write back to Settings, and those values feed later calls
 * of shouldShowPopupMenu.
 */
package dk.dalretec.customers.vd.core.sidemenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.SurveyWebviewActivity;
import dk.dalretec.customers.vd.core.model.Settings;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class SurveyFragmentMenuItem extends MenuItem {
	private final String LOG_TAG = "SurveyFragmentMenuItem"; 
	/**
	 * Default invitation text. It is replaced by the survey's popupText entry whenever
	 * showPopupMenu can read one, and the replacement stays on this object.
	 */
	private String popupText = "Vil du svare på nogle hurtige spørsmål omkring din brug af app'en?";
	private JSONObject survey;
	
	// default delay before the survey is displayed.
	// Should help making sure that app's have been used enough to get value out of it,
	// before asking for feedback.    
	private final static int DEFAULT_DELAY = 3 * 24 * 60 * 60;	// 3 days				    

	public SurveyFragmentMenuItem(String title) {
			
			super.setText(title);
			super.setImage(R.drawable.icon_survey);
	}
	
	public void showPopupMenu(final Context ctx) {
		
		final Settings settings=App.getInstance().getSettings();
		
		// A null survey or a missing key throws here; the exception is only printed and popupText
		// keeps its current value.
		try {
			popupText = survey.getString("popupText");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Once the survey is finished, the user gets only a thank-you dialog, whose single button
		// does nothing beyond closing it.
		if (isSurveyFinished(ctx)) {
			
			AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
			
			alertDialog.setTitle("Spørgeskema fra Vejdirektoratet");
			
			alertDialog.setMessage("Din besvarelse er registreret. Tak for din deltagelse!");		
				
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK, det er forstået",
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                }
		            });
			
			// The cast requires ctx to be an Activity; no dialog is shown while that Activity is
			// finishing.
			if(ctx!=null && !((Activity) ctx).isFinishing())
				alertDialog.show();  
			
		}
		else {
			AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();

			alertDialog.setTitle("Spørgeskema fra Vejdirektoratet");
		
			
			alertDialog.setMessage(popupText);
			
			
			
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ja",
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                    SurveyWebviewActivity.launchActivity(ctx);		                   
		                }
		            });
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Nej tak",
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		            		// Storing false makes the isShowSurvey check in shouldShowPopupMenu
		            		// reject every later prompt while the flag stays false.
		            		settings.setShowSurvey(ctx,false);

		                }
		            });
			alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Senere",
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		            		// Saving the current time as the survey update date restarts the
		            		// popupRepeatDelay wait that shouldShowPopupMenu measures from
		            		// checkDate.
		            		settings.setUpdateSurvey(ctx,new Date());
		                }
		            });
			
			if (ctx!=null && !((Activity)ctx).isFinishing())
				alertDialog.show();  
			
				
		}

	}
	/**
	 * Returns true only when every check passes, in this order: the survey is not finished, it is
	 * still wanted, an initial date exists and its initial delay has run out, and the repeat delay
	 * since the last "Senere" has run out. Any exception inside the checks also gives false.
	 */
	public boolean shouldShowPopupMenu(Context ctx){
		boolean shouldShow=false;
		// get dependent params (shared settings)
		final Settings settings=App.getInstance().getSettings();
		// Here we need to initialize date
		Date currentDate =new Date();

		Date initialDate = settings.getUpdateInitial();
		Date checkDate = settings.getUpdateSurvey(ctx);
		// Must be assigned before the getDelay calls below, because getDelay reads the delay keys
		// from this field.
		survey  = settings.getSurvey(ctx);

		Date appInstallationWeekDelay= getDelay(initialDate, "popupInitialDelay");
		Date userAskedDelay= getDelay(checkDate, "popupRepeatDelay");
		try {
			if (settings.isSurveyFinished(ctx)){
				Log.i("WebSurvey","Survey is completed.");
				return shouldShow;
			}
			if(!settings.isShowSurvey(ctx)){
				Log.i("WebSurvey", "User has asked not to do the survey.");
				return shouldShow;
			}
			// Example: with no popupInitialDelay in the survey, the threshold is the initial date
			// plus 259200 seconds, so false is returned until three days after that date.
			if(initialDate == null || appInstallationWeekDelay.after(currentDate)){
				Log.i("WebSurvey", "App is just installed. Don't show the survey yet.");
				return shouldShow;
			}
			if( userAskedDelay.after(currentDate)){
				Log.i("WebSurvey",""+checkDate);
				Log.i("WebSurvey", "User has been asked... Wait a bit before asking again.");
				return shouldShow;
			}

		}catch (Exception e) {
			Log.e("SurveyFragmentMenuItem","Error in survey display check: " + e.getMessage());
			return shouldShow;
		}
		Log.i("SurveyFragmentMenuItem","Should indeed show popup...");
		return true;

	}
	/**
	 * Returns sinceDate moved forward by the number of seconds stored under delayName in survey.
	 * It uses DEFAULT_DELAY when the key is absent, the value is -1 or reading fails. A null
	 * sinceDate gives the current time instead. Example: a popupRepeatDelay of 86400 gives a date
	 * one day after sinceDate.
	 */
	private Date getDelay(Date sinceDate, String delayName){
		Date returnDate;
		
		if (sinceDate == null)
			returnDate = new Date();
		else{
			int delay = DEFAULT_DELAY;
			try {
				// The value -1 means the delay is not set, so the default is kept.
				if (survey.has(delayName) && survey.getInt(delayName) != -1)
					delay = survey.getInt(delayName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Calendar now = Calendar.getInstance();
			now.setTime(sinceDate);
			now.add(Calendar.SECOND, delay);
			 
			returnDate = new Date(now.getTime().getTime());
		}
		return returnDate;
	}
	/**
	 * Reads the finished flag directly from Settings and does not depend on the survey field.
	 */
	private boolean isSurveyFinished(Context ctx){
		final Settings settings=App.getInstance().getSettings();
		return settings.isSurveyFinished(ctx);
	}

}
