/*
 * Turns the wind and temperature readings that lie inside a map area into short Danish summary
 * lines for the info table. Callers hand in the full reading lists through the setters, and every
 * refreshFilter call rebuilds the inherited filteredData from those lists. Temperature yields a
 * road line and an air line, shown as one value or a min–max range, and wind yields the highest
 * speed. When the app name equals HOVEDSTADEN, the header becomes temperature-only and the wind
 * line is left out. Wind and temperature status messages are kept apart and merged into the
 * inherited statusMessages, temperature first.
 */
package dk.dalretec.customers.vd.core.content;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.StatusMessage;
import dk.dalretec.customers.vd.core.model.Temperature;
import dk.dalretec.customers.vd.core.model.Wind;

import java.util.ArrayList;
import java.util.List;

/**
 * A specialized content section that handles the business logic of showing Wind and temperature information.
 * Aggregates the readings within the visible area into a few summary lines.
 */
public class WindTemperatureContentSection extends ContentSection<String> {

    private static final String LOG_TAG = "WindTempContentSection";
    private static final String HOVEDSTADEN = "HOVEDSTADEN";
    protected List<Temperature> allTemperatureData;
    protected List<Wind> allWindData;
    /**
     * Starts as an empty list, not null, so either status setter can merge both lists before the
     * other setter has been called.
     */
    protected List<StatusMessage> statusMessagesWind = new ArrayList<>();
    protected List<StatusMessage> statusMessagesTemperature = new ArrayList<>();

    public WindTemperatureContentSection(Context context, IOpenPopup popupDelegate) {
        super(context, "Temperatur og vind", popupDelegate);
        super.setChangeType(ChangeType.NOCHANGE);
        // Hovedstaden shows temperature only
        if (App.getAppName().equalsIgnoreCase(HOVEDSTADEN))
            super.setHeadertitle("Temperatur");
    }


    @Override
    public void refreshFilter(LatLngBounds areaBoundingBox) {
        // Clearing first means repeated refreshes replace the lines instead of adding more.
        filteredData.clear();

        // wind: highest wind speed within the area

        int windCount = 0; double windMax = -1;
        // allWindData must be set before refreshing, since the loop dereferences it. windMax
        // starts at -1 so any real speed replaces it, and windCount tells "no readings" apart from
        // "all zero".
        for (Wind w: allWindData) {
            if (w.isWithinBounds(areaBoundingBox)) {
                windMax = getMax(w.getWindSpeed(),windMax);
                windCount++;
            }
        }

        String windString;
        // An exact 0 gets its own wording. Otherwise intValue truncates, so 7.8 m/s prints as "op
        // til 7 m/s" and 0.4 prints as "op til 0 m/s".
        if (windCount == 0) { windString = "Der er ingen vindmålinger i området.";
        } else if (windMax == 0) { windString = "Det blæser 0 m/s i området";
        } else { int windMaxInt = Double.valueOf(windMax).intValue(); windString = "Det blæser op til " + windMaxInt + " m/s i området.";}

        // temperature
        int tempCount = 0;
        // The starting values are the extremes, so the first reading in the area sets both min and
        // max. -Double.MAX_VALUE is used because Double.MIN_VALUE is the smallest positive double,
        // not the most negative.
        double roadTempMin = Double.MAX_VALUE, roadTempMax = -Double.MAX_VALUE;
        double airTempMin = Double.MAX_VALUE, airTempMax = -Double.MAX_VALUE;
        for (Temperature t: allTemperatureData) {
            if (t.isWithinBounds(areaBoundingBox)) {
                roadTempMin = getMin(t.getRoadTemp(),roadTempMin);
                roadTempMax = getMax(t.getRoadTemp(),roadTempMax);
                airTempMin = getMin(t.getAirTemp(),airTempMin);
                airTempMax = getMax(t.getAirTemp(),airTempMax);
                tempCount++;
            }
        }

        String roadTempString, airTempString;
        // These conversions run even when nothing matched; those values are then never shown.
        // intValue truncates toward zero, so -2.7 becomes -2 and 3.9 becomes 3.
        int roadTempMinInt = Double.valueOf(roadTempMin).intValue();
        int roadTempMaxInt = Double.valueOf(roadTempMax).intValue();
        int airTempMinInt = Double.valueOf(airTempMin).intValue();
        int airTempMaxInt = Double.valueOf(airTempMax).intValue();

        if (tempCount == 0) {
            roadTempString = "Der er ingen vejtemperaturmålinger i området";
            airTempString = "Der er ingen lufttemperaturmålinger i området";
        } else {
            // The comparison uses the truncated values, so readings of 1.2° and 1.8° show as a
            // single "1°" rather than a range.
            if (roadTempMinInt == roadTempMaxInt) {
                roadTempString = "Vejtemperaturen i området er " + roadTempMinInt + "°";
            } else {
                roadTempString = "Vejtemperaturen i området er mellem " + roadTempMinInt + "° og " + roadTempMaxInt + "°";
            }
            if (airTempMinInt == airTempMaxInt) {
                airTempString = "Lufttemperaturen i området er " + airTempMinInt + "°";
            } else {
                airTempString = "Lufttemperaturen i området er mellem " + airTempMinInt + "° og " + airTempMaxInt + "°";
            }
        }
        String appName = App.getAppName();
        // The fixed line order is road, air, then wind.
        filteredData.add(roadTempString);
        filteredData.add(airTempString);

        // wind is shown for every app except Hovedstaden
        if (!appName.equalsIgnoreCase(HOVEDSTADEN))
            filteredData.add(windString);

    }

    /**
     * Returns the larger of a reading and the running maximum. getMin below is its mirror, used
     * the same way for running minima.
     */
    protected double getMax(double value1, double currentMax) {
        if (value1 > currentMax)
            return value1;
        return currentMax;
    }

    protected double getMin(double value1, double currentMin)  {
        if (value1 < currentMin)
            return value1;
        return currentMin;
    }

    @Override
    protected int getRowViewId() {
        return R.layout.infotable_item_windtemperature;
    }

    @Override
    protected void getItemView(String item, ViewHolder holder) {
        // Each item is a complete sentence, so the row only needs its text set.
        holder.body.setText(item);
    }

    public void setAllTemperatureData(List<Temperature> allTemperatureData) {
        this.allTemperatureData = allTemperatureData;
    }

    public void setAllWindData(List<Wind> allWindData) {
        this.allWindData = allWindData;
    }

    public List<StatusMessage> getStatusMessagesWind() {
        return statusMessagesWind;
    }

    /**
     * Rebuilds the combined list from both stored lists, so its order stays temperature then wind,
     * whichever setter runs.
     */
    public void setStatusMessagesWind(List<StatusMessage> statusMessagesWind) {
        this.statusMessagesWind = statusMessagesWind;
        this.statusMessages.clear();
        this.statusMessages.addAll(statusMessagesTemperature);
        this.statusMessages.addAll(statusMessagesWind);
    }

    public List<StatusMessage> getStatusMessagesTemperature() {
        return statusMessagesTemperature;
    }

    /**
     * Same merge as setStatusMessagesWind, needed so that changing either source refreshes the
     * combined list.
     */
    public void setStatusMessagesTemperature(List<StatusMessage> statusMessagesTemperature) {
        this.statusMessagesTemperature = statusMessagesTemperature;
        this.statusMessages.clear();
        this.statusMessages.addAll(statusMessagesTemperature);
        this.statusMessages.addAll(statusMessagesWind);
    }
}
