/*
 * Shows a feedback form and a call option. Tapping the call row opens a confirm dialog that counts
 * down on its positive button and runs the call path by itself after five seconds. That path
 * starts MailIntentService with the last known location, then opens the dialer. The form checks
 * the message and, when the checkbox is ticked, the email, then hands them to FeedbackTask. As the
 * FeedbackHandler passed to that task, this activity shows a progress dialog in onTaskStarted,
 * removes it in onTaskFinished and shows the outcome in processResult.
 */
package dk.dalretec.customers.vd.core.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.service.FeedbackHandler;
import dk.dalretec.customers.vd.core.service.FeedbackTask;
import dk.dalretec.customers.vd.core.service.mailer.MailCallHangupHandler;
import dk.dalretec.customers.vd.core.service.mailer.MailIntentService;
import dk.dalretec.customers.vd.core.util.AnimationUtil;
import dk.dalretec.customers.vd.core.util.Util;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FeedbackActivity extends AppCompatActivity implements FeedbackHandler {

	private static final String LOG_TAG = "FeedbackActivity";
	public static final String NUMBER = "55501234";
	private ProgressDialog progressDialog;
	private Activity activity = this;
	private CheckBox checkBox;
	/**
	 * Set only after a send fails on an invalid email. From then on, each edit of the email field
	 * rechecks it live. It is never reset, so live checking stays on for the rest of the activity.
	 */
	private boolean emailErrorShown = false;
	/**
	 * Same rule as emailErrorShown, for the message field: set by a send that fails on an empty
	 * message, and never cleared.
	 */
	private boolean emptyMessageErrorShown = false;
	private final String NOT_VALID_EMAIL = "Ikke en gyldig email!";
	private final String NOT_VALID_MESSAGE = "Venligst indtast en besked.";
	private Typeface customTypeface;
	private Typeface customTypefaceItalic;

	@Override
    protected void onStop() {
        super.onStop();
        Log.i(LOG_TAG, "onStop()");
        App.getInstance().activityStopped(this);
	}

	/**
	 * Paired with onStop, so App is told about each start and stop of this activity.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(LOG_TAG, "onStart()");
		App.getInstance().activityStarted(this);
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the dialer opened by call(). It cancels
        // the mail when MailCallHangupHandler's check passes.
        if(MailCallHangupHandler.CheckMailCallHangup()){
            MailCallHangupHandler.CancelMail();
        }
    }

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

        Toolbar toolbar = (Toolbar) findViewById(R.id.feedback_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.feedback);

		LinearLayout callWrapper = (LinearLayout) findViewById(R.id.feedback_call_wrapper);
		callWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.doAnalyticsEvent(activity, Analytics.AnalyticsCategory.FEEDBACK, Analytics.AnalyticsAction.SELECT, "phonelink:" + NUMBER);

				// The dialog is created rather than shown here, so the show listener below is
				// attached before it first appears.
				final AlertDialog alertDialog = new AlertDialog.Builder(FeedbackActivity.this).setTitle("Ring til Trafikcenteret").setMessage("\u00d8nsker du at ringe til Trafikcenteret?").setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						startCall();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}

				}).create();
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

					private static final int AUTO_DISMISS_MILLIS = 5000;

					@Override
					public void onShow(final DialogInterface dialog) {
						final Button defaultButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
						final CharSequence okButtonText = defaultButton.getText();
						// Ticks every 100 ms for 5000 ms, and the label shows whole seconds
						// rounded up. With 4999 ms left it shows 4+1 = 5; with 900 ms left it
						// shows 0+1 = 1.
						new CountDownTimer(AUTO_DISMISS_MILLIS, 100) {

							@Override
							public void onTick(final long millisUntilFinished) {
								// Change the text of the positive button of your dialog
								defaultButton.setText(String.format(Locale.getDefault(), "%s (%d)", okButtonText, TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1));
							}

							@Override
							public void onFinish() {
								// The timer is not cancelled when a button closes the dialog, so
								// this check keeps a closed dialog from calling anyway. If the
								// dialog is still open after five seconds, the call path runs as
								// if the positive button was pressed.
								if (((AlertDialog) dialog).isShowing()) {
									dialog.dismiss();
									startCall();
								}
							}
						}.start();
					}
				});
				
				
				alertDialog.show();
			}
		});

		TextInputEditText messageEditText = (TextInputEditText) findViewById(R.id.feedback_message);
		messageEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every keystroke, but only shows the error once a failed send has set
				// emptyMessageErrorShown; before that it just clears it.
				handleEmptyMessageError(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		checkBox = (CheckBox) findViewById(R.id.feedbackcheckbox);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The email field is visible only while the box is ticked, and send() ignores the
				// email when the box is unticked.
				TextInputLayout emailWrapper = (TextInputLayout) findViewById(R.id.feedback_email_wrapper);
				if (isChecked) {
					AnimationUtil.expand(emailWrapper);
				} else {
					AnimationUtil.collapse(emailWrapper);
				}
			}
		});

		TextInputEditText emailEditText = (TextInputEditText) findViewById(R.id.feedback_email);
		emailEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The text is trimmed before the check, so surrounding spaces never cause the
				// error.
				handleEmailError(s.toString().trim());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		Button sendButton = (Button) findViewById(R.id.sendbutton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send();
			}
		});
	}

	/**
	 * The mail service is started before the dialer opens. It receives whatever location App last
	 * stored at the moment the call is chosen.
	 */
	private void startCall() {
		Location lastKnownLocation = App.getInstance().getLastLocation();

		//Kick off mail send in background-service
		Intent mailIntent = new Intent(getApplicationContext(), MailIntentService.class);
		mailIntent.putExtra("inputlocation", lastKnownLocation);
		startService(mailIntent);

		//Show the call dialog
		call();
	}

	private void call() {
		try {
			// ACTION_DIAL only opens the dialer with the number filled in and places no call. If
			// no app handles it, the number is shown in a dialog instead.
			Intent myIntent = new Intent(Intent.ACTION_DIAL);

			myIntent.setData(Uri.parse("tel:" + NUMBER));
			startActivity(myIntent);
		} catch (ActivityNotFoundException e) {
			Log.w(LOG_TAG, "No dialer available", e);
			// Skipped while finishing, so no dialog is built over an activity that is closing.
			if (!isFinishing()) {
				new AlertDialog.Builder(this).setTitle("Ring til Trafikcenteret").setMessage(NUMBER).setPositiveButton(android.R.string.ok, null).show();
			}
		}
	}

	private void handleEmailError(CharSequence s) {
		TextInputLayout emailWrapper = (TextInputLayout) findViewById(R.id.feedback_email_wrapper);
		if (emailErrorShown && !isValidEmail(s)) {
			emailWrapper.setError(NOT_VALID_EMAIL);
		} else {
			emailWrapper.setErrorEnabled(false);
		}
	}

	private void handleEmptyMessageError(CharSequence s) {
		TextInputLayout messageWrapper = (TextInputLayout) findViewById(R.id.feedback_message_wrapper);
		if (emptyMessageErrorShown && !isValidMessage(s)) {
			messageWrapper.setError(NOT_VALID_MESSAGE);
		} else {
			messageWrapper.setErrorEnabled(false);
		}
	}

	/**
	 * Whitespace-only text counts as empty: "  " trims to length 0 and fails. Null fails too.
	 */
	private boolean isValidMessage(CharSequence s) {
		return s != null && s.toString().trim().length() > 0;
	}

	/**
	 * Null or empty input fails before the pattern runs. Otherwise the whole string must match
	 * Patterns.EMAIL_ADDRESS, not just contain an address.
	 */
	private boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	/**
	 * The checks run in order and the first failure stops the send: the message first, then the
	 * email, only if the box is ticked. Each failure also turns on live checking for that field.
	 */
	private void send() {
		//Hide the keyboard
		Util.hideKeyboard(this);

		TextInputEditText messageEditText = (TextInputEditText) findViewById(R.id.feedback_message);
		if (!isValidMessage(messageEditText.getText())) {
			TextInputLayout messageWrapper = (TextInputLayout) findViewById(R.id.feedback_message_wrapper);
			messageWrapper.setError(NOT_VALID_MESSAGE);
			emptyMessageErrorShown = true;
			return;
		}

		// Stays an empty string when the box is unticked, so FeedbackTask gets it together with
		// false for the checkbox.
		String email = "";
		if (checkBox.isChecked()) {
			TextInputEditText emailEditText = (TextInputEditText) findViewById(R.id.feedback_email);
			email = emailEditText.getText().toString().trim();
			TextInputLayout emailWrapper = (TextInputLayout) findViewById(R.id.feedback_email_wrapper);
			if (!isValidEmail(email)) {
				emailWrapper.setError(NOT_VALID_EMAIL);
				emailErrorShown = true;
				return;
			}
		}

		// The message is sent as typed; only the check trims it. The email is the trimmed value.
		new FeedbackTask(this, messageEditText.getText().toString(), email, checkBox.isChecked()).execute();
	}

	@Override
	public void processResult(int statuscode) {

		// Any 2xx code counts as success, e.g. 204. Codes such as 302 or 500 fall through to the
		// toast, and the form stays open for another try.
		if(statuscode>=200 && statuscode<300) {
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(getResources().getString(R.string.feedback_success));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.close_capital), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finishFeedback();
				}
			});
			// The dialog is skipped if the activity is already closing.
			if (!isFinishing()) {
				alertDialog.show();
			}
		}
		else
            Toast.makeText(this, R.string.feedback_failed, Toast.LENGTH_LONG).show();
        }

	/**
	 * Back goes through finishFeedback, the same as Up and the success dialog, instead of the
	 * default handling.
	 */
	@Override
	public void onBackPressed() {
		finishFeedback();
	}
	
	/**
	 * The send button is disabled before finish(), so no further send can start while the activity
	 * closes.
	 */
	private void finishFeedback() {
		Button sendButton = (Button) findViewById(R.id.sendbutton);
		sendButton.setEnabled(false);
		finish();
	}

	/**
	 * Each call replaces the field with a new dialog. onTaskFinished dismisses and clears
	 * whichever dialog is current.
	 */
	@Override
	public void onTaskStarted() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.feedback_in_progress));
		progressDialog.show();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Log.i(LOG_TAG, "onOptionsItemSelected()");
			finishFeedback();		
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onTaskFinished() {
        // The null check makes a finish without a start, or a second finish, do nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
