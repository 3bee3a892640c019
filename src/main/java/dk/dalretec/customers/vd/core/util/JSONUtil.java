/*
 * Checks JSON objects against an expected field-to-type map. It also builds fixed sample arrays
 * from literal strings. checkFields reports every problem at once: each one is logged locally, and
 * the combined message is sent through the application's remote logger under the upper-cased table
 * name. Each sample method parses its literal with org.json's lenient tokenizer and returns an
 * empty array if parsing fails.
 */
package dk.dalretec.customers.vd.core.util;

import android.util.Log;

import dk.dalretec.customers.vd.core.VDApplication;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    private static final String LOG_TAG = "JSONUtil";

    /**
     * Returns true only if every key in the map is present and readable as its mapped type. An
     * empty map gives true. A null tableName throws before any check runs.
     */
    public static boolean checkFields(JSONObject jsonObject, Map<String,Class> fieldClassMap, String tableName) {
        boolean valid = true;

        tableName = tableName.toUpperCase();

        String errorMessage = "";

        // The loop does not stop at the first problem, so errorMessage gathers one " - ..." entry
        // for every missing or mistyped field.
        for (String fieldName : fieldClassMap.keySet()) {
            if (jsonObject.has(fieldName)) {
                // Holds the raw value so the error message can show its actual class. The
                // placeholder is only what gets reported if get itself throws.
                Object jsonField = new JSONObject();
                Class fieldClass = fieldClassMap.get(fieldName);
                try {
                    jsonField = jsonObject.get(fieldName);
                    // A null class means only the field's presence is checked.
                    if (fieldClass != null) {
                        // Each typed getter is called only for its exception; the value is thrown
                        // away. Getters coerce compatible values, so for example a numeric string
                        // can pass a Long check.
                        if (fieldClass == Long.class) {
                            jsonObject.getLong(fieldName);

                        } else if (fieldClass == Integer.class) {
                            jsonObject.getInt(fieldName);

                        } else if (fieldClass == String.class) {
                            jsonObject.getString(fieldName);

                        } else if (fieldClass == Boolean.class) {
                            jsonObject.getBoolean(fieldName);

                        } else if (fieldClass == Double.class) {
                            jsonObject.getDouble(fieldName);

                        } else if (fieldClass == JSONObject.class) {
                            jsonObject.getJSONObject(fieldName);

                        } else if (fieldClass == JSONArray.class) {
                            jsonObject.getJSONArray(fieldName);

                        } else {
                            // An unrecognised class is logged, but the field still counts as
                            // valid.
                            Log.e(LOG_TAG, "This datatype is not recognized by JSONUtil - " + fieldClass);
                        }
                    }

                } catch (JSONException e) {
                    valid = false;
                    errorMessage += " - JSON field '" + fieldName + "' expected to be of class '" + fieldClass + "'" +
                            " but was '" + jsonField.getClass() + "' : " + jsonField;
                    Log.e(LOG_TAG, tableName + " - JSON field '" + fieldName + "' expected to be of class '" + fieldClass + "'" +
                            " but was '" + jsonField.getClass() + "' : " + jsonField);
                }

            } else {
                valid = false;
                errorMessage += " - JSON object missing field '" + fieldName + "'";
                Log.e(LOG_TAG, tableName + " - JSON object missing field '" + fieldName + "'");

            }
        }

        if (!valid) {
            Log.e(LOG_TAG, tableName + " - JSON not valid: " + jsonObject);

            // Remote logging happens once per call, with all the errors joined together.
            VDApplication app = VDApplication.getInstance();
            app.getRemoteLogger().log(tableName, errorMessage);
        }

        return valid;
    }

    /**
     * The literal uses unquoted keys, which the lenient parser accepts. The three entries are
     * listed out of messageId order.
     */
    public static JSONArray getAppMessageTestJSON() {
        // {"messageId", "title", "body", "shows", "icon"}
        final String jsonString = "[{\n" +
                "messageId: 10000000,\n" +
                "title: \"Testbesked0\",\n" +
                "body: \"Dette er en testbesked0\",\n" +
                "shows: 3,\n" +
                "icon: \"app\"\n" +
                "},{\n" +
                "messageId: 10000002,\n" +
                "title: \"Testbesked2\",\n" +
                "body: \"Dette er en testbesked2\",\n" +
                "shows: 2,\n" +
                "icon: \"alert\"\n" +
                "},{\n" +
                "messageId: 10000001,\n" +
                "title: \"Testbesked1\",\n" +
                "body: \"Dette er en testbesked1\",\n" +
                "shows: 2,\n" +
                "icon: \"error\"\n" +
                "}]";
        JSONArray array;
        try {
            array = new JSONArray(jsonString);

        } catch (JSONException e) {
            e.printStackTrace();
            array = new JSONArray();
        }
        return array;
    }

    /**
     * Builds a one-element array. deviceId is a JSON null, so it parses as JSONObject.NULL rather
     * than a missing key.
     */
    public static JSONArray getSurveyTestJSON() {
        final String jsonString = "[{\n" +
                "id: 10000000,\n" +
                "appId: \"Trafikinfo\",\n" +
                "deviceType: \"ANDROID\",\n" +
                "menuText: \"Spørgeskema\",\n" +
                "popupText: \"Vil du svare på 10 korte spørgsmål vedr. app’en? Det tager ca. 4 minutter.\",\n" +
                "url: \"http://ts.ktrmr.com/surveyv.aspx?i.project=P62648&s=NRD51&id=1&chk=na&pid=auto&src=XX&rs=1&aar=1&samt=_2\",\n" +
                "endText: \"Din besvarelse er blevet registreret\",\n" +
                "deviceId: null,\n" +
                "popupInitialDelay: 1,\n" +
                "popupRepeatDelay: 1\n" +
                "}]";
        JSONArray array;
        try {
            array = new JSONArray(jsonString);

        } catch (JSONException e) {
            e.printStackTrace();
            array = new JSONArray();
        }
        return array;
    }

    /**
     * Each project carries a bounds object with northEast and southWest lat/lng pairs. These are
     * shaped for the bounds helpers, with northeast values above the southwest ones.
     */
    public static JSONArray getProjectTestJSON() {
        final String jsonString = "[{\n" +
                "subscribed: false,\n" +
                "id: 1,\n" +
                "name: \"E45\",\n" +
                "description: \"E45 beskrivelsen\",\n" +
                "period: \"periodeTest1 01.01.2017 - 31.12.2019\",\n" +
                "vdProjectUrl: \"http://www.edbpriser.dk/\",\n" +
                "bounds: {\n" +
                "northEast: {\n" +
                "lat: 55.51950000000001,\n" +
                "lng: 9.94231000000002\n" +
                "},\n" +
                "southWest: {\n" +
                "lat: 55.45503000000001,\n" +
                "lng: 9.745609999999942\n" +
                "}\n" +
                "},\n" +
                "imageUrl: \"https://images.example/theproject2.png\",\n" +
                "rushHourWatch: false\n" +
                "},{\n" +
                "subscribed: false,\n" +
                "id: 2,\n" +
                "name: \"Myldretid\",\n" +
                "description: \"Silkeborg beskrivelsen\",\n" +
                "period: \"periodeTest2 25.07.2017 - 31.07.2017\",\n" +
                "vdProjectUrl: \"https://www.version2.dk/\",\n" +
                "bounds: {\n" +
                "northEast: {\n" +
                "lat: 57.20107,\n" +
                "lng: 10.20455000000004\n" +
                "},\n" +
                "southWest: {\n" +
                "lat: 57.052550000000004,\n" +
                "lng: 9.949100000000044\n" +
                "}\n" +
                "},\n" +
                "imageUrl: \"https://images.example/smiley.png\",\n" +
                "rushHourWatch: true\n" +
                "}]";

        JSONArray array;
        try {
            array = new JSONArray(jsonString);

        } catch (JSONException e) {
            e.printStackTrace();
            array = new JSONArray();
        }
        return array;
    }

    /**
     * Identifier values such as data_webcams are unquoted; the lenient parser reads them as
     * strings. Every entry is active.
     */
    public static JSONArray getDataConfigurationTestJSON() {
        final String jsonString = "[{\n" +
                "identifier: data_webcams,\n" +
                "active: true},{\n" +
                "identifier: data_places,\n" +
                "active: true},{\n" +
                "identifier: data_traveltime,\n" +
                "active: true},{\n" +
                "identifier: data_roadwork,\n" +
                "active: true},{\n" +
                "identifier: data_traffic,\n" +
                "active: true},{\n" +
                "identifier: data_tunnel,\n" +
                "active: true},{\n" +
                "identifier: data_bridge,\n" +
                "active: true},{\n" +
                "identifier: data_ferries,\n" +
                "active: true}]";
        JSONArray array;
        try {
            array = new JSONArray(jsonString);

        } catch (JSONException e) {
            e.printStackTrace();
            array = new JSONArray();
        }
        return array;
    }

    /**
     * Same shape as the data configuration sample: identifier and active pairs, all set to true.
     */
    public static JSONArray getTabConfigurationTestJSON() {
        final String jsonString = "[{\n" +
                "identifier: tab_icy,\n" +
                "active: true},{\n" +
                "identifier: tab_salt,\n" +
                "active: true},{\n" +
                "identifier: tab_traffic,\n" +
                "active: true},{\n" +
                "identifier: tab_servicelevels,\n" +
                "active: true}]";
        JSONArray array;
        try {
            array = new JSONArray(jsonString);

        } catch (JSONException e) {
            e.printStackTrace();
            array = new JSONArray();
        }
        return array;
    }

}
