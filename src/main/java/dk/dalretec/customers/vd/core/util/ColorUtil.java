/*
 * Builds colour values for views. getBlackTextColorStateList draws its disabled colour from the
 * app's resources. convertRGBAtoARGB reorders hex colour strings so the alpha digits come first.
 */
package dk.dalretec.customers.vd.core.util;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;

public class ColorUtil {

    private static final String LOG_TAG = "ColorUtil";

    public static ColorStateList getBlackTextColorStateList() {
        // ColorStateList picks the first state set that matches, so "enabled" must come before its
        // negation.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
        };

        int disabledColor = App.getInstance().getContext().getResources().getColor(R.color.black_disabled);
        int[] colors = new int[]{
                Color.BLACK, // enabled
                disabledColor, // disabled
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Only 9- or 5-character strings are rearranged; the first character is dropped and replaced
     * by '#'. Example: "#11223344" becomes "#44112233", and "#1234" becomes "#4123". Any other
     * length is logged and returned unchanged. Null input throws.
     */
    public static String convertRGBAtoARGB(String colorString) {
        if (colorString.length() == 9 || colorString.length() == 5) {
            if (colorString.length() == 9) {
                // #RRGGBBAA: move the two alpha digits to the front
                colorString = "#" + colorString.substring(7,9) + colorString.substring(1,7);

            } else {
                // #RGBA: move the single alpha digit to the front
                colorString = "#" + colorString.substring(4,5) + colorString.substring(1,4);

            }

        } else {
            Log.e(LOG_TAG, "Failed to convert RGBA-color: " + colorString + " to ARGB... Wrong number of characters!");

        }

        return colorString;
    }

}
