package net.valvarex.android.stylitics.activity;

import android.os.Bundle;

import java.util.Date;

import net.valvarex.android.stylitics.data.model.ForecastModel;

/*
 * Main activity that shows user's look book, containing all 
 * user's looks.
 */

public class LookBookActivity extends BaseLookBookActivity {
	/*
	 * Property determines if weather is already
	 * applied to the filter options.
	 */
	private boolean mFilteredByWeather = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        /*
         * Automatically pick weather in filterBar
         */
        if (mApplication.getForecasts().size() > 0) {
        	// get the forecast of today
        	ForecastModel forecastToday = mApplication.getForecasts().get(ForecastModel.dateToHashKeyString(new Date()));
        	// Weather is applied only while the filter still holds its default selection, so a
        	// user's own choice is never replaced; the flag stops a second application.
        	if (mFilterBar != null && 
        			mFilterBar.hasDefaultSelection() &&
        			!mFilteredByWeather) {
        		mFilterBar.setSelectionByForecast(forecastToday, mApplication.getUnits());
        		mFilteredByWeather = true;
        	}
        }
    }
	
	@Override
	public long getUserId_2() {
		return 0;
	}
}
