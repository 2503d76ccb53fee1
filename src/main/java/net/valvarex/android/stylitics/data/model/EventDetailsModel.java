/*
 * Holds one dated event tied to an outfit: its date, occasion, location, weather (high and low
 * temperature, icon key, conditions), people and worn item ids. Instances are built from a local
 * database row by fromCursor or from a server JSON object by fromJson. They pass between
 * components as a Parcelable that carries only some of the fields. The static helpers
 * getTemperatureText and getIconResourceId turn the stored weather into display text and a
 * drawable id. When the event's own weather is empty, both can fall back to the application's
 * forecasts, looked up by the event date.
 */
package net.valvarex.android.stylitics.data.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.util.UnitLocale;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailsModel implements Parcelable {
    private long id = 0;
    private long outfitId = 0;
    private String outfitName = "";
    private String outfitCollageImage = "";
    private String outfitCoverImage = "";
    /**
     * Event day. fromCursor and fromJson parse it as a date without time, and the forecast
     * fallbacks look up the forecast by this value.
     */
    private Date date;
    private String occasion = "";
    private String location = "";

    /**
     * Temperatures are stored in Fahrenheit: getTemperatureText shows them as they are for
     * imperial units and converts them otherwise. A pair of 0 and 0 is read as no weather data.
     */
    private int hiTemp = 0;
    private int lowTemp = 0;
    /**
     * Weather condition key such as "clear-day" or "rain", matched case-insensitively by
     * getIconResourceId.
     */
    private String icon = "";
    private String weatherConditions = "";
    /**
     * people and itemIds start as empty lists. fromJson and createFromParcel add into these same
     * instances, while the setters replace them.
     */
    private ArrayList<String> people = new ArrayList<String>();
    /**
     * Only set from the cursor's sync_date column, parsed as a date-time.
     */
    private Date syncDate;
    private ArrayList<Long> itemIds = new ArrayList<Long>();
    /**
     * Not read from the cursor or JSON; only set through the setter or the parcel.
     */
    private boolean outfitFavorite = false;

    public EventDetailsModel() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getOutfitId() {
        return outfitId;
    }

    public void setOutfitId(long outfitId) {
        this.outfitId = outfitId;
    }

    public String getOutfitName() {
        return outfitName;
    }

    public void setOutfitName(String outfitName) {
        this.outfitName = outfitName;
    }

    public String getOutfitCollageImage() {
        return outfitCollageImage;
    }

    public void setOutfitCollageImage(String outfitCollageImage) {
        this.outfitCollageImage = outfitCollageImage;
    }

    public String getOutfitCoverImage() {
        return outfitCoverImage;
    }

    public void setOutfitCoverImage(String outfitCoverImage) {
        this.outfitCoverImage = outfitCoverImage;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getOccasion() {
        return occasion;
    }

    public void setOccasion(String occasion) {
        this.occasion = occasion;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getHiTemp() {
        return hiTemp;
    }

    public void setHiTemp(int hiTemp) {
        this.hiTemp = hiTemp;
    }

    public int getLowTemp() {
        return lowTemp;
    }

    public void setLowTemp(int lowTemp) {
        this.lowTemp = lowTemp;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getWeatherConditions() {
        return weatherConditions;
    }

    public void setWeatherConditions(String weatherConditions) {
        this.weatherConditions = weatherConditions;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    public ArrayList<String> getPeople() {
        return people;
    }

    public void setPeople(ArrayList<String> people) {
        this.people = people;
    }

    public ArrayList<Long> getItemIds() {
        return itemIds;
    }

    public void setItemIds(ArrayList<Long> itemIds) {
        this.itemIds = itemIds;
    }

    public boolean isOutfitFavorite() {
        return outfitFavorite;
    }

    public void setOutfitFavorite(boolean outfitFavorite) {
        this.outfitFavorite = outfitFavorite;
    }

    /**
     * Reads the row at the cursor's current position. Every column is optional, and a missing one
     * leaves 0 or an empty string. event_datetime is parsed as a date and sync_date as a date-time
     * by the two Utils helpers.
     */
    public static EventDetailsModel fromCursor(Cursor cursor) {
        EventDetailsModel item = new EventDetailsModel();
        item.setId(cursor.getColumnIndex("_id") >= 0 ? cursor.getLong(cursor.getColumnIndex("_id")) : 0);
        item.setOutfitId(cursor.getColumnIndex("outfit_id") >= 0 ? cursor.getLong(cursor.getColumnIndex("outfit_id")) : 0);
        item.setOutfitName(cursor.getColumnIndex("outfit_name") >= 0 ? cursor.getString(cursor.getColumnIndex("outfit_name")) : "");
        item.setOutfitCollageImage(cursor.getColumnIndex("outfit_collage_image") >= 0 ? cursor.getString(cursor.getColumnIndex("outfit_collage_image")) : "");
        item.setOutfitCoverImage(cursor.getColumnIndex("outfit_cover_image") >= 0 ? cursor.getString(cursor.getColumnIndex("outfit_cover_image")) : "");
        item.setDate(Utils.dateFromSqlDate(cursor.getColumnIndex("event_datetime") >= 0 ? cursor.getString(cursor.getColumnIndex("event_datetime")) : ""));
        item.setOccasion(cursor.getColumnIndex("occasion") >= 0 ? cursor.getString(cursor.getColumnIndex("occasion")) : "");
        item.setLocation(cursor.getColumnIndex("location") >= 0 ? cursor.getString(cursor.getColumnIndex("location")) : "");
        item.setHiTemp(cursor.getColumnIndex("hi_temp") >= 0 ? cursor.getInt(cursor.getColumnIndex("hi_temp")) : 0);
        item.setLowTemp(cursor.getColumnIndex("low_temp") >= 0 ? cursor.getInt(cursor.getColumnIndex("low_temp")) : 0);
        item.setIcon(cursor.getColumnIndex("icon") >= 0 ? cursor.getString(cursor.getColumnIndex("icon")) : "");
        item.setWeatherConditions(cursor.getColumnIndex("weather_conditions") >= 0 ? cursor.getString(cursor.getColumnIndex("weather_conditions")) : "");
        item.setSyncDate(Utils.dateFromSqlDateTime(cursor.getColumnIndex("sync_date") >= 0 ? cursor.getString(cursor.getColumnIndex("sync_date")) : ""));

        // item_ids is stored as one comma-separated string. The split trims spaces around each
        // comma, so "12, 7 ,3" becomes 12, 7 and 3.
        if (cursor.getColumnIndex("item_ids") >= 0) {
            ArrayList<String> tmpStrList;
            ArrayList<Long> items = new ArrayList<Long>();
            String listStr = Helper.getString(cursor, "item_ids");

            tmpStrList = new ArrayList<String>(Arrays.asList(listStr.split("\\s*,\\s*")));
            // An empty string leaves itemIds as the initial empty list. A token that is not a
            // number ends the loop, and the ids parsed before it are still stored.
            if (!"".equals(listStr) && null!=listStr) {
                try {
                    for(String s: tmpStrList) {
                        items.add(Long.valueOf(s));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                item.setItemIds(items);
            }
        }

        return item;
    }

    /**
     * Builds an event from a server JSON object. A missing or JSON-null key keeps its default,
     * except date, which falls back to the current time. The high temperature comes from
     * high_temp, and the image URLs from the *_url keys. A JSONException stops parsing and returns
     * the fields filled so far.
     */
    public static EventDetailsModel fromJson(JSONObject data) {
        EventDetailsModel item = new EventDetailsModel();
        try {
            item.setId(!data.isNull("id") ? data.getLong("id") : 0);
            item.setOutfitId(!data.isNull("outfit_id") ? data.getLong("outfit_id") : 0);
            item.setOutfitName(!data.isNull("outfit_name") ? data.getString("outfit_name") : "");
            item.setOutfitCollageImage(!data.isNull("outfit_collage_image_url") ? data.getString("outfit_collage_image_url") : "");
            item.setOutfitCoverImage(!data.isNull("outfit_cover_image_url") ? data.getString("outfit_cover_image_url") : "");
            item.setDate(!data.isNull("date") ? Utils.dateFromSqlDate(data.getString("date")) : new Date());
            item.setOccasion(!data.isNull("occasion") ? data.getString("occasion") : "");
            item.setLocation(!data.isNull("location") ? data.getString("location") : "");
            item.setHiTemp(!data.isNull("high_temp") ? data.getInt("high_temp") : 0);
            item.setLowTemp(!data.isNull("low_temp") ? data.getInt("low_temp") : 0);
            item.setIcon(!data.isNull("icon") ? data.getString("icon") : "");
            item.setWeatherConditions(!data.isNull("weather_conditions") ? data.getString("weather_conditions") : "");

            // Ids and people are appended to the lists created with the instance, so an absent or
            // empty array leaves them empty.
            if (!data.isNull("item_ids")) {
                JSONArray jaItemIds = data.getJSONArray("item_ids");
                if (jaItemIds != null && jaItemIds.length() > 0) {
                    for (int i = 0; i < jaItemIds.length(); i++) {
                        item.getItemIds().add(jaItemIds.getLong(i));
                    }
                }
            }
            //People
            if (!data.isNull("people")) {
                JSONArray jaPeople = data.getJSONArray("people");
                if (jaPeople != null && jaPeople.length() > 0) {
                    for (int i = 0; i < jaPeople.length(); i++) {
                        item.getPeople().add(jaPeople.getString(i));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Returns "hi°/lo°" from the event's own temperatures when app is non-null and either value is
     * non-zero. For imperial units, hi 68 and lo 50 give "68°/50°"; otherwise both values go
     * through UnitLocale.farenheitToCelsius and are cast to int. When both are 0, or app is null,
     * and checkInForecastsIfMissing is set, it uses the forecast stored for the event date,
     * formatted by ForecastModel. If neither applies, the result is empty.
     */
    public static String getTemperatureText(EventDetailsModel eventDetails, StyliticsApplication app, boolean checkInForecastsIfMissing) {
        String result = "";
        if (app != null && (eventDetails.getHiTemp() != 0 || eventDetails.getLowTemp() != 0)) {
            UnitLocale.Units units = app.getUnits();
            int hi = (int) (units == UnitLocale.Units.Imperial ? eventDetails.getHiTemp() : UnitLocale.farenheitToCelsius(eventDetails.getHiTemp()));
            int lo = (int) (units == UnitLocale.Units.Imperial ? eventDetails.getLowTemp() : UnitLocale.farenheitToCelsius(eventDetails.getLowTemp()));
            result = hi + "°/" + lo +"°";
        }
        else if (checkInForecastsIfMissing) {
            if (app != null && app.getForecasts() != null) {
                final Date date = eventDetails.getDate();
                // Forecasts are found by ForecastModel.dateToHashKeyString of the event date, so
                // the stored forecasts must be keyed the same way.
                final ForecastModel fm = app.getForecasts().get(ForecastModel.dateToHashKeyString(date));
                if (fm != null) {
                    result = ForecastModel.getTemperatureText(fm);
                }
            }
        }
        return result;
    }

    /**
     * Maps a weather key to one of four small drawables: sun, cloud, rain or snow. It uses the
     * event's own key, or the forecast's key for the same date when the event's is empty and the
     * flag is set. Comparison ignores case, so "Partly-Cloudy-Night" gives the cloud drawable. An
     * unknown, empty or null key returns 0, meaning no icon matched.
     */
    public static int getIconResourceId(EventDetailsModel eventDetails, StyliticsApplication app, boolean checkInForecastsIfMissing) {
        int result = 0;
        String icon = eventDetails.getIcon();
        // The forecast fallback runs only when the event has no icon of its own.
        if (TextUtils.isEmpty(icon) && checkInForecastsIfMissing) {
            if (app != null && app.getForecasts() != null) {
                final Date date = eventDetails.getDate();
                final ForecastModel fm = app.getForecasts().get(ForecastModel.dateToHashKeyString(date));
                if (fm != null) {
                    icon = fm.getIcon();
                }
            }
        }
        if ("clear".equalsIgnoreCase(icon)
                || "clear-day".equalsIgnoreCase(icon)
                || "clear-night".equalsIgnoreCase(icon)) result = R.drawable.icn_sun_purple_small;
        else if ("partlycloudy".equalsIgnoreCase(icon)
                || "partly-cloudy-day".equalsIgnoreCase(icon)
                || "partly-cloudy-night".equalsIgnoreCase(icon)) result = R.drawable.icn_cloudy_purple_small;
        else if ("mostlycloudy".equalsIgnoreCase(icon)) result = R.drawable.icn_cloudy_purple_small;
        else if ("fog".equalsIgnoreCase(icon)) result = R.drawable.icn_cloudy_purple_small;
        else if ("cloudy".equalsIgnoreCase(icon)) result = R.drawable.icn_cloudy_purple_small;
        else if ("rain".equalsIgnoreCase(icon)
                || "tstorms".equalsIgnoreCase(icon)) result = R.drawable.icn_rain_purple_small;
        else if ("chancerain".equalsIgnoreCase(icon)) result = R.drawable.icn_rain_purple_small;
        else if ("sleet".equalsIgnoreCase(icon)
                || "chancesleet".equalsIgnoreCase(icon)
                || "snow".equalsIgnoreCase(icon)
                || "chancesnow".equalsIgnoreCase(icon)
                || "flurries".equalsIgnoreCase(icon)
                || "chanceflurries".equalsIgnoreCase(icon)) result = R.drawable.icn_snow_purple_small;
        return result;
    }

    /**
     * Reads in the order writeToParcel writes. The id, images, temperatures, icon, conditions and
     * sync date are not in the parcel, so they come back as their defaults.
     */
    public static final Creator<EventDetailsModel> CREATOR = new Creator<EventDetailsModel>() {
        @Override
        public EventDetailsModel createFromParcel(Parcel source) {
            EventDetailsModel item = new EventDetailsModel();
            item.setOccasion(source.readString());
            item.setLocation(source.readString());
            item.setDate((Date) source.readSerializable());
            // readList appends into the lists the new instance already holds, using the String and
            // Long class loaders for the elements.
            source.readList(item.getPeople(), String.class.getClassLoader());
            source.readList(item.getItemIds(), Long.class.getClassLoader());
            item.setOutfitName(source.readString());
            item.setOutfitFavorite(source.readInt() == 1);
            item.setOutfitId(source.readLong());
            return item;
        }

        @Override
        public EventDetailsModel[] newArray(int size) {
            return new EventDetailsModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getOccasion());
        dest.writeString(getLocation());
        // The date travels as a Serializable, so a null date comes back as null.
        dest.writeSerializable(getDate());
        dest.writeList(getPeople());
        dest.writeList(getItemIds());
        dest.writeString(getOutfitName());
        // The favorite flag is written as 1 or 0 and read back with == 1.
        dest.writeInt(isOutfitFavorite() ? 1 : 0);
        dest.writeLong(getOutfitId());
    }
}
