/*
 * Lets the user pick a location in Denmark and returns it to the caller as a "bundle" extra that
 * holds either a Places "placeId" or a "position" LatLng. The user can type an address, tap their
 * last known position, or choose a point on a map. Each text change posts a message to
 * MyMessageHandler on the main thread, which calls getAutocompletePredictions. That method makes a
 * new predictionWorker the current one and runs it on a three-thread pool against GeoDataClient. A
 * worker stores its frozen predictions in autocompletePredictionList and posts to
 * predictionHandler only while it is still current, and notifyResult then refills the dropdown
 * adapter. Picking a row or pressing Enter returns the place id at that index of the list.
 */
package dk.dalretec.customers.vd.core.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBufferResponse;
import com.google.android.gms.location.places.GeoDataClient;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.ArrayAdapterNoFilter;
import dk.dalretec.customers.vd.core.LocationFromMapActivity;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.util.RoutesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@SuppressWarnings("deprecation")
public class AddressSearchActivity extends AppCompatActivity implements TextWatcher {
	protected static final String LOG_TAG = "AddressSearchActivity";

	/**
	 * A delay of 0 still goes through the message queue, so beforeTextChanged can remove a queued
	 * lookup if the text changes again before the main loop handles it.
	 */
	private static final int AUTOCOMPLETE_DELAY = 0;
	/**
	 * Used both as the cutoff in onTextChanged and as the dropdown threshold, so text of 1 or 2
	 * characters never triggers a lookup.
	 */
	private static final int THRESHOLD = 3;
	/**
	 * Compared case-insensitively in addressWithinDK, together with COUNTRY_CODE.
	 */
	private static final String COUNTRY_NAME = "Denmark";
	private static final String COUNTRY_CODE = "DK";
	private static final int MESSAGE_TEXT_CHANGED = 0;
	/**
	 * Stays null when no fix is available; tapping "my location" then shows a dialog instead of
	 * returning a result.
	 */
	private LatLng lastLocation = null;
	private LinearLayout myLocation;

	/**
	 * Up to 3 lookups can run at once. Only the one that is still predictionWorker publishes its
	 * predictions.
	 */
	private final ExecutorService predictionThreadPool = Executors.newFixedThreadPool(3);
	/**
	 * Written on the main thread and read by pool threads to decide whether their results still
	 * count; volatile makes the latest assignment visible to them.
	 */
	private volatile Runnable predictionWorker = null;

	private ArrayAdapter<String> autoCompleteAdapter;
	private Handler messageHandler;
	private AutoCompleteTextView locationTextView;
	/**
	 * Replaced as a whole by a worker thread and read on the main thread by notifyResult and
	 * onClick, so row positions line up with list indices.
	 */
	private volatile List<AutocompletePrediction> autocompletePredictionList = new ArrayList<>();

	private GeoDataClient mGeoDataClient;
	private AutocompleteFilter typeFilter;

	private InputMethodManager imm;

	/**
	 * Set true just before the optional prefill in setupAutoCompleteTextView. The next text
	 * change, whatever its length, then only clears the suggestions, runs no lookup, and resets
	 * the flag.
	 */
	private boolean chooseOnMapClick = false;

    @Override
    protected void onStart() {
        super.onStart();
        App.getInstance().activityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(LOG_TAG, "onStop()");
        App.getInstance().activityStopped(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts running workers; their Tasks.await catches InterruptedException and the
        // relevance check that follows decides whether anything is published.
        predictionThreadPool.shutdownNow();
    }

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_search);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		locationTextView = (AutoCompleteTextView)findViewById(R.id.choose_location);
		mGeoDataClient = Places.getGeoDataClient(this);

		// Applied to every prediction query together with the search bounds, restricting results
		// to the "DK" country code.
		typeFilter = new AutocompleteFilter.Builder()
				.setTypeFilter(1005)
				.setCountry("DK")
				.build();

		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		messageHandler = new MyMessageHandler(getApplicationContext());
		autoCompleteAdapter = new ArrayAdapterNoFilter(AddressSearchActivity.this, android.R.layout.simple_dropdown_item_1line);
		// Lets notifyResult clear and insert rows without a redraw per call; the single
		// notifyDataSetChanged at its end refreshes the list once.
		autoCompleteAdapter.setNotifyOnChange(false);
		setupAutoCompleteTextView(locationTextView);

        LatLng location = null;
        LatLngBounds bounds = null;

        // "editLocation" takes precedence over "LatLngBounds". At most one of them is kept and
        // later forwarded to the map picker.
        Intent i = getIntent();
        Bundle b = i.getExtras();
        if (b != null) {
            if(i.hasExtra("editLocation")) {
                location = b.getParcelable("editLocation");
            } else if (i.hasExtra("LatLngBounds")){
                bounds = b.getParcelable("LatLngBounds");
            }
        }
        // Final copies so the map-picker click listener below can capture them.
        final LatLng editLocation = location;
        final LatLngBounds viaBounds = bounds;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Find lokation");

		if(App.getInstance().getLastLocation() != null) {
			lastLocation = new LatLng(App.getInstance().getLastLocation().getLatitude(),
					App.getInstance().getLastLocation().getLongitude());

		}

		myLocation = (LinearLayout) findViewById(R.id.my_location);
		myLocation.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Returns the same "bundle" → "position" shape that onActivityResult
						// forwards from the map picker.
						if(lastLocation != null) {
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
							Bundle bundle = new Bundle();
							bundle.putParcelable("position", lastLocation);
							Intent i = new Intent();
							i.putExtra("bundle", bundle);
							setResult(Activity.RESULT_OK, i);
                            finish();
						} else
							makeDialog("Din lokation er i øjeblikket ikke tilgængelig.");
					}
				}
		);

		final LinearLayout locationFromMap = findViewById(R.id.choose_on_map);
		locationFromMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				Intent i = new Intent(getApplicationContext(), LocationFromMapActivity.class);
				if(editLocation != null)
					i.putExtra("editLocation", editLocation);
				else if(viaBounds != null)
				    i.putExtra("LatLngBounds", viaBounds);
				// Request code 1 is the only code onActivityResult handles.
				startActivityForResult(i, 1);
			}
		});

		ImageView clearSearchText = findViewById(R.id.clear_search_text);
		clearSearchText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				locationTextView.setText("");
			}
		});

		// On Android M and later, the location is taken only if canAccessLocation allows it.
		// Without permission or without a fix, the "my location" row is disabled through
		// setupMyLocation(false). Any exception here is only logged.
		try{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if(App.getInstance().canAccessLocation()) {
					if(App.getInstance().getLastLocation() != null) {
						lastLocation = new LatLng(App.getInstance().getLastLocation().getLatitude(),
								App.getInstance().getLastLocation().getLongitude());
					} else {
						setupMyLocation(false);
					}
				}
				else {
					setupMyLocation(false);
				}
			}
			else{
				if(App.getInstance().getLastLocation() != null) {
					lastLocation = new LatLng(App.getInstance().getLastLocation().getLatitude(),
							App.getInstance().getLastLocation().getLongitude());
				} else {
					setupMyLocation(false);
				}
			}
		} catch(Exception ex){
			Log.e(LOG_TAG, ex.getMessage() + ex.getStackTrace().toString());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				// Up navigation leaves with RESULT_CANCELED and no data.
				setResult(RESULT_CANCELED);
                finish();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}

		return ret;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Drops any queued lookup so that only the text after this change is queried.
		messageHandler.removeMessages(MESSAGE_TEXT_CHANGED);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		final String value = s.toString();

		// Example: "ab" has length 2, which is below 3, so suggestions are cleared, while "abc"
		// proceeds to a lookup. Nulling predictionWorker makes every in-flight worker discard its
		// result.
		if(("".equals(value)) || (value.length() < THRESHOLD) || (chooseOnMapClick)) {
			predictionWorker = null;
			autoCompleteAdapter.clear();
			autocompletePredictionList.clear();
			chooseOnMapClick = false;
			return;
		}
		// The text travels as msg.obj and is read back as a String in MyMessageHandler.
		Message msg = Message.obtain(messageHandler, MESSAGE_TEXT_CHANGED, s.toString());
		messageHandler.sendMessageDelayed(msg, AUTOCOMPLETE_DELAY);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	private void setupAutoCompleteTextView(final AutoCompleteTextView searchField) {
		searchField.addTextChangedListener(AddressSearchActivity.this);
		searchField.setOnItemClickListener(
				new android.widget.AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Adapter rows are inserted in list order by notifyResult, so the row
						// position is also the prediction index.
						onClick(position);
					}

				});

		locationTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				locationTextView.setCursorVisible(true);
			}
		});

		searchField.setThreshold(THRESHOLD);
		searchField.setAdapter(autoCompleteAdapter);

		Intent i = getIntent();

		// Set before setText, so the programmatic prefill itself does not start a lookup.
		chooseOnMapClick = true;
		if (i != null &&
				i.getStringExtra("currentInput") != null &&
				!i.getStringExtra("currentInput").isEmpty()) {
			locationTextView.setCursorVisible(true);
			locationTextView.setText(i.getStringExtra("currentInput"));
			locationTextView.requestFocus();
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
			// Puts the cursor at the start of the prefilled text.
			locationTextView.setSelection(0);
		} else {
			locationTextView.setCursorVisible(false);
		}

		locationTextView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				boolean ret = false;
				// Only the key-down of Enter is consumed and selects the first prediction; other
				// keys pass through.
				if(keyEvent.getAction() == KeyEvent.ACTION_DOWN){
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
							onClick(0);
							ret = true;
							break;
						default:
							break;
					}
				}
				return ret;
			}
		});
	}

	/**
	 * A position at or beyond the list size, for example Enter with no predictions, does nothing
	 * and the activity stays open. Only the place id is returned; resolving it is left to the
	 * caller.
	 */
	private void onClick(int position) {
		if (position < autocompletePredictionList.size()) {
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			Bundle b = new Bundle();
			b.putString("placeId", autocompletePredictionList.get(position).getPlaceId());
			Intent i = new Intent();
			i.putExtra("bundle", b);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	}

	/**
	 * Built with no looper argument during onCreate, so it runs on the main thread. That means
	 * predictionWorker is always assigned from the main thread.
	 */
	private class MyMessageHandler extends Handler {
		@SuppressWarnings("unused")
		private Context context;

		public MyMessageHandler(Context _context) {
			context = _context;
		}

		@Override
		public void handleMessage(Message msg) {
			// Only MESSAGE_TEXT_CHANGED is handled; other message codes are ignored.
			if (msg.what == MESSAGE_TEXT_CHANGED) {
				final String enteredText = (String) msg.obj;
				getAutocompletePredictions(enteredText);
			}
		}
	}

	/**
	 * Runs on the main thread via predictionHandler. getFullText(null) yields the plain text with
	 * no match styling.
	 */
	private void notifyResult() {
		autoCompleteAdapter.clear();
		int index = 0;
		for (AutocompletePrediction prediction : autocompletePredictionList) {
			autoCompleteAdapter.insert(prediction.getFullText(null).toString(), index);
			index++;
		}
		autoCompleteAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns true when the country code is absent or "DK" in any case, and the country name is
	 * absent or "Denmark" in any case. Example: code "dk" and name null give true; code "DK" and
	 * name "Sverige" give false.
	 */
	private boolean addressWithinDK(Address address) {
		boolean ret = false;
		String country = address.getCountryCode();
		if (country == null || COUNTRY_CODE.equalsIgnoreCase(country)) {
			country = address.getCountryName();
			if (country == null || COUNTRY_NAME.equalsIgnoreCase(country)) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Repackages the map picker's position under the same keys and finishes. A cancelled pick
	 * leaves this screen open.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(LOG_TAG, "onActivityResult()");
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				Bundle bundleFromActivity = data.getParcelableExtra("bundle");
				LatLng position = bundleFromActivity.getParcelable("position");
				Bundle bundleOut = new Bundle();
				bundleOut.putParcelable("position", position);
				Intent in = new Intent();
				in.putExtra("bundle", bundleOut);
				setResult(Activity.RESULT_OK, in);
                finish();
			}
		}
	}

	/**
	 * The OK button has no action beyond the default dismissal.
	 */
	private void makeDialog(String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(AddressSearchActivity.this).
				setMessage(msg).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}
				);
		alert.show();
	}

	/**
	 * true enables the row with the normal icon and solid grey text; false makes it non-clickable
	 * with the unavailable icon and faded text.
	 */
	public void setupMyLocation(boolean hasLocation) {
		if(hasLocation) {
			myLocation.setClickable(true);
			((ImageView)findViewById(R.id.my_location_img)).setImageResource(R.drawable.icon_845_location_target);
			((TextView)findViewById(R.id.my_location_text)).setTextColor(Color.parseColor("#FF757575"));
		} else {
			myLocation.setClickable(false);
			((ImageView)findViewById(R.id.my_location_img)).setImageResource(R.drawable.icon_845_location_target_unavailable);
			((TextView)findViewById(R.id.my_location_text)).setTextColor(Color.parseColor("#44757575"));
		}
	}

	/**
	 * The anonymous Runnable does not override equals, so this is a reference check. It is false
	 * once predictionWorker is null or has been replaced.
	 */
	private boolean isJobRelevant(java.lang.Runnable worker) {
		return worker.equals(predictionWorker);
	}

	private void getAutocompletePredictions(final String enteredText) {
		// Each new query replaces predictionWorker, so older lookups still in flight throw away
		// their results.
		predictionWorker = new Runnable() {
			// Keeps the worker's own reference for the relevance checks inside run.
			Runnable worker = this;

			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				// Skips the query if the worker was superseded while waiting in the pool queue.
				if (!isJobRelevant(worker)) return;
				// Bounded by RoutesUtil.denmarkBox and filtered by typeFilter.
				Task<AutocompletePredictionBufferResponse> results =
						mGeoDataClient.getAutocompletePredictions(enteredText, RoutesUtil.denmarkBox,
								typeFilter);
				try {
					// Blocks this pool thread for up to 60 seconds. A failure here is only
					// printed, and execution still reaches the checks below.
					Tasks.await(results, 60, TimeUnit.SECONDS);
				} catch (ExecutionException | InterruptedException | TimeoutException e) {
					e.printStackTrace();
				}

				// Checked again after the wait, because the text may have changed during the
				// query.
				if (!isJobRelevant(worker) || !worker.equals(predictionWorker))
					return;
				try {
					AutocompletePredictionBufferResponse autocompletePredictions = results.getResult();
					Log.i(LOG_TAG, "Query completed. Received " + autocompletePredictions.getCount()
							+ " predictions.");

					// Copies the predictions into a plain list and closes the buffer, so nothing
					// is held open after this point.
					autocompletePredictionList = DataBufferUtils.freezeAndClose(autocompletePredictions);
					publishPredictions(worker);
				} catch (RuntimeExecutionException e) {
					Log.e(LOG_TAG, "Error getting autocomplete prediction API call", e);
				}
			}

		};
		predictionThreadPool.submit(predictionWorker);
	}

	/**
	 * The parameter shadows the field; it is checked against the current predictionWorker one last
	 * time before posting.
	 */
	private void publishPredictions(Runnable predictionWorker) {
		if (!isJobRelevant(predictionWorker)) return;
		predictionHandler.sendEmptyMessage(0);
	}

	/**
	 * Bound to the main looper, so adapter changes in notifyResult happen on the UI thread
	 * whichever thread posts.
	 */
	Handler predictionHandler = new Handler(Looper.getMainLooper()) {
		/*
		 * handleMessage() defines the operations to perform when the
		 * Handler receives a new Message to process.
		 */
		@Override
		public void handleMessage(Message inputMessage) {

			notifyResult();
		}
	};
}
