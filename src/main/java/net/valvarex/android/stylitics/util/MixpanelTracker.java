package net.valvarex.android.stylitics.util;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import net.valvarex.android.stylitics.data.model.PartnerServicesModel;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Sends an analytics event with its properties to Mixpanel.
 */
public class MixpanelTracker {

    /**
     * Each pair becomes one property; a name given twice keeps its last value.
     */
    public static void setMixpanelTrackEvents(MixpanelAPI mixpanel, String event, ArrayList<NameValuePair> props) {
        JSONObject properties = new JSONObject();
        try {
            for (NameValuePair pair : props) {
                properties.put(pair.getName(), pair.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixpanel.track(event, properties);
    }

    /**
     * The event for a partner service carries the service's id and name.
     */
    public static void setMixpanelTrackEvents(MixpanelAPI mixpanel, String event, PartnerServicesModel service) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("service_id", service.getId());
            properties.put("service_name", service.getTitle());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixpanel.track(event, properties);
    }
}
