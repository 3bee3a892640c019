/*
 * Menu entry that opens another app by package name and falls back to that package's Google Play
 * page. The constructors store the label, the package name and the alert flag, and the longer
 * constructor also stores a popup text and a chosen icon. startApp first checks that the package
 * is installed, then asks for a launch intent. The app is started only when both steps succeed; in
 * every other case Google Play is opened for the same package.
 */
package dk.dalretec.customers.vd.core.sidemenu;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.util.AndroidAppUtils;

public class AppLinkMenuItem extends MenuItem {

	String app_packagename;
	private String popuptext;		// udmelding / "disclaimer"
	boolean showAlert;
	
	public AppLinkMenuItem(String name, String packagename, boolean showAlert) {
		super.setText(name);
		this.showAlert = showAlert;
		this.app_packagename = packagename;
		super.setImage(R.drawable.icon_1024_share);
	}
	
	/**
	 * Chaining to the short constructor sets the share icon first, so the setImage call here must
	 * come after it to replace that default with the given drawable.
	 */
	public AppLinkMenuItem(String name, String packagename, String popuptext, int drawable, boolean showAlert) {
		this(name, packagename, showAlert);
		this.popuptext = popuptext;
		super.setImage(drawable);
	}
	
	public String getAppPackagename() {
		return app_packagename;
	}
	
	public String getPopuptext() {
		return popuptext;
	}

	public void setPopuptext(String popuptext) {
		this.popuptext = popuptext;
	}
	
	/**
	 * Each outcome is logged under this item's toString as the tag, so a log line shows which
	 * branch was taken for the package.
	 */
	public void startApp(Context ctx){
		String packagename = getAppPackagename();
		
		if(AndroidAppUtils.isAppPackageInstalled(packagename, ctx)){
			Intent appintent = AndroidAppUtils.getLaunchIntentForAppPackage(packagename, ctx);
			// A null intent is handled like a missing app, so the user still reaches the store
			// page instead of getting no response.
			if(appintent != null){
				Log.i(toString(),"Found app for package: "+packagename);
				ctx.startActivity(appintent);
			}else{
				// lets not fail.. show google play instead if no app is found to launch
				Log.i(toString(),"Could not find launch intent for package: "+packagename);
				AndroidAppUtils.launchGooglePlayForAppPackage(packagename, ctx);
			}
			
		}else{
			// ... let's show google play instead of breaking down
			Log.i(toString(),"Could not find installed app for package: "+packagename);
			AndroidAppUtils.launchGooglePlayForAppPackage(packagename, ctx);
		}
	}
	
}
