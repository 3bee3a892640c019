/*
 * Wraps PackageManager lookups and an intent launch: checking whether a package is installed,
 * fetching its launcher intent, and opening the package's store page through the market: URI
 * scheme.
 */
package dk.dalretec.customers.vd.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AndroidAppUtils {

    /**
     * The lookup succeeding means installed; only NameNotFoundException maps to false.
     */
    public static boolean isAppPackageInstalled(String packagename, Context context) {
        boolean installed;
        PackageManager pm = context.getPackageManager();

        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;

        } catch (PackageManager.NameNotFoundException e) {
            installed = false;

        }

        return installed;
    }

    /**
     * Returns null when the package has no launcher activity or when the lookup throws anything.
     */
    public static Intent getLaunchIntentForAppPackage(String packagename, Context context) {
        Intent intent = null;

        PackageManager pm = context.getPackageManager();

        try {
            intent = pm.getLaunchIntentForPackage(packagename);

        } catch (Exception e) {

        }

        return intent;
    }

    public static void launchGooglePlayForAppPackage(String packagename, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packagename));
        // Throws ActivityNotFoundException if no installed app handles the market: scheme.
        context.startActivity(intent);
    }

}
