/*
 * Builds and drives an app's side menu as a list of typed menu items, with rows for links,
 * activities, surveys and setting switches. Subclasses fill five item groups through abstract
 * hooks, and reloadMenu joins them with dividers, adding the project, dynamic-link and survey
 * groups only when settings hold such data. MenuAdapter turns each item into a row by its runtime
 * type, and several rows carry switches that write to the shared App settings, bind the sound
 * service or send local broadcasts. A tap first goes to the subclass hook menuItemClicked, then to
 * one handler picked by item type. The menu is rebuilt in onActivityCreated and again on every
 * onResume.
 */
package dk.dalretec.customers.vd.core.sidemenu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.MainActivity;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.ShowTipUtil;
import dk.dalretec.customers.vd.core.SpotlightFeatureUtil;
import dk.dalretec.customers.vd.core.SurveyWebviewActivity;
import dk.dalretec.customers.vd.core.model.AudioFile;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.service.sound.SoundService;
import dk.dalretec.customers.vd.core.service.sound.SoundUtil;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply the header layout, the click hook and the contents of the five item groups.
 * The listView field is set in onActivityCreated, so reloadMenu can only run once the view exists.
 */
public abstract class MenuFragment extends Fragment {
	/**
	 * NOTIFICATION is the broadcast action the emergency-button row sends. STATUS is the extra
	 * key, and ON or OFF is its value.
	 */
	public static final String NOTIFICATION = "dk.dalretec.customers.vd.core.sidemenu";
	public static final String STATUS = "STATUS";
	public static final String ON = "ON";
	public static final String OFF = "OFF";
	private final String LOG_TAG = "Core.MenuFragment";
	
	protected static final long TIME_LIMIT = 1483401600000L;

	/**
	 * Assigned in onActivityCreated. Both reloadMenu and the click listener depend on it being
	 * set.
	 */
	ListView listView;
	
	/**
	 * Read once, when the class is loaded. Every app-specific branch below (projects, test tips)
	 * compares this value against fixed lowercase names.
	 */
	private static String APP_NAME = App.getAppName();

	// app uses Helvetica font
    static Typeface customTypeface;
    /**
     * These three static typefaces are shared by every instance and are reloaded from assets on
     * each onCreateView. Rows in getView use customTypeface, so onCreateView must run before any
     * row is drawn.
     */
    static Typeface customTypefaceBold;
    static Typeface customTypefaceItalic;

	/**
	 * Rebuilds the menu on each resume, so changes to settings (projects, links, survey state)
	 * made elsewhere show up. On first display the menu is also built in onActivityCreated, so it
	 * gets built twice.
	 */
	@Override
	public void onResume() {
		super.onResume();
		reloadMenu();
	}

	/**
	 * Builds a fresh item list and puts a new adapter on it. The resulting order is: primary; then
	 * divider and secondary if projects exist; then divider, tertiary, dynamic links and survey if
	 * either of the last two is shown; then divider, quaternary, divider, quinary. For example,
	 * with no projects, one dynamic link and no eligible survey, the list is primary, divider,
	 * tertiary, link, divider, quaternary, divider, quinary.
	 */
	public void reloadMenu() {
		//reset menu list
		ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
		
		//populate & add primary menu items
		populatePrimaryMenuItems(menuItems);
		
		//only add the divider if there are any projects
		if(hasProjects()){
			//add divider
			menuItems.add(new DividerMenuItem());
	
			//populate & add secondary menu items
			populateSecondaryMenuItems(menuItems);
		}
		
		// The first test only asks whether link or survey data exists. The inner test then asks
		// whether either may actually be shown, which for the survey also takes delay and
		// completion into account.
		if (hasSurveyOrDynamicMenuItems()){

			//но только ако се показва или анкетата, или линковете
			if(showSurvey() || showDynamicLinks()){
				//add divider
				menuItems.add(new DividerMenuItem());
				
				//populate & add tertiary menu items
				populateTertiaryMenuItems(menuItems);
	
				//add dynamicLink
				if(showDynamicLinks()){
					// The helper adds to the same list and hands it back, so this reassignment
					// keeps the same object.
					menuItems = addDynamicLinkMenuItem(menuItems);
				}
				
				//add survey
				if(showSurvey()){
					menuItems = addSurveyMenuItem(menuItems);
				}
			}
		}
		
		//add divider
		menuItems.add(new DividerMenuItem());
				
		//populate & add quaternary menu items
		populateQuaternaryMenuItems(menuItems);
				
		//добавя разделител
		menuItems.add(new DividerMenuItem());

		// Quinary items come last, with no divider after them.
		populateQuinaryMenuItems(menuItems);
		
		// The adapter is built on the application context, but its getView inflates through
		// getActivity(), so rows can only be drawn while the fragment is attached.
		MenuAdapter adapter = new MenuAdapter(App.getInstance().getContext(), menuItems);
		listView.setAdapter(adapter);

		// Position sending is switched off each time the menu is rebuilt, which means on every
		// resume.
		App.getInstance().getSettings().setSendpositions(false);
	}

	/**
	 * Returns true when at least one dynamic-link entry exists, or when the survey object has a
	 * menuText key. Whether either may be shown is decided separately by showDynamicLinks and
	 * showSurvey.
	 */
	private boolean hasSurveyOrDynamicMenuItems(){
		boolean hasMenuItems = false;
		boolean hasSurvey = false;
		Settings settings = App.getInstance().getSettings();
		JSONArray dynamic_links = settings.getDynamicLink(App.getInstance().getContext());
		JSONObject survey = settings.getSurvey(App.getInstance().getContext());
		if(dynamic_links.length() > 0 ){
			hasMenuItems = true;
		}
		if(survey.has("menuText")){
			hasSurvey = true;
		}

		Log.i(LOG_TAG, "hasSurveyOrDynamicMenuItems - hasMenuItems: " + hasMenuItems + ", hasSurvey: " + hasSurvey);

		return hasMenuItems || hasSurvey;
	}

	/**
	 * Returns true only for one specific app name and only when the stored projects array is
	 * non-empty. For every other app the secondary group and its divider are never added.
	 */
	private boolean hasProjects(){
		boolean hasProjects = false;
		// Display Projects presentation menuItems on main menu if Projects exist:
		if(APP_NAME.equals("trafikinfo")){
			Settings settings = App.getInstance().getSettings();
			JSONArray projects = settings.getProjects(App.getInstance().getContext());
			if(projects.length() > 0 ){
				hasProjects = true;
			}
			Log.i(LOG_TAG, projects.toString());
			Log.i(LOG_TAG, "hasProjects: " + hasProjects);
		}
		return hasProjects;
	}

	/**
	 * Each entry needs both url and menuText, and entries missing either are skipped. popupText is
	 * optional and becomes null when absent. If a JSON read fails partway, the loop stops but the
	 * items already added stay in the list.
	 */
	private ArrayList<MenuItem> addDynamicLinkMenuItem(ArrayList<MenuItem> menuItems){
		Settings settings = App.getInstance().getSettings();
		JSONArray dynamic_link = settings.getDynamicLink(App.getInstance().getContext());

		try {
			for( int i = 0; i< dynamic_link.length();i++){
				JSONObject obj = dynamic_link.getJSONObject(i);
				if( obj.has("url") && obj.has("menuText")){
					Log.i(LOG_TAG, "adding dynamic link...");
					menuItems.add(new DynamicLinkMenuItem(obj.getString("menuText"), obj.getString("url"), obj.optString("popupText", null)));
				}
			}
		} catch (Exception e){
			// Failures are only printed, so a bad entry never stops the rest of the menu from
			// being built.
			e.printStackTrace();
		}		
		return menuItems;
	}

	/**
	 * Adds a single SurveyFragmentMenuItem labelled with the survey's menuText. It adds nothing if
	 * that key is missing.
	 */
	private ArrayList<MenuItem> addSurveyMenuItem(ArrayList<MenuItem> menuItems){
		Settings settings = App.getInstance().getSettings();
		JSONObject survey = settings.getSurvey(App.getInstance().getContext());

		try {	
			if(survey.has("menuText")){
				menuItems.add(new SurveyFragmentMenuItem(survey.getString("menuText")));
			}
		} catch (Exception e){
			e.printStackTrace();
		}		

		return menuItems;
	}

	/**
	 * Returns false while the fragment has no context (detached), and also when the link array is
	 * null or empty.
	 */
	private boolean showDynamicLinks(){
		boolean dynamicLinks = false;
		Settings settings = App.getInstance().getSettings();

		Context ctx = this.getContext();
		if (ctx != null){
			JSONArray dynamic_link = settings.getDynamicLink(this.getContext());
			
			if(dynamic_link != null && dynamic_link.length() > 0){
				dynamicLinks = true;
			}
		}

		return dynamicLinks;
	}
	
	/**
	 * The survey may be shown only if all of these hold: a context exists, the survey has a
	 * popupInitialDelay key, the survey is not finished, and the initial update date is older than
	 * now minus the delay. A survey with menuText but no popupInitialDelay is therefore never
	 * listed.
	 */
	private boolean showSurvey(){
		boolean mayShow = false;
		Settings settings = App.getInstance().getSettings();		
		// A null initial date counts as just installed, so the survey is hidden.
		Date initDate = settings.getUpdateInitial();
		Context ctx = this.getContext();
		if (ctx != null){
			JSONObject survey = settings.getSurvey(this.getContext());
			int popupInitialDelay = -1;
			if(survey != null && survey.has("popupInitialDelay")){
				try {
					// If reading the delay fails, it stays at -1, and the 72-hour default below
					// applies.
					popupInitialDelay = survey.getInt("popupInitialDelay");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				//изтриваме определено време (зависи от popupInitialDelay), от текущото време
				Calendar c = Calendar.getInstance();
				c.setTime(new Date());
				//по подразбиране, е 72 часа
				if(popupInitialDelay == -1){
					// 259200 seconds is 72 × 3600, which is 72 hours.
					popupInitialDelay = 259200;
				}
				
				//здвига времето с popupInitialDelay секунди назад
				popupInitialDelay = -popupInitialDelay;
				// The delay is negated so that Calendar.add moves the time backwards. For example,
				// with a delay of 86400 and an initial date 30 hours ago, initial_delay is 24
				// hours ago. The initial date is before that, so the survey may be shown.
				c.add(Calendar.SECOND, popupInitialDelay);
				//вземаме изместеното време
				Date initial_delay = new Date(c.getTime().getTime());
				
				//ако анкетата е завършена, не се показва
				if(settings.isSurveyFinished(this.getContext())){
					// A finished survey is checked first, so it stays hidden no matter how old the
					// install is.
					Log.i(LOG_TAG,"Survey is completed.");
				} else if(initDate == null || initDate.after(initial_delay)){
					Log.i(LOG_TAG,"App is just installed. Don't show the survey.");
				} else {
					//анкетата не е завършена и приложението е инсталирано преди повече от initial_delay
					//==> трябва да се покаже анкета
					mayShow = true;
				}
				
			} else {
				Log.i(LOG_TAG,"No survey.");
			}
		}

		return mayShow;
	}

	/**
	 * Loads the three typefaces from the activity's assets. This requires an attached activity.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Get Helvetica font
		customTypeface = Typeface.createFromAsset(getActivity().getAssets(),"HelveticaNeueLTStd-Roman.otf");
		customTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(),"HelveticaNeueLTStd-Bd.otf");
		customTypefaceItalic = Typeface.createFromAsset(getActivity().getAssets(),"HelveticaNeueLTStd-It.otf");

		// The layout is expected to contain a ListView with the id android.R.id.list, which
		// onActivityCreated looks up.
		return inflater.inflate(R.layout.sidemenu_list, null);
	}

	/**
	 * Looks up the list, adds the optional header, builds the menu and then attaches the click
	 * dispatcher.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView = (ListView) getView().findViewById(android.R.id.list);

		//only add the header view the first time
		if ((listView.getHeaderViewsCount() == 0) && (getHeaderViewLayoutId() != 0)) {
			// A layout id of 0 means no header. The count check keeps a second header from being
			// added to a list that already has one.
			LayoutInflater inflater = getLayoutInflater(savedInstanceState);
			View headerView = inflater.inflate(getHeaderViewLayoutId(), null);
			listView.addHeaderView(headerView);
		}

		//populate menu items and add them to the listview
		reloadMenu();

		// arg0's adapter is the list's own adapter, which accounts for header rows when it maps
		// positions. Because the header is added without data, tapping it yields null and is
		// ignored.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				//getting MenuItem that's been clicked on
				final MenuItem menuItem = (MenuItem) arg0.getAdapter().getItem(arg2);
				// Every non-null item reaches menuItemClicked before the type-specific handling.
				// Dividers are enabled rows too, so they also get here.
				if (menuItem != null) {
					menuItemClicked(menuItem);

					// Only the first matching instanceof branch runs, so reordering these branches
					// changes which handler an item receives if its types are related.
					if (menuItem instanceof FragmentMenuItem) {
						//getting menuItem fragment
						Fragment fragment = ((FragmentMenuItem) menuItem).getFragment();

						//switching to the newly selected fragment
						switchFragment(fragment);
					} else if (menuItem instanceof GuideMenuItem) {
						//special fragment for guide
						GuideMenuItem guideMenuItem = (GuideMenuItem) menuItem;
						guideMenuItem.showGuide(getActivity());

					} else if (menuItem instanceof LinkMenuItem) {
						LinkMenuItem linkMenuItem = (LinkMenuItem)menuItem;
						final String url = linkMenuItem.getLink();
						// When showAlert is set, the user must confirm before a browser view
						// intent is started. Otherwise the URL opens at once.
						if(linkMenuItem.showAlert){

							String dialog_title_text= "Forlade?";
							String dialog_text = "Ønsker du at forlade applikationen for at aktivere dette link?";
							
							// A popup text replaces only the dialog title. The message text stays
							// fixed.
							if(linkMenuItem.getPopuptext() != null){
								dialog_title_text = linkMenuItem.getPopuptext();
							}

							AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
							alertDialog.setTitle(dialog_title_text);
							alertDialog.setMessage(dialog_text);
							alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ja",
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									startActivity(browserIntent);
								}
							});
							// The negative button does nothing beyond the dialog's own dismissal.
							alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Nej",
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

								}
							});
							alertDialog.show();

						} else {

							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(browserIntent);
						}


					} else if (menuItem instanceof SubscriptionOverviewMenuItem) {
						// The intent is built with the fragment's context, while ActivityMenuItem
						// below uses the activity. Both are started through getActivity().
						@SuppressWarnings("unchecked")
						SubscriptionOverviewMenuItem activityMenuItem = (SubscriptionOverviewMenuItem)menuItem;
						Intent i = new Intent(getContext(), activityMenuItem.getActivity());
						getActivity().startActivity(i);
					} else if (menuItem instanceof ActivityMenuItem) {
						@SuppressWarnings("unchecked")
						ActivityMenuItem activityMenuItem = (ActivityMenuItem)menuItem;
						Intent i = new Intent(getActivity(), activityMenuItem.getActivity());
						getActivity().startActivity(i);
					} else if (menuItem instanceof AppLinkMenuItem) {
						final AppLinkMenuItem appLinkMenuItem = (AppLinkMenuItem)menuItem;
						// Works like the link confirmation, but on Ja it calls the item's startApp
						// instead of opening a URL.
						if(appLinkMenuItem.showAlert){
							String dialog_title_text= "Åbn anden app?";
							String dialog_text = "Ønsker du at forlade applikationen for at aktivere denne app?";

							if(appLinkMenuItem.getPopuptext() != null){
								dialog_title_text = appLinkMenuItem.getPopuptext();
							}

							AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
							alertDialog.setTitle(dialog_title_text);
							alertDialog.setMessage(dialog_text);
							alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ja",
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									appLinkMenuItem.startApp(getActivity());
								}
							});
							alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Nej",
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

								}
							});
							alertDialog.show();
						} else {
							appLinkMenuItem.startApp(getActivity());
						}
					} else if (menuItem instanceof SurveyFragmentMenuItem) {
						Settings settings = App.getInstance().getSettings();

						// Survey taps always open the survey web activity. This handler has no
						// confirmation step.
						SurveyWebviewActivity.launchActivity(MenuFragment.this.getContext());
					} else if (menuItem instanceof DynamicLinkMenuItem) {
						final DynamicLinkMenuItem dynamicLinkMenuItem = (DynamicLinkMenuItem)menuItem;
						final String url = dynamicLinkMenuItem.getLink();
						// For dynamic links the popup text becomes the message of a title-less
						// confirmation dialog. Without a popup text the URL opens directly.
						if(dynamicLinkMenuItem.getPopuptext() != null){
							AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
							String dialog_text = dynamicLinkMenuItem.getPopuptext();
							// The window feature is requested before show(), while the dialog's
							// content has not yet been set up.
							alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							alertDialog.setMessage(dialog_text);
							alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ja",
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									startActivity(browserIntent);
								}
							});
							alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Nej",
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

								}
							});
							alertDialog.show();
						} else {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(browserIntent);
						}

					} else if (menuItem instanceof TestMenuItem) {
						// Test items are matched on app name and then on test id. Each tip needs
						// the host to be MainActivity, because its popup is anchored to views
						// found in that activity.
						if(APP_NAME.equals("trafikinfo")){
							if("tip".equals(((TestMenuItem) menuItem).getTestId())){
								// content_frame is the view the tip popup is shown over.
								if(MenuFragment.this.getActivity() instanceof MainActivity){
									MainActivity ma = (MainActivity)MenuFragment.this.getActivity();
									LayoutInflater layoutInflater = (LayoutInflater)ma.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									ShowTipUtil.showPopup(ma, "tip_listevisning", R.layout.tip_listevisning_layout, ma.findViewById(R.id.content_frame), layoutInflater);

								}
							}
							if("tip_push".equals(((TestMenuItem) menuItem).getTestId())){
								if(MenuFragment.this.getActivity() instanceof MainActivity){
									MainActivity ma = (MainActivity)MenuFragment.this.getActivity();
									LayoutInflater layoutInflater = (LayoutInflater)ma.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									ShowTipUtil.showPopup(ma, "tip_pushbeskeder", R.layout.tip_push_layout, ma.findViewById(R.id.content_frame), layoutInflater);
								}
							}
							if("tip_animation".equals(((TestMenuItem) menuItem).getTestId())){
								if(MenuFragment.this.getActivity() instanceof MainActivity){
									MainActivity ma = (MainActivity)MenuFragment.this.getActivity();
									FloatingActionButton mapInfoButton = (FloatingActionButton)ma.findViewById(R.id.mapInfoButton);
									SpotlightFeatureUtil.showPopupCustom(mapInfoButton, MenuFragment.this.getActivity(), R.layout.spotlight_trafikinfo_tip_layout);
								}
							}

						} else if (APP_NAME.equals("hovedstaden")){
							if("tip".equals(((TestMenuItem) menuItem).getTestId())){
								if(MenuFragment.this.getActivity() instanceof MainActivity){
									MainActivity ma = (MainActivity)MenuFragment.this.getActivity();
									FloatingActionButton mapInfoButton = (FloatingActionButton)ma.findViewById(R.id.mapInfoButton);
									SpotlightFeatureUtil.showPopupCustom(mapInfoButton, MenuFragment.this.getActivity(), R.layout.spotlight_cykelsaltning_tip_layout);
								}
							}
						} else if (APP_NAME.equals("vinterapp")){
							if("tip".equals(((TestMenuItem) menuItem).getTestId())){
								if(MenuFragment.this.getActivity() instanceof MainActivity){
									MainActivity ma = (MainActivity)MenuFragment.this.getActivity();
									FloatingActionButton mapInfoButton = (FloatingActionButton)ma.findViewById(R.id.mapInfoButton);
									SpotlightFeatureUtil.showPopupCustom(mapInfoButton, MenuFragment.this.getActivity(), R.layout.spotlight_servicelevel_tip_layout);
								}
							}
						}

					}
				}
			}
		});
	}

	/**
	 * Hands the fragment to MainActivity.switchContent. It does nothing when detached or when
	 * hosted by any other activity.
	 */
	private void switchFragment(Fragment fragment) {
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.switchContent(fragment);
		}
	}

	/**
	 * Returning 0 means the list gets no header view.
	 */
	protected abstract int getHeaderViewLayoutId();
	/**
	 * Called for every tapped item before the built-in handling, so subclasses can react first,
	 * for example for analytics.
	 */
	protected abstract void menuItemClicked(MenuItem menuItem);

	/**
	 * Each populate hook appends items to the shared list in place. The position of each group in
	 * the final menu is fixed by reloadMenu.
	 */
	protected abstract void populatePrimaryMenuItems(ArrayList<MenuItem> menuItems);
	protected abstract void populateSecondaryMenuItems(ArrayList<MenuItem> menuItems);
	protected abstract void populateTertiaryMenuItems(ArrayList<MenuItem> menuItems);
	protected abstract void populateQuaternaryMenuItems(ArrayList<MenuItem> menuItems);
	protected abstract void populateQuinaryMenuItems(ArrayList<MenuItem> menuItems);

	/**
	 * Keeps its own reference to the list passed to ArrayAdapter, and looks up positions in it
	 * directly. Each call to getView inflates a new row.
	 */
	public class MenuAdapter extends ArrayAdapter<MenuItem> {
		private final ArrayList<MenuItem> menuItems;

		public MenuAdapter(Context context, ArrayList<MenuItem> menuItems) {
			super(context, android.R.layout.simple_list_item_1, menuItems);

			this.menuItems = menuItems;
		}

		/**
		 * Section headers are not clickable. All other types, dividers included, are enabled.
		 */
		@Override
		public boolean isEnabled(int position) {
			MenuItem menuItem = menuItems.get(position);

			return (!(menuItem instanceof SectionHeaderMenuItem));
		}

		/**
		 * Chooses the row layout and its behaviour by the item's runtime type, and falls back to a
		 * plain icon-and-text row. Switch rows set their checked state before attaching their
		 * listener, so the initial setChecked calls do not fire the listener.
		 */
		@SuppressLint("DefaultLocale") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getActivity().getLayoutInflater();

			View rowView;
			MenuItem menuItem = menuItems.get(position);

			// Header text is upper-cased with the default locale.
			if (menuItem instanceof SectionHeaderMenuItem) {
				rowView = inflater.inflate(R.layout.sidemenu_header, parent, false);

				TextView textView = (TextView) rowView.findViewById(R.id.text);
				textView.setTypeface(customTypeface);
				// section header uppercase
				textView.setText(menuItem.getText().toUpperCase());

			} else if (menuItem instanceof AutoAudioPlayMenuItem) {
				rowView = inflater.inflate(R.layout.sidemenu_item_p4audioauto, parent, false);

				TextView textView = (TextView) rowView.findViewById(R.id.p4_text);
				textView.setText(menuItem.getText());
				textView.setTypeface(customTypeface);

				ImageView imageView = (ImageView) rowView.findViewById(R.id.p4_menuimage);
				imageView.setImageResource(menuItem.getImage());

				ImageView imageViewLogo = (ImageView) rowView.findViewById(R.id.p4_imageViewP4Logo);
				// The comparison is exact and case-sensitive against a capitalized app name,
				// unlike the lowercase APP_NAME checks elsewhere.
				if (menuItem.getAppName().equals("Trafikinfo")) {
					imageViewLogo.setImageResource(R.drawable.sidemenu_vd_logo);
				} else {
					imageViewLogo.setImageResource(R.drawable.menuicon_p4logosquare);
				}

				CompoundButton switchButton = (CompoundButton) rowView.findViewById(R.id.p4_audioautobutton);

				final String alertText = ((AutoAudioPlayMenuItem)menuItem).getAlertText();

				//При показване на item-а, първо се проверява в настройките дали чекбокса е активен
				final Settings settings = App.getInstance().getSettings();
				// The switch mirrors the stored auto-sound flag each time the row is drawn.
				if(settings.isDoAutoSound()){
					switchButton.setChecked(true);
				} else {
					switchButton.setChecked(false);
				}

				// The explanation dialog shows only if auto-sound is still on and the item has
				// alert text. It then records that the popup was shown, which feeds
				// shouldShowAutoPlayPopup.
				final Runnable r = new Runnable() {
					public void run() {
						Settings settings = App.getInstance().getSettings();
						// This check runs when the runnable executes, so a switch that was turned
						// off again before then shows no dialog.
						if(settings.isDoAutoSound() && alertText != null){
							AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
							alertDialog.setTitle("Automatisk afspilning");
							alertDialog.setMessage(Html.fromHtml(alertText));
							alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							alertDialog.show();
							App.getInstance().getSettings().autoPlayPopupShown(MenuAdapter.this.getContext());
						}
					}
				};

				// On toggle, the flag is saved, the settings are pushed, the sound service is
				// asked to re-check auto-play, the first-time popup is scheduled if needed, and an
				// analytics event is logged with ON or OFF.
				switchButton.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b)
					{
						Settings settings = App.getInstance().getSettings();
						settings.setDoAutoSound(compoundButton.isChecked());

						// The settings are pushed before the sound service is bound, so the
						// service's auto-play check sees the new flag.
						App.getInstance().updateSettings();

						// The service is bound only for this one call, and the callback unbinds
						// with the connection it receives. Unbind failures are just printed.
						App.getInstance().getBoundSoundService(new App.SoundServiceBinderCallback() {
							@Override
							public void getSoundService(SoundService soundService, ServiceConnection serviceConnection) {
								soundService.checkForAutoPlay();

								try {
									MenuAdapter.this.getContext().unbindService(serviceConnection);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

						//това е в случай, че засега е първото включване на чекбокса
						//трябва да се покаже popup прозорец
						if (App.getInstance().getSettings().shouldShowAutoPlayPopup(MenuAdapter.this.getContext())){
							// Posting with delay 0 runs the dialog on a later pass of this
							// thread's message queue, after the change handler has returned.
							Handler h = new Handler();
							h.postDelayed(r, 0);
						}

						// The analytics label follows the listener argument b, which matches the
						// state just saved.
						if(b){
							Analytics.doAnalyticsEvent(MenuFragment.this.getActivity(), Analytics.AnalyticsCategory.NAVIGATIONMENU, Analytics.AnalyticsAction.SELECT, "AUTOPLAY_ON");
						} else {
							Analytics.doAnalyticsEvent(MenuFragment.this.getActivity(), Analytics.AnalyticsCategory.NAVIGATIONMENU, Analytics.AnalyticsAction.SELECT, "AUTOPLAY_OFF");
						}
					}
				});


			} else if (menuItem instanceof P4AutoPlayMenuItem) {
				rowView = inflater.inflate(R.layout.sidemenu_item_p4audioauto, parent, false);

				TextView textView = (TextView) rowView.findViewById(R.id.p4_text);
				textView.setText(menuItem.getText());
				textView.setTypeface(customTypeface);

				ImageView imageView = (ImageView) rowView.findViewById(R.id.p4_menuimage);
				imageView.setImageResource(menuItem.getImage());

				ImageView imageViewLogo = (ImageView) rowView.findViewById(R.id.p4_imageViewP4Logo);
				imageViewLogo.setImageResource(R.drawable.menuicon_p4logosquare);

				CompoundButton switchButton = (CompoundButton) rowView.findViewById(R.id.p4_audioautobutton);

				final String alertText = ((P4AutoPlayMenuItem)menuItem).getAlertText();

				//При показване на item-а, първо се проверява в настройките дали чекбокса е активен
				final Settings settings = App.getInstance().getSettings();
				if(settings.isDoP4AutoSound()){
					switchButton.setChecked(true);
				} else {
					switchButton.setChecked(false);
				}


				final Runnable r = new Runnable() {
					public void run() {
						Settings settings = App.getInstance().getSettings();
						if(settings.isDoP4AutoSound() && alertText != null){
							AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
							alertDialog.setTitle("Automatisk afspilning");
							alertDialog.setMessage(Html.fromHtml(alertText));
							alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									playNewestP4();
								}
							});
							alertDialog.show();
							App.getInstance().getSettings().p4AutoPlayPopupShown(MenuAdapter.this.getContext());
						}
					}
				};

				switchButton.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
				{
					// The first step casts the host to MainActivity to refresh its P4 section, so
					// this row requires MainActivity as the host. The rest mirrors the auto-sound
					// row but uses the P4 flag and service check.
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						((MainActivity)getActivity()).updateP4ContentSection();

						// The settings object is captured here and read again below to decide on
						// direct playback.
						Settings settings = App.getInstance().getSettings();
						settings.setDoP4AutoSound(buttonView.isChecked());

						App.getInstance().updateSettings();

						App.getInstance().getBoundSoundService(new App.SoundServiceBinderCallback() {
							@Override
							public void getSoundService(SoundService soundService, ServiceConnection serviceConnection) {
								soundService.checkForP4AutoPlay();
                                try {
                                	MenuAdapter.this.getContext().unbindService(serviceConnection);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
						});
						//това е в случай, че засега е първото включване на чекбокса
						//трябва да се покаже popup прозорец

						if (App.getInstance().getSettings().shouldShowP4AutoPlayPopup(MenuAdapter.this.getContext())){
							// If the first-time popup is due, playback starts only when the user
							// presses Ok. Otherwise, enabling the switch starts the newest clip
							// straight away.
							Handler h = new Handler();
							h.postDelayed(r, 0);
						} else {
							//popup-ът не се показва - пуска се директно
							if(settings.isDoP4AutoSound()){
								// Nothing plays when the switch was turned off.
								playNewestP4();
							}
						}

						if(isChecked){
							Analytics.doAnalyticsEvent(MenuFragment.this.getActivity(), Analytics.AnalyticsCategory.NAVIGATIONMENU, Analytics.AnalyticsAction.SELECT, "P4_AUTOPLAY_ON");
						} else {
							Analytics.doAnalyticsEvent(MenuFragment.this.getActivity(), Analytics.AnalyticsCategory.NAVIGATIONMENU, Analytics.AnalyticsAction.SELECT, "P4_AUTOPLAY_OFF");
						}
					}
				});

			} else if (menuItem instanceof EmergencyButtonMenuItem) {

				rowView = inflater.inflate(R.layout.sidemenu_item_audioauto, parent, false);

				TextView textView = (TextView) rowView.findViewById(R.id.text);
				textView.setText(menuItem.getText());
				textView.setTypeface(customTypeface);

				ImageView imageView = (ImageView) rowView.findViewById(R.id.menuimage);
				imageView.setImageResource(menuItem.getImage());

				CompoundButton switchButton = (CompoundButton) rowView.findViewById(R.id.audioautobutton);

				final Settings settings = App.getInstance().getSettings();
				// This stored flag is read with the fragment's context, so the row must be drawn
				// while the fragment is attached.
				if(settings.isEmergencyButtonChecked(getContext())){
					switchButton.setChecked(true);
				} else {
					switchButton.setChecked(false);
				}

				// Runs only when the switch is turned on. The ON broadcast goes out when Ok is
				// pressed, and the popup is marked as shown as soon as the dialog opens.
				final Runnable r = new Runnable() {
					public void run() {
						AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
						alertDialog.setTitle("Opkaldsknap");
						alertDialog.setMessage(Html.fromHtml("Med opkaldsknappen kan du hurtigt ringe op til Trafikcentret via 12345678, hvis du ser noget på de større veje. Trafikcentret modtager din ca. position (anonymt) ved opkaldet.<br><br><b>NB!</b> Myndigheden henviser til gældende regler for brug af mobiltelefonen under kørslen."));
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								//При натискания бутона
								Intent intent = new Intent(NOTIFICATION);
								// Receivers registered for NOTIFICATION through
								// LocalBroadcastManager in this process get STATUS=ON.
								intent.putExtra(STATUS, ON);

								LocalBroadcastManager.getInstance(MenuAdapter.this.getContext()).sendBroadcast(intent);

							}
						});
						alertDialog.show();

						settings.hasShownEmergencyButtonPopup(MenuAdapter.this.getContext());

					}
				};

				switchButton.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
					{
						Log.i(LOG_TAG, "emergencyButton - onCheckedChanged(): " + (isChecked? ON: OFF));
						final Settings settings = App.getInstance().getSettings();
						// The new state is saved before the dialog or the OFF broadcast is
						// triggered.
						settings.setEmergencyButtonChecked(MenuAdapter.this.getContext(), isChecked);

						//при включване се показва popup прозорец

						if (isChecked){
							// Turning the switch on always shows the explanation. This row has no
							// first-time check.
							Handler h = new Handler();
							h.postDelayed(r, 0);
						} else {
							//При изключване на бутона
							Intent intent = new Intent(NOTIFICATION);
							// Turning it off sends the OFF broadcast at once, with no
							// confirmation.
							intent.putExtra(STATUS, OFF);

							LocalBroadcastManager.getInstance(MenuAdapter.this.getContext()).sendBroadcast(intent);

						}

						if(isChecked){
							Analytics.doAnalyticsEvent(MenuFragment.this.getActivity(), Analytics.AnalyticsCategory.NAVIGATIONMENU, Analytics.AnalyticsAction.SELECT, "EMERGENCY_PHONE_ON");
						} else {
							Analytics.doAnalyticsEvent(MenuFragment.this.getActivity(), Analytics.AnalyticsCategory.NAVIGATIONMENU, Analytics.AnalyticsAction.SELECT, "EMERGENCY_PHONE_OFF");
						}

					}
				});

			} else if (menuItem instanceof SubscriptionOverviewMenuItem) {
				rowView = inflater.inflate(R.layout.sidemenu_item_subscription, parent, false);

				ImageView imageView = (ImageView) rowView.findViewById(R.id.menuimage);
				imageView.setImageResource(menuItem.getImage());

				TextView textView = (TextView) rowView.findViewById(R.id.text);
				textView.setText(menuItem.getText());
				textView.setTypeface(customTypeface);

				LinearLayout container = (LinearLayout)rowView.findViewById(R.id.icon_text_container);

				//setting effect of ripple
				TypedValue outValue = new TypedValue();
				// The theme's selectable background is resolved to a resource id, which gives the
				// tap ripple. Here it goes on the icon-and-text container, so the toggle is left
				// out of it.
				getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
				container.setBackgroundResource(outValue.resourceId);

				final Settings settings = App.getInstance().getSettings();
				CompoundButton switchButton = (CompoundButton) rowView.findViewById(R.id.subscription_toggle);
				// The toggle starts from the stored push preference.
				switchButton.setChecked(settings.isReceivePush(App.getInstance().getContext()));

                switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The preference is saved before App.pushToggle runs with the same value.
                        settings.setReceivePush(App.getInstance().getContext(), isChecked);
                        App.getInstance().pushToggle(isChecked);
                    }
                });

			} else if (menuItem instanceof DividerMenuItem) {
				// Divider rows have no text or image.
				rowView = inflater.inflate(R.layout.divider, parent, false);
			} else if (menuItem instanceof TestMenuItem) {
				// Test rows use the plain item layout without the ripple background.
				rowView = inflater.inflate(R.layout.sidemenu_item, parent, false);

				TextView textView = (TextView) rowView.findViewById(R.id.text);
				textView.setText(menuItem.getText());
				textView.setTypeface(customTypeface);

				ImageView imageView = (ImageView) rowView.findViewById(R.id.menuimage);
				imageView.setImageResource(menuItem.getImage());


			} else {
				// Fallback for every other item type, with the ripple on the whole row.
				rowView = inflater.inflate(R.layout.sidemenu_item, parent, false);

				//setting effect of ripple
				TypedValue outValue = new TypedValue();
				getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
				rowView.setBackgroundResource(outValue.resourceId);

				TextView textView = (TextView) rowView.findViewById(R.id.text);
				textView.setText(menuItem.getText());
				textView.setTypeface(customTypeface);

				ImageView imageView = (ImageView) rowView.findViewById(R.id.menuimage);
				imageView.setImageResource(menuItem.getImage());
			}

			return rowView;
		}

		/**
		 * Saves the push preference, calls App.pushToggle and, when showToast is true, shows a
		 * long toast. The toast text is built by appending the activated or deactivated word to a
		 * fixed prefix.
		 */
		private void toggleRouteAreaPush(boolean isChecked, boolean showToast) {
			final Settings settings = App.getInstance().getSettings();
			settings.setReceivePush(App.getInstance().getContext(), isChecked);

			App.getInstance().pushToggle(isChecked);

			if(showToast){
				String toastString = "Push-beskeder er ";
				if(isChecked){
					toastString += "aktiveret";
				} else {
					toastString += "deaktiveret";
				}

				Toast.makeText(App.getInstance().getContext(), toastString, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Binds the sound service once. If nothing is playing, it replaces the queue with the single
	 * clip SoundUtil returns, at user priority. It then unbinds.
	 */
	private void playNewestP4(){
		App.getInstance().getBoundSoundService(new App.SoundServiceBinderCallback() {
			@Override
			public void getSoundService(SoundService soundService, ServiceConnection serviceConnection) {
				// A clip that is already playing is never interrupted.
				if (!soundService.isPlaying()) {
					List<AudioFile> newestP4AudioFile = new ArrayList<>();
					newestP4AudioFile.add(SoundUtil.getNewestP4OrNoEvent(3600000L, true));
					//noinspection unchecked
					soundService.replaceQueue(newestP4AudioFile, SoundUtil.PRIORITY_USER);
				}

				// Uses the fragment's context to unbind, so this requires the fragment to still be
				// attached when the callback arrives. Failures are printed and otherwise ignored.
				try {
					getContext().unbindService(serviceConnection);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

}
