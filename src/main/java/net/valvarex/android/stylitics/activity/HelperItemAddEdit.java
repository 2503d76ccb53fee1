/*
 * Static helpers for the closet item add/edit screens and the shelf views. The add/edit path is in
 * two steps: processOnClick opens ChooseNomenclatureActivity with a request code, and the hosting
 * activity passes the returned Intent to processOnActivityResult with that same code, which writes
 * the chosen values into the ClosetItemModel. groupData filters items with matchSearch and buckets
 * them by one attribute into an insertion-ordered map. hashMapToShelveList turns that map into
 * ShelveModel lists, which are then sorted by ShelveComparator. The liked and wishlist helpers
 * fetch remote lists through NetworkHelper and cache the parsed results on StyliticsApplication.
 */
package net.valvarex.android.stylitics.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.data.DbDataHelper;
import net.valvarex.android.stylitics.data.model.BrandModel;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.ColorModel;
import net.valvarex.android.stylitics.data.model.FabricModel;
import net.valvarex.android.stylitics.data.model.IShelveItem;
import net.valvarex.android.stylitics.data.model.PatternModel;
import net.valvarex.android.stylitics.data.model.RelativeBoughtDateModel;
import net.valvarex.android.stylitics.data.model.RetailerModel;
import net.valvarex.android.stylitics.data.model.ShelveItemModel;
import net.valvarex.android.stylitics.data.model.ShelveModel;
import net.valvarex.android.stylitics.data.model.StyleModel;
import net.valvarex.android.stylitics.data.model.WishlistItemModel;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelperItemAddEdit {
	/**
	 * Request codes shared by processOnClick and processOnActivityResult. Each value must match in
	 * both methods, or a returned selection is applied to the wrong attribute or dropped by the
	 * default case.
	 */
	private static final int RC_STYLE = 1;
	private static final int RC_COLOR = 2;
	private static final int RC_BRAND = 3;
	private static final int RC_FABRIC = 4;
	private static final int RC_PATTERN = 5;
	private static final int RC_RETAILER = 6;
	private static final int RC_BOUGHT_DATE = 7;
	
	/**
	 * Chooses the picker by the clicked view's id. A null item or an unknown id starts nothing.
	 * Each Intent carries a flag extra set to 1 that names the list to show. Style, colors,
	 * fabrics and patterns also pass the currently selected ids under "nomenclature_ids", so the
	 * picker can mark them.
	 */
	public static void processOnClick(View v, ClosetItemModel item, Activity activity, Object extraData) {
		if (item == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.item_type:
			Intent intentStyle = new Intent().setClass(v.getContext(), ChooseNomenclatureActivity.class);
			intentStyle.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
			          | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intentStyle.putExtra("nomenclature_style", 1);
			ArrayList<Integer> stylesIds = new ArrayList<Integer>(); 
			// A style id of 0 or less means no style yet, so an empty list is sent instead of a
			// bogus id.
			if (item.getStyleId() > 0) {
				stylesIds.add(item.getStyleId());
			}
			intentStyle.putExtra("nomenclature_ids", stylesIds);
			activity.startActivityForResult(intentStyle, RC_STYLE);
			break;
		case R.id.brand:
			Intent intentBrand = new Intent().setClass(v.getContext(), ChooseNomenclatureActivity.class);
			intentBrand.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
			          | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intentBrand.putExtra("nomenclature_brand", 1);
			activity.startActivityForResult(intentBrand, RC_BRAND);
			break;
		case R.id.colors:
			Intent intentColor = new Intent().setClass(v.getContext(), ChooseNomenclatureActivity.class);
			intentColor.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
			          | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intentColor.putExtra("nomenclature_color", 1);
			// Only a Bitmap is forwarded as "extra_data". Any other extraData type is ignored for
			// colors, and extraData is ignored for every other picker.
			if (extraData != null && extraData instanceof Bitmap) {
				intentColor.putExtra("extra_data", (Bitmap)extraData);
			}
			ArrayList<Integer> colorsIds = new ArrayList<Integer>();
			for (ColorModel col : item.getColors()) {
				colorsIds.add(col.getId());
			}
			intentColor.putExtra("nomenclature_ids", colorsIds);
			activity.startActivityForResult(intentColor, RC_COLOR);
			break;
		case R.id.retailer:
			Intent intentRetailer = new Intent().setClass(v.getContext(), ChooseNomenclatureActivity.class);
			intentRetailer.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
			          | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intentRetailer.putExtra("nomenclature_retailer", 1);
			activity.startActivityForResult(intentRetailer, RC_RETAILER);
			break;
		case R.id.date_bought:
			Intent intentBoughDate = new Intent().setClass(v.getContext(), ChooseNomenclatureActivity.class);
			intentBoughDate.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
			          | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intentBoughDate.putExtra("nomenclature_date_bought", 1);
			activity.startActivityForResult(intentBoughDate, RC_BOUGHT_DATE);
			break;
		case R.id.fabrics:
			Intent intentFabric = new Intent().setClass(v.getContext(), ChooseNomenclatureActivity.class);
			intentFabric.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
			          | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intentFabric.putExtra("nomenclature_fabric", 1);
			ArrayList<Integer> fabricsIds = new ArrayList<Integer>();
			for (FabricModel fab : item.getFabrics()) {
				fabricsIds.add(fab.getId());
			}
			intentFabric.putExtra("nomenclature_ids", fabricsIds);
			activity.startActivityForResult(intentFabric, RC_FABRIC);
			break;
		case R.id.patterns:
			Intent intentPattern = new Intent().setClass(v.getContext(), ChooseNomenclatureActivity.class);
			intentPattern.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
			          | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intentPattern.putExtra("nomenclature_pattern", 1);
			ArrayList<Integer> patternsIds = new ArrayList<Integer>();
			for (PatternModel pat : item.getPatterns()) {
				patternsIds.add(pat.getId());
			}
			intentPattern.putExtra("nomenclature_ids", patternsIds);
			activity.startActivityForResult(intentPattern, RC_PATTERN);
			break;
		}
	}
	
	/**
	 * Reads "nomenclature_ids" and "nomenclature_name" from the result and applies them by request
	 * code. When neither extra is present, the ids stay empty and the name stays "", so the cases
	 * that check for an empty selection fall through to their else branches. Style, color and
	 * bought date leave the item unchanged on an empty selection. Fabrics and patterns are cleared
	 * to empty lists instead.
	 */
	public static void processOnActivityResult(int requestCode, Intent data, ClosetItemModel item, DbDataHelper dbHelper) {
		ArrayList<Integer> extrasIds = new ArrayList<>();
		String extrasName = ""; 
		if (item != null) {
			if (data.hasExtra("nomenclature_ids")) {
				extrasIds = (ArrayList<Integer>)data.getExtras().getSerializable("nomenclature_ids");
			}
			if (data.hasExtra("nomenclature_name")) {
				extrasName = data.getExtras().getString("nomenclature_name");
			}
			switch (requestCode) {
			case RC_STYLE:
				if (extrasIds.size() > 0) {
					// Builds an IN clause from the returned ids. For example, [4, 7] becomes "_id
					// IN (4,7)". Only the first style row is used, and its type name becomes the
					// item's placement, which the default grouping in groupData keys on.
					ArrayList<StyleModel> listStyles = dbHelper.selectStyles("_id IN (" + Utils.join(extrasIds, ",") + ")", null);
					item.setStyle(listStyles.get(0));
					item.setStyleName(listStyles.get(0).getName());
					item.setStyleId(listStyles.get(0).getId());
					item.setPlacement(listStyles.get(0).getTypeName());
				}
				break;
			case RC_COLOR:
				if (extrasIds.size() > 0) {
					ArrayList<ColorModel> listColors = dbHelper.selectColors("_id IN (" + Utils.join(extrasIds, ",") + ")", null);
					item.setColors(listColors);
				}
				break;
			case RC_BRAND:
				if (extrasIds.size() > 0) {
					ArrayList<BrandModel> listBrands = dbHelper.selectBrands("_id IN (" + Utils.join(extrasIds, ",") + ")", null);
					if (listBrands.size() > 0) {
						item.setBrandId(listBrands.get(0).getId());
						item.setBrandName(listBrands.get(0).getName());
						// The chosen brand's linked retailer fills the item's retailer name only
						// when it is null or empty, so a retailer the user already set is kept.
						int retailerId  = listBrands.get(0).getRetailerId();
						ArrayList<RetailerModel> listRetailers = dbHelper.selectRetailers("_id IN (" + retailerId + ")", null);
						if (listRetailers.size() > 0) {
							//TODO: Do we need to override old retailer name with related retailer
							if (item.getRetailerName() == null || "".equals(item.getRetailerName())) {
								item.setRetailerName(listRetailers.get(0).getName());
							}
						}
					}
				} 
				else {
					//We add new brand
					if (!"".equals(extrasName)) { 
						// A name with no id means a brand typed by the user. It is stored locally
						// with an id one below the current minimum, for example a minimum of -3
						// gives -4. The item itself keeps brand id 0 and refers to the brand by
						// name only.
						int autoId = dbHelper.selectMinId("brand") -1;
						BrandModel tmpBrand = new BrandModel();
						tmpBrand.setId(autoId);
						tmpBrand.setName(extrasName);
						dbHelper.saveBrand(tmpBrand);
						item.setBrandId(0);
						item.setBrandName(extrasName);
					}
				}
				break;
			case RC_FABRIC:
				if (extrasIds.size() > 0) {
					ArrayList<FabricModel> listFabrics = dbHelper.selectFabrics("_id IN (" + Utils.join(extrasIds, ",") + ")", null);
					item.setFabrics(listFabrics);
				}
				else {
					item.setFabrics(new ArrayList<FabricModel>());
				}
				break;
			case RC_PATTERN:
				if (extrasIds.size() > 0) {
					ArrayList<PatternModel> listPatterns = dbHelper.selectPatterns("_id IN (" + Utils.join(extrasIds, ",") + ")", null);
					item.setPatterns(listPatterns);
				}
				else {
					item.setPatterns(new ArrayList<PatternModel>());
				}
				break;
			case RC_RETAILER:
				if (extrasIds.size() > 0) {
					ArrayList<RetailerModel> listRetailers = dbHelper.selectRetailers("_id IN (" + Utils.join(extrasIds, ",") + ")", null);
					item.setRetailerName(listRetailers.get(0).getName());
				}
				else {
					//We add new retailer
					if (!"".equals(extrasName)) {
						// Same one-below-minimum id scheme as a new brand. Only the retailer name
						// is stored on the item.
						int autoId = dbHelper.selectMinId("retailer") - 1;
						RetailerModel tmpRetailer = new RetailerModel();
						tmpRetailer.setId(autoId);
						tmpRetailer.setName(extrasName);
						dbHelper.saveRetailer(tmpRetailer);
						item.setRetailerName(extrasName);
					}
				}
				break;
			case RC_BOUGHT_DATE:
				if (extrasIds.size() > 0) {
					// The first id is used as an index into the RelativeBoughtDate enum's
					// declaration order, not as a database id. That relative choice is turned into
					// a concrete date in SQL format.
					RelativeBoughtDateModel.RelativeBoughtDate eRdate = RelativeBoughtDateModel.RelativeBoughtDate.values()[extrasIds.get(0)];
					item.setBoughtDate(Utils.dateToSqlDate(RelativeBoughtDateModel.toDate(eRdate)));
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * True only when brand name, retailer name and bought date are non-null and non-empty, at
	 * least one color is set, and a style is set whose name is not the empty string.
	 */
	public static boolean hasRequiredData(ClosetItemModel closetItem) {
		return 
			   closetItem.getBrandName() != null && !"".equals(closetItem.getBrandName()) 
			&& closetItem.getColors().size() != 0 
			&& closetItem.getStyle() != null && !"".equals(closetItem.getStyle().getName()) 
			&& closetItem.getRetailerName() != null && !"".equals(closetItem.getRetailerName()) 
			&& closetItem.getBoughtDate() != null && !"".equals(closetItem.getBoughtDate());
	}
	
	/**
	 * Case-insensitive substring match against the item's keywords, using the app's default locale
	 * for lowercasing. A null or empty search matches every item. An item with null keywords never
	 * matches a non-empty search.
	 */
	public static boolean matchSearch(ClosetItemModel closetItem, String search) {
		if (search == null || "".equals(search)) {
			return true;
		}
		return closetItem.getKeywords() != null ? closetItem.getKeywords().toLowerCase(StyliticsCommon.DEFAULT_LOCALE).contains(search.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) : false;
	}
	
	/**
	 * Groups the items that match searchStr into shelves named by the attribute that shelveType
	 * selects. Items with a null, empty or literal "null" key go to the localized "uncategorized"
	 * shelf. The LinkedHashMap keeps the order in which shelves are first created, and the later
	 * stable sort keeps that order among shelves of equal size.
	 */
	public static ArrayList<ShelveModel> groupData(ShelveModel.ShelveType shelveType, String searchStr, ArrayList<ClosetItemModel> closetItems, Context ctx, boolean appendPlus, ArrayList<String> predefinedShelveNames) {
		LinkedHashMap<String, ArrayList<IShelveItem>> mapShelveItems = new LinkedHashMap<String, ArrayList<IShelveItem>>();
    	String uncategorized = ctx.getString(R.string.uncategorized);
		switch (shelveType) {
			// Covers every type without its own case, Style among them, and keys on placement.
			// Predefined shelf names are added afterwards as empty shelves, and only in this case,
			// so they still appear when no item belongs to them.
			default:
				for (ClosetItemModel closetItem : closetItems) {
					if (!matchSearch(closetItem, searchStr)) {
						continue;
					}
    	    		String key = closetItem.getPlacement();
    	    		if (key == null || "".equals(key) || "null".equals(key)) {
    	    			key = uncategorized;
    	    		}
    	    		if (!mapShelveItems.containsKey(key)) {
    	    			mapShelveItems.put(key, new ArrayList<IShelveItem>());
    	    		}
    	    		mapShelveItems.get(key).add(closetItem);
    	    	}
				if (predefinedShelveNames != null && predefinedShelveNames.size() > 0) {
					for (String name : predefinedShelveNames) {
						if (!mapShelveItems.containsKey(name)) {
							mapShelveItems.put(name, new ArrayList<IShelveItem>());
						}
					}
				}
				break;
			case Brand:
				for (ClosetItemModel closetItem : closetItems) {
					if (!matchSearch(closetItem, searchStr)) {
						continue;
					}
    	    		String key = closetItem.getBrandName();
    	    		if (key == null || "".equals(key) || "null".equals(key)) {
    	    			key = uncategorized;
    	    		}
    	    		if (!mapShelveItems.containsKey(key)) {
    	    			mapShelveItems.put(key, new ArrayList<IShelveItem>());
    	    		}
    	    		mapShelveItems.get(key).add(closetItem);
    	    	}
				break;
			case Retailer:
				for (ClosetItemModel closetItem : closetItems) {
					if (!matchSearch(closetItem, searchStr)) {
						continue;
					}
    	    		String key = closetItem.getRetailerName();
    	    		if (key == null || "".equals(key) || "null".equals(key)) {
    	    			key = uncategorized;
    	    		}
    	    		if (!mapShelveItems.containsKey(key)) {
    	    			mapShelveItems.put(key, new ArrayList<IShelveItem>());
    	    		}
    	    		mapShelveItems.get(key).add(closetItem);
    	    	}
				break;
			case Favorite:
				{
					String favorite = ctx.getString(R.string.favorite);
	    			String notFavorite = ctx.getString(R.string.not_a_favorite);
					for (ClosetItemModel closetItem : closetItems) {
						if (!matchSearch(closetItem, searchStr)) {
							continue;
						}
	    	    		String key = closetItem.isFavourite() ? favorite : notFavorite;
	    	    		if (!mapShelveItems.containsKey(key)) {
	    	    			mapShelveItems.put(key, new ArrayList<IShelveItem>());
	    	    		}
	    	    		mapShelveItems.get(key).add(closetItem);
	    	    	}
				}
				break;
			case Price:
				{
	    			// Buckets are created up front, in ascending order. Price is the only type
	    			// that skips the later sort, so this insertion order is the display order.
	    			String keyUnder20 = ctx.getString(R.string.under) + " $20";
	    			String key20_50 = "$20 - $50";
	    			String key50_80 = "$50 - $80";
	    			String key80_120 = "$80 - $120";
	    			String key120_200 = "$120 - $200";
	    			String key200_400 = "$200 - $400";
	    			String keyAbove400 = ctx.getString(R.string.above) + " $400";
	    			String keyUncategorized = uncategorized;
	    			mapShelveItems.put(keyUnder20, new ArrayList<IShelveItem>());
	    			mapShelveItems.put(key20_50, new ArrayList<IShelveItem>());
	    			mapShelveItems.put(key50_80, new ArrayList<IShelveItem>());
	    			mapShelveItems.put(key80_120, new ArrayList<IShelveItem>());
	    			mapShelveItems.put(key120_200, new ArrayList<IShelveItem>());
	    			mapShelveItems.put(key200_400, new ArrayList<IShelveItem>());
	    			mapShelveItems.put(keyAbove400, new ArrayList<IShelveItem>());
	    			mapShelveItems.put(keyUncategorized, new ArrayList<IShelveItem>());
	    			for (ClosetItemModel closetItem : closetItems) {
	    				if (!matchSearch(closetItem, searchStr)) {
	    					continue;
	    				}
	    				// A null price counts as 0, and 0 goes to uncategorized. Lower bounds are
	    				// inclusive: 19.99 goes under $20, 20 goes to $20 - $50, 49.99 stays
	    				// there, and 400 goes above $400. A negative price passes price < 20 and
	    				// is not 0, so it lands under $20.
	    				double price = closetItem.getPrice() != null ? closetItem.getPrice() : 0.0d;
	    	    		String key = keyUncategorized; 
	    	    		if (price < 20) {
	    	    			if (price == 0.0d) {
	    	    				key = keyUncategorized;
	    	    			}
	    	    			else {
		    	    			key = keyUnder20;
	    	    			}
		    	    	}
	    	    		else if (price >= 20 && price < 50) {
		    	    		key = key20_50;
		    	    	}
	    	    		else if (price >= 50 && price < 80) {
		    	    		key = key50_80;
		    	    	}
	    	    		else if (price >= 80 && price < 120) {
		    	    		key = key80_120;
		    	    	}
	    	    		else if (price >= 120 && price < 200) {
		    	    		key = key120_200;
		    	    	}
	    	    		else if (price >= 200 && price < 400) {
		    	    		key = key200_400;
		    	    	}
	    	    		else if (price >= 400) {
	    	    			key = keyAbove400;
	    	    		}
	    	    		mapShelveItems.get(key).add(closetItem);
	    	    	}
	    			//Clean empty shelves
	    			Iterator<Map.Entry<String, ArrayList<IShelveItem>>> mapShelveItemsIterator = mapShelveItems.entrySet().iterator();
	    			while (mapShelveItemsIterator.hasNext()) {
	    			    Map.Entry<String, ArrayList<IShelveItem>> pairs = mapShelveItemsIterator.next();
	    			    if (pairs.getValue().size() == 0) {
	    			    	mapShelveItemsIterator.remove();
	    			    }
		    		}
				}
				break;
			case Pattern:
				for (ClosetItemModel closetItem : closetItems) {
					if (!matchSearch(closetItem, searchStr)) {
						continue;
					}
    	    		String key = closetItem.getPatternName();
    	    		if (key == null || "".equals(key) || "null".equals(key)) {
    	    			key = uncategorized;
    	    		}
    	    		if (!mapShelveItems.containsKey(key)) {
    	    			mapShelveItems.put(key, new ArrayList<IShelveItem>());
    	    		}
    	    		mapShelveItems.get(key).add(closetItem);
    	    	}
				break;
			case Color:
				for (ClosetItemModel closetItem : closetItems) {
					if (!matchSearch(closetItem, searchStr)) {
						continue;
					}
    	    		String key = closetItem.getBaseColorName(); 
    	    		if (key == null || "".equals(key) || "null".equals(key)) {
    	    			key = uncategorized;
    	    		}
    	    		if (!mapShelveItems.containsKey(key)) {
    	    			mapShelveItems.put(key, new ArrayList<IShelveItem>());
    	    		}
    	    		mapShelveItems.get(key).add(closetItem);
    	    	}
				break;
			case Recency:
				{
	    			// These labels are fixed English strings rather than resources. Like the price
	    			// buckets, empty ones are removed after filling.
	    			String keyThisWeek = "This Week";
	    			String keyPast3Months = "Past 3 Months";
	    			String keyPastYear = "Past Year";
	    			String keyMoreThanYear = "More Than a Year";
	    			String keyNotWorn = "Not Worn";
	    			mapShelveItems.put(keyThisWeek, new ArrayList<IShelveItem>());
	    			mapShelveItems.put(keyPast3Months, new ArrayList<IShelveItem>());
	    			mapShelveItems.put(keyPastYear, new ArrayList<IShelveItem>());
	    			mapShelveItems.put(keyMoreThanYear, new ArrayList<IShelveItem>());
	    			mapShelveItems.put(keyNotWorn, new ArrayList<IShelveItem>());
	    			Date today = new Date();
	    			for (ClosetItemModel closetItem : closetItems) {
	    				if (!matchSearch(closetItem, searchStr)) {
	    					continue;
	    				}
	    				// An empty or missing last-worn date means the item goes to "Not Worn".
	    				Date lastWorn = !TextUtils.isEmpty(closetItem.getLastWornDate()) ? Utils.dateFromSqlDate(closetItem.getLastWornDate()) : null;
	    	    		String key = ""; 
	    	    		if (lastWorn == null) {
	    	    			key = keyNotWorn;
	    	    		}
	    	    		else {
		    	    		// Cutoffs are checked from newest to oldest: 7, 90 and 360 days before
		    	    		// now. A date on or after a cutoff (compareTo <= 0) falls in that
		    	    		// bucket. For example, worn 30 days ago fails the 7-day check and
		    	    		// passes the 90-day one, giving "Past 3 Months". Anything older than
		    	    		// 360 days is "More Than a Year".
		    	    		Date dDate = Utils.addDays(today, -7);
		    	    		if (dDate.compareTo(lastWorn) <= 0) {
		    	    			key = keyThisWeek;
		    	    		}
		    	    		else {
			    	    		dDate = Utils.addDays(today, -90); //Past 3 months
			    	    		if (dDate.compareTo(lastWorn) <= 0) {
			    	    			key = keyPast3Months;
			    	    		}
			    	    		else {
				    	    		dDate = Utils.addDays(today, -360); //Past year
				    	    		if (dDate.compareTo(lastWorn) <= 0) {
				    	    			key = keyPastYear;
				    	    		}
				    	    		else {
				    	    			key = keyMoreThanYear;
				    	    		}
			    	    		}
		    	    		}
	    	    		}
	    	    		mapShelveItems.get(key).add(closetItem);
	    	    	}
	    			//Clean empty shelves
	    			Iterator<Map.Entry<String, ArrayList<IShelveItem>>> mapShelveItemsIterator = mapShelveItems.entrySet().iterator();
	    			while (mapShelveItemsIterator.hasNext()) {
	    			    Map.Entry<String, ArrayList<IShelveItem>> pairs = mapShelveItemsIterator.next();
	    			    if (pairs.getValue().size() == 0) {
	    			    	mapShelveItemsIterator.remove();
	    			    }
		    		}
				}
				break;
			case MostWorn:
				{
	    			String keyLessThan5 = "Less than 5 times";
	    			String key5_9 = "5 - 9 times";
	    			String key10_24 = "10 - 24 times";
	    			String key25_49 = "25 - 49 times";
	    			String key50 = "50+ times";
	    			String keyNeverWorn = "Never Worn";
	    			
	    			mapShelveItems.put(keyLessThan5, new ArrayList<IShelveItem>());
	    			mapShelveItems.put(key5_9, new ArrayList<IShelveItem>());
	    			mapShelveItems.put(key10_24, new ArrayList<IShelveItem>());
	    			mapShelveItems.put(key25_49, new ArrayList<IShelveItem>());
	    			mapShelveItems.put(key50, new ArrayList<IShelveItem>());
	    			mapShelveItems.put(keyNeverWorn, new ArrayList<IShelveItem>());
	    			
	    			for (ClosetItemModel closetItem : closetItems) {
	    				if (!matchSearch(closetItem, searchStr)) {
	    					continue;
	    				}
	    				// 0 is "Never Worn". 1 to 4 is "Less than 5 times", and so is any negative
	    				// count, since it also passes < 5. Then 9 goes to 5 - 9, 10 to 10 - 24, 49
	    				// to 25 - 49, and 50 or more to 50+.
	    				int wearingCount = closetItem.getWearingCount(); 
	    	    		String key = ""; 
	    	    		if (wearingCount == 0) {
	    	    			key = keyNeverWorn;
	    	    		}
	    	    		else if (wearingCount < 5) {
	    	    			key = keyLessThan5;
	    	    		}
	    	    		else if (wearingCount >= 5 && wearingCount <= 9) {
	    	    			key = key5_9;
	    	    		}
	    	    		else if (wearingCount >= 10 && wearingCount <= 24) {
	    	    			key = key10_24;
	    	    		}
	    	    		else if (wearingCount >= 25 && wearingCount <= 49) {
	    	    			key = key25_49;
	    	    		}
	    	    		else  {
	    	    			key = key50;
	    	    		}
	    	    		mapShelveItems.get(key).add(closetItem);
	    	    	}
	    			//Clean empty shelves
	    			Iterator<Map.Entry<String, ArrayList<IShelveItem>>> mapShelveItemsIterator = mapShelveItems.entrySet().iterator();
	    			while (mapShelveItemsIterator.hasNext()) {
	    			    Map.Entry<String, ArrayList<IShelveItem>> pairs = mapShelveItemsIterator.next();
	    			    if (pairs.getValue().size() == 0) {
	    			    	mapShelveItemsIterator.remove();
	    			    }
		    		}
				}
				break;
		}
    	ArrayList<ShelveModel> list = hashMapToShelveList(mapShelveItems, shelveType, appendPlus);
    	// Every other type, including Recency and MostWorn, is reordered by item count. Their
    	// predefined bucket order survives only among shelves of equal size.
    	if (shelveType != ShelveModel.ShelveType.Price) { 
    		Collections.sort(list, new ShelveComparator(ctx)); //Sort shelves except price ranges
    	}
    	return list;
	}
	
	/**
	 * Makes one ShelveModel with id 0 per map entry, in the map's iteration order. The entry's own
	 * list becomes the shelf's items and is sorted in place with the checked-item comparator.
	 */
	public static ArrayList<ShelveModel> hashMapToShelveList(LinkedHashMap<String, ArrayList<IShelveItem>> mapClosetItems, ShelveModel.ShelveType shelveType, boolean appendPlus) {
		ArrayList<ShelveModel> resu = new ArrayList<ShelveModel>();
		Iterator<Map.Entry<String, ArrayList<IShelveItem>>> it = mapClosetItems.entrySet().iterator();
	    while (it.hasNext()) {
	    	Map.Entry<String, ArrayList<IShelveItem>> pairs = it.next();
	    	ShelveModel shelveModel = new ShelveModel(0, pairs.getKey(), shelveType);
	    	shelveModel.setItems(pairs.getValue());
	    	Collections.sort(shelveModel.getItems(), new ShelveModel.ShelveItemCheckedComarator());
			// The plus placeholder is added after sorting, so it stays the last item. It is added
			// only for Style shelves when appendPlus is set.
			if (appendPlus && shelveType == ShelveModel.ShelveType.Style) {
				shelveModel.getItems().add(new ShelveItemModel(0L, "", false, IShelveItem.ShelveItemType.PlusSign));
			}
			resu.add(shelveModel);
	    }
	    return resu;
	}
	
	/**
	 * Returns the id after itemId, or 0 when there is none. For example, with [5, 8, 9]: 5 gives
	 * 8, and 9 gives 5 with loop or 0 without. An id that is not in the list gives 0 either way,
	 * because idx is -1 and fails both checks.
	 */
	public static long getNextItemId(ArrayList<Long> itemIds, long itemId, boolean loop) {
		if (itemIds == null || itemIds.size() == 0) {
			return 0;
		}
		int idx = itemIds.indexOf(itemId);
		long resu = 0;
		//last item id
		if (loop && idx + 1 == itemIds.size()) {
			resu = itemIds.get(0);
		}
		else if (idx >= 0 && idx + 1 != itemIds.size()) { 
			resu = itemIds.get(idx + 1);
		}
		return resu;
	}
	
	/**
	 * Returns the id before itemId, or 0 when there is none. For example, with [5, 8, 9]: 8 gives
	 * 5, and 5 gives 9 with loop or 0 without. With loop set, an id that is not in the list also
	 * gives the last id, since idx - 1 is -2.
	 */
	public static long getPreviousItemId(ArrayList<Long> itemIds, long itemId, boolean loop) {
		if (itemIds == null || itemIds.size() == 0) {
			return 0;
		}
		int idx = itemIds.indexOf(itemId);
		long resu = 0;
		if (loop && idx - 1 < 0) {
			resu = itemIds.get(itemIds.size() - 1);
		}
		else if (idx > 0 ) {
			resu = itemIds.get(idx - 1);
		}
		return resu;
	}
	
	/**
	 * Requests the liked list only when the cached timestamp is 0. The response is handled
	 * asynchronously through NetworkHelper and is expected to reach jsonLikedItems. A malformed
	 * URL is only logged.
	 */
	public static void loadLikedItems(NetworkHelper networkHelper, StyliticsApplication application) {
		if (application.getLikedItemsUpdated() == 0) { //if local cache is empty
			HttpRequest request = new HttpRequest(StyliticsCommon.Services.LIKED_ITEMS.url).setParameter(
					"auth_token", application.getLoginData().getToken());
			try {
				networkHelper.loadURLString(request, StyliticsCommon.Services.LIKED_ITEMS.id);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Expects a "data" array of numeric ids. The ids are parsed into a separate set first, so a
	 * JSON error leaves the cached ids and timestamp unchanged and reports a failure for the
	 * LIKED_ITEMS service. Duplicate ids collapse in the set.
	 */
	public static void jsonLikedItems(NetworkHelper.NetworkHelperCallbacks networkCallbacs, StyliticsApplication application, JSONObject object) {
		try {
			JSONArray arrIds = object.getJSONArray("data");
			HashSet<Long> likedItems = new HashSet<Long>();
			for (int i = 0; i < arrIds.length(); i++) {
				likedItems.add(arrIds.getLong(i));
			}
			application.getLikedItemIds().clear();
			application.getLikedItemIds().addAll(likedItems);
			application.setLikedItemsUpdated(System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
			networkCallbacs.onConnectionFailed(null, StyliticsCommon.Services.LIKED_ITEMS.id, null);
		}
	}

	public static void loadWishlistedItems(NetworkHelper networkHelper, StyliticsApplication application, boolean forceLoad) {
		// Reloads when nothing is cached yet, when the cached count differs from the app's
		// expected wishlist count, or when forceLoad is set.
		if ((application.getWishlistedItemsUpdated() == 0 || application.getWishlistedItems().size() != StyliticsApplication.wishWishlistItemsCount || forceLoad)) { //if local cache is empty, out of sync or reload is forced
			HttpRequest request = new HttpRequest(StyliticsCommon.Services.ITEM_WISHLIST.url).setParameter(
					"auth_token", application.getLoginData().getToken());
			try {
				networkHelper.loadURLString(request, StyliticsCommon.Services.ITEM_WISHLIST.id);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the cache before parsing, unlike jsonLikedItems. A JSON error part-way through leaves
	 * only the entries parsed so far, keeps the old timestamp, and reports a failure for the
	 * ITEM_WISHLIST service. Entries are keyed by item id, so a later duplicate replaces an
	 * earlier one.
	 */
	public static void jsonWishlistedItems(NetworkHelper.NetworkHelperCallbacks networkCallbacs, StyliticsApplication application, JSONObject object) {
		try {
			JSONArray arrItems = object.getJSONArray("data");
			application.getWishlistedItems().clear();
			for (int i = 0; i < arrItems.length(); i++) {
				WishlistItemModel tmpItemp = WishlistItemModel.fromJson(arrItems.getJSONObject(i));
				application.getWishlistedItems().put(tmpItemp.getItemId(), tmpItemp);
			}
			application.setWishlistedItemsUpdated(System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
			networkCallbacs.onConnectionFailed(null, StyliticsCommon.Services.ITEM_WISHLIST.id, null);
		}
	}

	/**
	 * Orders shelves by item count, largest first, with the localized uncategorized shelf forced
	 * last by giving it a size of -1. For example, sizes 3 and 7 plus an uncategorized shelf of 10
	 * sort as 7, 3, uncategorized.
	 */
	public static class ShelveComparator implements Comparator<ShelveModel> {
    	private String mUncateogrized = "";
    	private Context mCtx;

    	public ShelveComparator(Context ctx) {
    		mCtx = ctx;
    		mUncateogrized = mCtx.getString(R.string.uncategorized);
    	}
		
    	@Override
    	public int compare(ShelveModel lhs, ShelveModel rhs) {
    		int lSize = mUncateogrized.equals(lhs.getName()) ? -1 : lhs.getItems().size(); //will be last
    		int rSize = mUncateogrized.equals(rhs.getName()) ? -1 : rhs.getItems().size(); //will be last
    		return lSize == rSize ? 0 : lSize < rSize ? 1 : -1; //Order by items amount DESC
    	}
	}
	
	/**
	 * True for a null or empty URL, or for any URL containing "missing".
	 */
	public static boolean isMissingImage(String url) {
		return url == null || "".equals(url) || url.contains("missing");
	}

	/**
	 * Orders shelves by color name, matched case-insensitively: red through white in the listed
	 * order, then unknown names, then uncategorized last. An unknown name gets the next number the
	 * first time it is compared, so unknown colors end up in the order they are first seen. The
	 * map keeps growing across calls on the same instance.
	 */
	public static class ShelveColorComparator implements Comparator<ShelveModel> {
    	/**
    	 * Lowercased names from the most recent compare call, held as fields rather than locals.
    	 */
    	String lhsText;
    	String rhsText;
    	private String mUncateogrized = "";
    	private HashMap<String, Integer> mapColorsOrder = new HashMap<String, Integer>();
    	private Context mCtx;

    	public ShelveColorComparator(Context ctx) {
    		mCtx = ctx;
    		mUncateogrized = mCtx.getString(R.string.uncategorized).toLowerCase(StyliticsCommon.DEFAULT_LOCALE);
    		initColorsOrder();
    	}

    	private void initColorsOrder() {
			mapColorsOrder.put("red", 1);
			mapColorsOrder.put("orange", 2);
			mapColorsOrder.put("yellow", 3);
			mapColorsOrder.put("green", 4);
			mapColorsOrder.put("blue", 5);
			mapColorsOrder.put("indigo", 6);
			mapColorsOrder.put("violet", 7);
			mapColorsOrder.put("purple", 8);
			mapColorsOrder.put("black", 9);
			mapColorsOrder.put("white", 10);
			// A very large rank keeps uncategorized after every known and newly added color. Its
			// key is lowercased to match the lookups in compare.
			mapColorsOrder.put(mUncateogrized, 1000000);
		}

		@Override
    	public int compare(ShelveModel lhs, ShelveModel rhs) {
        	lhsText = lhs.getName().toLowerCase(StyliticsCommon.DEFAULT_LOCALE);
        	rhsText = rhs.getName().toLowerCase(StyliticsCommon.DEFAULT_LOCALE);
        	if (!mapColorsOrder.containsKey(lhsText)) {
        		mapColorsOrder.put(lhsText, mapColorsOrder.size() + 1);
        	}
        	if (!mapColorsOrder.containsKey(rhsText)) {
        		mapColorsOrder.put(rhsText, mapColorsOrder.size() + 1);
        	}
        	return mapColorsOrder.get(lhsText) == mapColorsOrder.get(rhsText) ? 0 : mapColorsOrder.get(lhsText) < mapColorsOrder.get(rhsText) ? -1 : 1;
    	}
	}
}
