/*
 * Holds one day's weather forecast (time, icon code, minimum and maximum temperature) and turns it
 * into map keys, display text and drawable ids. fromJson reads the "daily" object's "data" array,
 * builds one model per entry through the private fromJSON, and keys each model by its local
 * calendar day from dateToHashKeyString. unitsFromJson reads the separate "flags" object of the
 * same response to pick metric or imperial units. getTemperatureText joins getTemperatureStr for
 * the maximum and minimum into one label.
 */
package net.valvarex.android.stylitics.data.model;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.util.UnitLocale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ForecastModel {

    /**
     * Having no fraction digits, the pattern rounds to a whole number, so 21.6 formats as "22".
     */
    private static final String DF_TEMERATURE_PATTERN = "##";

    /**
     * Stays null until setTime is called.
     */
    private Date time;
    private String icon = "";

    private double temperatureMin = 0;
    private double temperatureMax = 0;

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public static String getTemperatureStr(double temp) {
        DecimalFormat df = new DecimalFormat(DF_TEMERATURE_PATTERN);
        // DecimalFormat keeps the sign of a negative value that rounds to zero, so -0.3 gives
        // "-0"; the regex strips that lone minus to return "0" and leaves "-5" unchanged.
        return df.format(temp).replaceAll("^-(?=0(.0*)?$)", "");
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public void setTemperatureMin(double temperatureMin) {
        this.temperatureMin = temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public void setTemperatureMax(double temperatureMax) {
        this.temperatureMax = temperatureMax;
    }

    public static String dateToHashKeyString(Date date) {
        // A formatter is built per call because SimpleDateFormat is not thread-safe; it uses the
        // device time zone, so the key is the local calendar day.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", StyliticsCommon.DEFAULT_LOCALE);
        return formatter.format(date);
    }

    // METHODS
    private static ForecastModel fromJSON(JSONObject object) {
        ForecastModel forecast = new ForecastModel();

        try {
            forecast.setIcon(!object.isNull("icon") ? object.getString("icon") : "");

            forecast.setTemperatureMin(!object.isNull("temperatureMin") ? object.getDouble("temperatureMin") : 0);
            forecast.setTemperatureMax(!object.isNull("temperatureMax") ? object.getDouble("temperatureMax") : 0);

            // "time" is given in seconds
            long l = !object.isNull("time") ? object.getLong("time") : 0;
            // The value is in seconds and Date expects milliseconds, so 1600000000 becomes
            // 1600000000000; a missing "time" gives the epoch.
            forecast.setTime(new Date(l * 1000));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return forecast;
    }

    /**
     * A missing "daily" or "data" is caught and yields an empty map; entries parsed before a
     * failing element stay in the map.
     */
    public static HashMap<String, ForecastModel> fromJson(JSONObject object) {
        HashMap<String, ForecastModel> forecasts = new HashMap<>();
        try {
            JSONObject forecastObj = object.getJSONObject("daily");
            JSONArray arr = forecastObj.getJSONArray("data");
            if (arr != null && arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jModel = arr.getJSONObject(i);
                    ForecastModel tmpForecast = fromJSON(jModel);
                    // Entries whose times fall on the same local day share a key, so the later
                    // entry replaces the earlier one.
                    forecasts.put(dateToHashKeyString(tmpForecast.getTime()), tmpForecast);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return forecasts;
    }

    public static UnitLocale.Units unitsFromJson(JSONObject object) {

        // Imperial is the default, and only "si" in any case switches to Metric; a missing "flags"
        // or "units" leaves Imperial.
        UnitLocale.Units mUnits = UnitLocale.Units.Imperial;
        try {
            JSONObject forecastObj = object.getJSONObject("flags");
            String strUnits = forecastObj.getString("units");
            if ("si".equalsIgnoreCase(strUnits)) mUnits = UnitLocale.Units.Metric;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mUnits;
    }

    /**
     * Matching ignores case and groups the codes into sun, cloud, rain and snow drawables; any
     * unmatched code, including "", keeps the sun default.
     */
    public int getIconResourceId() {

        int resourceId = R.drawable.icn_sun_purple_fill;

        final String forecastIcon = getIcon();
        if ("clear".equalsIgnoreCase(forecastIcon) || "clear-day".equalsIgnoreCase(forecastIcon) || "clear-night".equalsIgnoreCase(forecastIcon)) {
            resourceId = R.drawable.icn_sun_purple_fill;
        } else if ("partlycloudy".equalsIgnoreCase(forecastIcon) || "partly-cloudy-day".equalsIgnoreCase(forecastIcon) || "partly-cloudy-night".equalsIgnoreCase
                (forecastIcon)
                || "mostlycloudy".equalsIgnoreCase(forecastIcon) || "fog".equalsIgnoreCase(forecastIcon) || "cloudy".equalsIgnoreCase(forecastIcon)) {
            resourceId = R.drawable.icn_cloudy_purple_fill;
        } else if ("rain".equalsIgnoreCase(forecastIcon) || "tstorms".equalsIgnoreCase(forecastIcon) || "chancerain".equalsIgnoreCase(forecastIcon)) {
            resourceId = R.drawable.icn_rain_purple_fill;
        } else if ("sleet".equalsIgnoreCase(forecastIcon) || "chancesleet".equalsIgnoreCase(forecastIcon) || "snow".equalsIgnoreCase(forecastIcon)
                || "chancesnow".equalsIgnoreCase(forecastIcon) || "flurries".equalsIgnoreCase(forecastIcon) || "chanceflurries".equalsIgnoreCase(forecastIcon)) {
            resourceId = R.drawable.icn_snow_purple_fill;
        }
        return resourceId;
    }

    /**
     * Matching here is exact and case-sensitive, so "RAIN" or an unknown code gives "Clear".
     */
    public String getText() {
        return "clear-day".equals(getIcon()) ? "Clear" : "clear-night".equals(getIcon()) ? "Clear" : "cloudy".equals(getIcon()) ? "Cloudy" : "fog".equals
                (getIcon()) ? "Fog" : "partly-cloudy-day".equals(getIcon()) ? "Partly Cloudy" : "partly-cloudy-night".equals(getIcon()) ? "Partly Cloudy" :
                "rain".equals(getIcon()) ? "Rain" : "sleet".equals(getIcon()) ? "Sleet" : "thunderstorm".equals(getIcon()) ? "T-storms" : "wind".equals(getIcon()) ?
                        "Wind" : "snow".equals(getIcon()) ? "Snow" : "Clear";
    }


    /**
     * Returns "" for a null forecast; otherwise it gives maximum then minimum, so 21.6 and -0.4
     * become "22°/0°".
     */
    public static String getTemperatureText(ForecastModel forecast) {
        String tt = "";
        if (forecast != null)
            tt = ForecastModel.getTemperatureStr(forecast.getTemperatureMax()) + "°/" + ForecastModel.getTemperatureStr(forecast.getTemperatureMin()) + "°";
        return tt;
    }

}
