/*
 * Holds one day's notification windows: a day id, an on flag and a list of from/to items. It
 * converts them to and from JSON shaped as {"day", "times": [{"start", "end"}]}. Day id 8 alone
 * also carries alldayActive, which is written from on and read back as true when the key is
 * missing. The remaining methods build display text and check the items for validity.
 */
package dk.dalretec.customers.vd.core.fragments;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushCalendarTimeInterval {

    private static final String LOG_TAG = "PushCalendarTimeInterval";
    public static final String ALLDAY_ACTIVE = "alldayActive";

    String name;
    public boolean on;
    /**
     * Starts empty, and parseJsonString appends to this list in place.
     */
    List<PushCalendarTimeIntervalItem> items = new ArrayList<>();
    int id;

    public PushCalendarTimeInterval(String name, boolean on, int id){
        this.id = id;
        this.name = name;
        this.on = on;
    }

    public PushCalendarTimeInterval(String name, int id){
        this.name = name;
        this.id = id;
        on = false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<PushCalendarTimeIntervalItem> getItems() {
        return items;
    }

    public void setItems(List<PushCalendarTimeIntervalItem> items) {
        this.items = items;
    }

    /**
     * When off, the result is "". When on with no items, it is "Hele dagen". Items 08:00-10:00 and
     * 12:00-13:00 give "08:00 - 10:00 og 12:00 - 13:00".
     */
    public String getDescription(){
        String desc = "";
        if( !isOn() ){
            return desc;
        }
        if (items == null || items.isEmpty() ){
            return "Hele dagen";
        }
        for( PushCalendarTimeIntervalItem item: items ){
            if( !desc.isEmpty() ){
                desc += " og ";
            }
            desc += item.toString();
        }
        return desc;
    }

    /**
     * An empty list counts as valid. The result is false as soon as any item's from is not below
     * its to.
     */
    public boolean isValid(){
        for( PushCalendarTimeIntervalItem item: getItems() ){
            if( !item.isValid()){
                return false;
            }
        }
        return true;
    }

    /**
     * Reports only the first bad item in list order, and for that item the equal-times case is
     * checked before the reversed case. It returns "" exactly when isValid is true.
     */
    public String getInvalidText(){
        String message;
        for( PushCalendarTimeIntervalItem item: getItems() ){
            if( item.getFrom() == item.getTo() ){
                message = "\"Fra-tidspinktet\" og \"Til-tidspinktet\" kan ikke være identiske. Slet i stedet perioden.";
                return message;
            }
            if( item.getFrom() > item.getTo() ){
                message = "\"Fra-tidspinktet\"(" + item.getFromAsString() + ") skal være før " + item.getToAsString() ;
                return message;
            }
        }
        return "";
    }

    public String getJsonString() {
        try {
            JSONObject jsonObject = getJson();
            if (jsonObject != null) {
                return jsonObject.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * For example, day 2 with one item from 28800 to 36000 gives
     * {"day":2,"times":[{"start":28800,"end":36000}]}. The on flag is written only for id 8.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject jsonObject;

        jsonObject = new JSONObject();
        jsonObject.put("day", getId());

        JSONArray jsonArray = new JSONArray();

        for (PushCalendarTimeIntervalItem item : getItems()) {
            JSONObject json_interval = new JSONObject();
            json_interval.put("start", item.getFrom()).put("end", item.getTo());
            jsonArray.put(json_interval);
        }
        jsonObject.put("times", jsonArray);

        if (getId() == 8) {
            jsonObject.put(ALLDAY_ACTIVE, isOn() );
        }
        return jsonObject;
    }

    /**
     * Returns null when "day" is missing or negative. A missing start or end becomes 0, and an
     * entry in times that is not an object throws JSONException. For ids other than 8, the name
     * stays null and on stays false.
     */
    public static PushCalendarTimeInterval parseJsonString(String json_str) throws JSONException {
        PushCalendarTimeInterval result = new PushCalendarTimeInterval(null, -1);
        JSONObject jsonObject = new JSONObject(json_str);
        int day;
        day = jsonObject.optInt("day", -1);
        if(day >= 0) {
            result.setId(day);
        } else {
            return null;
        }

        JSONArray jsonArray = jsonObject.optJSONArray("times");
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                PushCalendarTimeIntervalItem item = new PushCalendarTimeIntervalItem(0, 0);
                JSONObject jsonItem = jsonArray.getJSONObject(i);
                item.setFrom(jsonItem.optInt("start", 0));
                item.setTo(jsonItem.optInt("end", 0));

                result.getItems().add(item);
            }
        }
        if (result.getId() == 8) {
            result.setOn(jsonObject.has(ALLDAY_ACTIVE)? jsonObject.getBoolean(ALLDAY_ACTIVE) : true);
        }

        return result;
    }
}
