/*
 * Helpers for outfits: check that an outfit has closet items and a real cover image, fetch the ids
 * of outfits the user liked, store those ids on the application, and order outfits for display.
 * loadLikedOutfits only sends the request. The response reaches jsonLikedOutfits through the
 * NetworkHelper callback path, and the timestamp stored there stops later loads.
 */
package net.valvarex.android.stylitics.activity;

import java.net.MalformedURLException;
import java.util.Comparator;
import java.util.HashSet;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelperOutfitAddEdit {
	
	public static boolean hasRequiredData(OutfitModel item) {
		// A null or empty closet item list counts as missing required data.
		return (item.getClosetItems() != null && item.getClosetItems().size() != 0);
	}
	
	public static boolean isMissingCover(String url) {
		// Any URL containing "missing" is treated as a placeholder cover, as are null and empty
		// URLs.
		return (url == null || "".equals(url) 
				|| url.contains("missing"));
	}
	
	public static void loadLikedOutfits(NetworkHelper network, StyliticsApplication app) {
		// A zero timestamp means the liked ids are not loaded yet. It only changes after
		// jsonLikedOutfits parses successfully, so a call made while a request is still pending
		// sends another.
		if (app.getLikedOutfitsUpdated() == 0) {
			// Load ONCE!!! in this session
			HttpRequest req = new HttpRequest(StyliticsCommon.Services.LIKED_OUTFITS.url).setParameter("auth_token", app.getLoginData().getToken());
			try {
				// The response arrives asynchronously and is tagged with the LIKED_OUTFITS id for
				// dispatch.
				network.loadURLString(req, StyliticsCommon.Services.LIKED_OUTFITS.id);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
			
	}
	
	public static void jsonLikedOutfits(NetworkHelper.NetworkHelperCallbacks networkCallbacs, StyliticsApplication app, JSONObject json) {
		try {
			JSONArray arrIds = json.getJSONArray("data");
			// Ids are parsed into a local set first, so a JSONException partway through the array
			// leaves the application's ids and timestamp unchanged; duplicate ids collapse into
			// one.
			HashSet<Long> list = new HashSet<Long>();
			for(int i = 0; i < arrIds.length(); i++) list.add(arrIds.getLong(i));
			
			app.getLikedOutfitIds().clear();
			app.getLikedOutfitIds().addAll(list);
			app.setLikedOutfitsUpdated(System.currentTimeMillis());
			
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse failure is reported to the callbacks as a connection failure for
			// LIKED_OUTFITS.
			networkCallbacs.onConnectionFailed(null, StyliticsCommon.Services.LIKED_OUTFITS.id, null);
		}
	}	
	
    /**
     * Favourites always come before non-favourites. With R.id.sort_favorite that is the only key;
     * otherwise outfits with the same favourite state are ordered newest first, by last-worn date
     * when secondarySort is R.id.sort_worn, else by creation date.
     */
    public static class OutfitComparator implements Comparator<OutfitModel>{
    	
    	private int sortBy; 
    	private int secondarySort; 
    	
    	public OutfitComparator(int sortBy, int sortSecondary) {
    		this.sortBy = sortBy;
    		this.secondarySort = sortSecondary;
    	}
		
		@Override
		public int compare(OutfitModel lhs, OutfitModel rhs) {
			int ret = -1;
			if (sortBy == R.id.sort_favorite) {
				
				if((lhs.isFavourite() && rhs.isFavourite()) || (!lhs.isFavourite() && !rhs.isFavourite())) {
					ret = 0;
				} else if(lhs.isFavourite() && !rhs.isFavourite()) {
					ret = -1;
				} else if(!lhs.isFavourite() && rhs.isFavourite()) {
					ret = 1;
				}
				
			} else {
				if((lhs.isFavourite() && rhs.isFavourite()) || (!lhs.isFavourite() && !rhs.isFavourite())) {
					if (secondarySort == R.id.sort_worn) {
						// Negating compareTo gives descending order, so the later date sorts
						// first; both dates must be non-null here.
						ret = -lhs.getLastWornDate().compareTo(rhs.getLastWornDate());
					} else {
						ret = -lhs.getCreatedAt().compareTo(rhs.getCreatedAt());
					}
				} else if(lhs.isFavourite() && !rhs.isFavourite()) {
					ret = -1;
				} else if(!lhs.isFavourite() && rhs.isFavourite()) {
					ret = 1;
				}
			}
			return ret;
		}
    }
}
