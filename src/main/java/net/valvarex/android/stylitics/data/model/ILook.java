/*
 * Contract for a look with an id, a type string, keywords and four tag lists (temperature,
 * occasion, weather, custom). The two constants are the type names defined alongside getLookType.
 */
package net.valvarex.android.stylitics.data.model;

import java.util.ArrayList;

public interface ILook {

    String TYPE_OUTFIT = "Outfit";
    String TYPE_STREETSTYLE = "Streetstyle";

    long getId();

    void setId(long id);

    String getLookType();

    String getKeywords();

    void setKeywords(String keywords);

    ArrayList<String> getTemperatureTags();

    void setTemperatureTags(ArrayList<String> temperatureTags);

    ArrayList<String> getOccasionTags();

    void setOccasionTags(ArrayList<String> occasionTags);

    ArrayList<String> getWeatherTags();

    void setWeatherTags(ArrayList<String> weatherTags);

    ArrayList<String> getCustomTags();

    void setCustomTags(ArrayList<String> customTags);
}
