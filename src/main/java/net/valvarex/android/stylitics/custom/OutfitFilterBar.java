/*
 * A filter bar with three tabs (weather, temperature, occasion), each holding a fixed item list
 * and a sorted set of selected positions in which position 0 stands for "all". Clicking a tab
 * fills a ListView supplied from outside with an adapter over that tab's list and live selection
 * set, then fades in the wrapper around it. Item clicks toggle positions through
 * addPositionToSetByCheck and refresh the tab's badge count. Closing unchecks the tab, fades the
 * wrapper out and notifies the delegate. Static helpers test an outfit against the current
 * selections and turn a forecast into tag strings that preselect temperature and weather.
 */
package net.valvarex.android.stylitics.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.adapter.FilterBarItemsAdapter;
import net.valvarex.android.stylitics.data.model.FilterBarItemModel;
import net.valvarex.android.stylitics.data.model.ForecastModel;
import net.valvarex.android.stylitics.data.model.ILook;
import net.valvarex.android.stylitics.util.CaseInsensitiveHashSet;
import net.valvarex.android.stylitics.util.UnitLocale;
import net.valvarex.android.stylitics.util.Utils;

public class OutfitFilterBar extends LinearLayout {
	
	/**
	 * The tab whose entries are showing, or null when the bar is closed; item clicks and adapter
	 * creation are routed by comparing it to the three tab fields by identity.
	 */
	private FilterBarTab mActiveTab;
	private FilterBarTab mTabWeather;
	private FilterBarTab mTabTemp;
	private FilterBarTab mTabEvents;
	
	//where entries will be added in a list
	private ListView mEntriesContainer;
	//wrapper container, for animations
	private ViewGroup mEntriesWrap;
	private View mClose;
	
	/**
	 * Index 0 is the "all" entry; every position stored in mSelectedWeatherPos is an index into
	 * this list, and the same holds for the temperature and event lists below.
	 */
	private ArrayList<FilterBarItemModel> mWeatherItmes;
	private ArrayList<FilterBarItemModel> mTempItems;
	private ArrayList<FilterBarItemModel> mEventItems;
	/**
	 * Custom tag items, kept sorted by text, that follow mEventItems in the occasion list, so
	 * custom item i sits at position mEventItems.size() + i.
	 */
	private ArrayList<FilterBarItemModel> mCutomItems;
	
	/**
	 * Rebuilt on every tab open and null until that tab is first opened, which is why
	 * setSelectionByForecast checks them before refreshing.
	 */
	private FilterBarItemsAdapter mWeatherFilterAdapter;
	private FilterBarItemsAdapter mTempFilterAdapter;
	private FilterBarItemsAdapter mEventsFilterAdapter;
	
	/**
	 * TreeSets so that first() yields the lowest selected position for scrolling and tailSet()
	 * isolates custom positions; these same set objects are handed to the adapters.
	 */
	private TreeSet<Integer> mSelectedWeatherPos;
	private TreeSet<Integer> mSelectedTempPos;
	private TreeSet<Integer> mSelectedEventPos;
	
	//stored at beginng off tab selection
	private Set<Integer> mOldSelectedWeatherPos;
	/**
	 * Snapshots taken when the panel opens from closed, later compared by selectedItemsChanged.
	 */
	private Set<Integer> mOldSelectedTempPos;
	private Set<Integer> mOldSelectedEventPos;
	
	
	/**
	 * The platform's short animation time, used for both fade-in and fade-out.
	 */
	private int mShortAnimationDuration;

	private FilterBarCallbacks mDelegate;

	public OutfitFilterBar(Context context) {
		super(context);
		init();
	}

	public OutfitFilterBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Collections are created first because prepareTabData fills them, and the tabs must be found
	 * before prepareTabData sets their titles.
	 */
	private void init() {
		mActiveTab = null;
		mWeatherItmes = new ArrayList<FilterBarItemModel>();
		mTempItems = new ArrayList<FilterBarItemModel>();
		mEventItems = new ArrayList<FilterBarItemModel>();
		mCutomItems = new ArrayList<FilterBarItemModel>();
		mSelectedWeatherPos = new TreeSet<Integer>();
		mSelectedTempPos = new TreeSet<Integer>();
		mSelectedEventPos = new TreeSet<Integer>();
		mOldSelectedWeatherPos = new HashSet<Integer>();
		mOldSelectedTempPos = new HashSet<Integer>();
		mOldSelectedEventPos = new HashSet<Integer>();
		
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				infService);
		// With attachToRoot true the inflated children are added to this layout, so v is this view
		// and the tabs are found among its children.
		View v = li.inflate(R.layout.outfit_filter_bar, this, true);

		mTabWeather = (FilterBarTab) v.findViewById(R.id.tab_1);
		mTabTemp = (FilterBarTab) v.findViewById(R.id.tab_2);
		mTabEvents = (FilterBarTab) v.findViewById(R.id.tab_3);

		mTabWeather.setOnClickListener(mTabClickListener);
		mTabTemp.setOnClickListener(mTabClickListener);
		mTabEvents.setOnClickListener(mTabClickListener);
		
		mTabWeather.setOnCheckedChangeListener(mCheckedChangeListener);
		mTabTemp.setOnCheckedChangeListener(mCheckedChangeListener);
		mTabEvents.setOnCheckedChangeListener(mCheckedChangeListener);

		mShortAnimationDuration = getResources().getInteger(
				android.R.integer.config_shortAnimTime);

		prepareTabData();
	}
	
	public void setDelegate(FilterBarCallbacks delegate) {
		mDelegate = delegate;
	}
	
	/**
	 * Replaces the custom tags while keeping their selections by text, since each tag's position
	 * can shift after sorting. With eight built-in events, old customs [Beach, Party] and Party
	 * selected at 9, a new set {Art, Beach, Party} sorts to Art 8, Beach 9, Party 10, so 9 is
	 * replaced by 10.
	 */
	public void setCustomTags(CaseInsensitiveHashSet customTagsSet) {
		CaseInsensitiveHashSet selectedCustomTags = new CaseInsensitiveHashSet();
		// Positions at or above mEventItems.size() are custom; subtracting that size gives the
		// index into the old mCutomItems.
		for(int selectedPos : mSelectedEventPos.tailSet(mEventItems.size())) {
			selectedCustomTags.add(mCutomItems.get(selectedPos - mEventItems.size()).getText());
		}
		mCutomItems = customTagsToFilerBarItems(customTagsSet);
		Collections.sort(mCutomItems, new FilterBarItemComparator());
		// Selected custom tags move to their new positions; tags no longer offered are dropped.
		mSelectedEventPos.tailSet(mEventItems.size()).clear();
		for(int i = 0; i < mCutomItems.size(); i++) {
			if(selectedCustomTags.contains(mCutomItems.get(i).getText())) {
				mSelectedEventPos.add(mEventItems.size() + i);
			}
		}
		// If only custom tags were selected and all of them were dropped, the set falls back to
		// "all" so it never stays empty.
		if(mSelectedEventPos.isEmpty()) {
			mSelectedEventPos.add(0);
		}
		// The badge shows 0 while "all" is selected, otherwise the number of selected items.
		mTabEvents.setSelectionCount(!mSelectedEventPos.contains(0) ? mSelectedEventPos.size() : 0);
	}
	
	/**
	 * Converts custom tags to items in the filter bar
	 * @param customTagsSet
	 */
	public ArrayList<FilterBarItemModel> customTagsToFilerBarItems(
			CaseInsensitiveHashSet customTagsSet) {
		// Every tag becomes one item using the tag for all three strings and sharing the same
		// drawables; a null or empty set yields an empty list. Order follows set iteration, so
		// setCustomTags sorts the result. Each element is cast to String.
		ArrayList<FilterBarItemModel> filterBarItems = new ArrayList<FilterBarItemModel>();
		
		if(customTagsSet != null && customTagsSet.size() > 0) {
			Resources res = getResources();
			Drawable normal = res.getDrawable(R.drawable.icn_custom_white);
			Drawable active = res.getDrawable(R.drawable.icn_custom_pink);
			Drawable smallNormal= res.getDrawable(R.drawable.icn_custom_purple_small);
			// Custom items have no small active icon.
			Drawable smallActive = null;
			
			for(Object customTag : customTagsSet) {
				String tag = (String) customTag;
				
				filterBarItems.add(new FilterBarItemModel(tag.toString(), tag, tag,
						normal, active, smallNormal, smallActive));
			}
		}
		
		return filterBarItems;
	}
	
	/**
	 * Item order here fixes the positions used elsewhere: setSelectionByForecast hard-codes 1 to 4
	 * as sunny, cloudy, rain, snow and hot, warm, mild, cold, so reordering these lists breaks
	 * that mapping. Each list starts with its "all" entry, which is also the default selection.
	 */
	private void prepareTabData() {
		Resources res = getResources();
		
		//weather
		mWeatherItmes.add(new FilterBarItemModel("all", "ALL WEATHER", "Weather", null, null, null, null));
		mWeatherItmes.add(new FilterBarItemModel("sunny", "Sunny", "sunny",
				res.getDrawable(R.drawable.icn_sun_white),
				res.getDrawable(R.drawable.icn_sun_pink), null, null));
		mWeatherItmes.add(new FilterBarItemModel("cloudy", "Cloudy", "cloudy",
				res.getDrawable(R.drawable.icn_cloudy_white),
				res.getDrawable(R.drawable.icn_cloudy_pink), null, null));
		mWeatherItmes.add(new FilterBarItemModel("rain", "Rain", "rain",
				res.getDrawable(R.drawable.icn_rain_white),
				res.getDrawable(R.drawable.icn_rain_pink), null, null));
		mWeatherItmes.add(new FilterBarItemModel("snow", "Snow", "snow",
				res.getDrawable(R.drawable.icn_snow_white),
				res.getDrawable(R.drawable.icn_snow_pink), null, null));
		
		//temp
		mTempItems.add(new FilterBarItemModel("all", "ALL TEMPERATURES", "Temperature", null, null, null, null));
		mTempItems.add(new FilterBarItemModel("hot", "Hot", "hot",
				res.getDrawable(R.drawable.icn_hot_white),
				res.getDrawable(R.drawable.icn_hot_pink), null, null));
		mTempItems.add(new FilterBarItemModel("warm", "Warm", "warm",
				res.getDrawable(R.drawable.icn_warm_white),
				res.getDrawable(R.drawable.icn_warm_pink), null, null));
		mTempItems.add(new FilterBarItemModel("mild", "Mild", "mild",
				res.getDrawable(R.drawable.icn_mild_white),
				res.getDrawable(R.drawable.icn_mild_pink), null, null));
		mTempItems.add(new FilterBarItemModel("cold", "Cold", "cold",
				res.getDrawable(R.drawable.icn_cold_white),
				res.getDrawable(R.drawable.icn_cold_pink), null, null));
		
		//events
		mEventItems.add(new FilterBarItemModel("all", "ALL EVENTS", "Occasion", null, null, null, null));
		mEventItems.add(new FilterBarItemModel("school", "School", "school",
				res.getDrawable(R.drawable.icn_school_white),
				res.getDrawable(R.drawable.icn_school_pink), null, null));
		mEventItems.add(new FilterBarItemModel("work", "Work", "work",
				res.getDrawable(R.drawable.icn_work_white),
				res.getDrawable(R.drawable.icn_work_pink), null, null));
		mEventItems.add(new FilterBarItemModel("dinner", "Dinner", "dinner",
				res.getDrawable(R.drawable.icn_dinner_white),
				res.getDrawable(R.drawable.icn_dinner_pink), null, null));
		mEventItems.add(new FilterBarItemModel("night out", "Night Out", "night out",
				res.getDrawable(R.drawable.icn_night_white),
				res.getDrawable(R.drawable.icn_night_pink), null, null));
		mEventItems.add(new FilterBarItemModel("gym", "Gym", "gym",
				res.getDrawable(R.drawable.icn_gym_white),
				res.getDrawable(R.drawable.icn_gym_pink), null, null));
		mEventItems.add(new FilterBarItemModel("formal", "Formal", "formal",
				res.getDrawable(R.drawable.icn_formal_white),
				res.getDrawable(R.drawable.icn_formal_pink), null, null));
		mEventItems.add(new FilterBarItemModel("travel", "Travel", "travel",
				res.getDrawable(R.drawable.icn_travel_white),
				res.getDrawable(R.drawable.icn_travel_pink), null, null));
		
		//defaults
		mSelectedWeatherPos.add(0);
		mTabWeather.setTitle("Weather");
		mSelectedTempPos.add(0);
		mTabTemp.setTitle("Temperature");
		mSelectedEventPos.add(0);
		mTabEvents.setTitle("Occasion");
	}
	
	/**
	 * Until this is called with non-null views, showEntriesContainer returns false and a tab click
	 * only checks the tab. The close view, if given, closes the bar.
	 */
	public void setEventsEntriesContainer(ListView lvEventContainer, ViewGroup entriesWrap, View close) {
		mEntriesContainer = lvEventContainer;
		mEntriesWrap = entriesWrap;
		mClose = close;
		
		if(mClose != null) {
			mClose.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					close();					
				}
			});
		}
	}
	
	/**
	 * Does nothing when no tab is open. mActiveTab is cleared before the delegate call, so
	 * onApplyFilter receives null; the delegate can use selectedItemsChanged to compare against
	 * the snapshot taken on open.
	 */
	public void close() {
		if(mActiveTab != null) {
			mActiveTab.setChecked(false);
			mActiveTab = null;
			hideEntriesContainer();
			if(mDelegate != null) {
				mDelegate.onApplyFilter(mActiveTab);
			}
		}
	}
	
	/**
	 * Reads wrapper visibility, so during the fade-out this stays true until the animation ends
	 * and sets GONE.
	 */
	public boolean isOpen() {
		return (mEntriesWrap != null && mEntriesWrap.getVisibility() == VISIBLE) ? true : false;
	}

	/**
	 * Clicking the open tab closes the bar; clicking another tab switches to it.
	 * showEntriesContainer returns true only when the wrapper was hidden, so the snapshot is taken
	 * only when opening from closed, and tab switches keep one snapshot for the whole open
	 * session.
	 */
	private OnClickListener mTabClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v instanceof FilterBarTab) {
				FilterBarTab tab = (FilterBarTab) v;
				
				if(mActiveTab == tab) {
					//colapse logic
					close();
				}
				else {
					// mActiveTab still holds the previous tab here, so if setChecked notifies
					// mCheckedChangeListener, that listener can still uncheck the previous tab.
					tab.setChecked(true);
					mActiveTab = tab;
					
					if(showEntriesContainer()) {
						//save current selection to have history
						storeCurrentSelection();
					}
				}
			}
		}
	};
	
	/**
	 * Applies an entry click to the selection set of whichever tab is open, updates that tab's
	 * badge and redraws the list; clicks with no open tab are ignored.
	 */
	private FilterBarItemsAdapter.FilterBarItemCallbacks mFilterBarItemCallbacks = new FilterBarItemsAdapter.FilterBarItemCallbacks() {
		public void onFilterBarItemClick(int position,
				FilterBarItemModel filterBarItemModel) {
			//adapters notify update
			if(mActiveTab == mTabEvents) {
				addPositionToSetByCheck(mSelectedEventPos, position);
				mTabEvents.setSelectionCount(!mSelectedEventPos.contains(0) ? mSelectedEventPos.size() : 0);
				mEventsFilterAdapter.notifyDataSetChanged();
			}
			else if(mActiveTab == mTabTemp) {
				addPositionToSetByCheck(mSelectedTempPos, position);
				mTabTemp.setSelectionCount(!mSelectedTempPos.contains(0) ? mSelectedTempPos.size() : 0);
				mTempFilterAdapter.notifyDataSetChanged();
			}
			else if(mActiveTab == mTabWeather) {
				addPositionToSetByCheck(mSelectedWeatherPos, position);
				mTabWeather.setSelectionCount(!mSelectedWeatherPos.contains(0) ? mSelectedWeatherPos.size() : 0);
				mWeatherFilterAdapter.notifyDataSetChanged();
			}
			
		}
	};
	
	/**
	 * Unchecks the previously active tab when a different one becomes checked.
	 */
	public CheckableLinearLayout.OnCheckedChangeListener mCheckedChangeListener = new CheckableLinearLayout.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CheckableLinearLayout linerLayout,
				boolean isChecked) {
			//only one tab can be open at the same time
			if(isChecked && mActiveTab != null && mActiveTab != linerLayout) {
				mActiveTab.setChecked(false);
			}
			
		}
	};
	
	/**
	 * Builds a fresh adapter over the active tab's live item list and selection set, then scrolls
	 * to the lowest selected position. Returns true only when it made the wrapper visible, i.e.
	 * when opening from closed.
	 */
	@SuppressLint("NewApi")
	private boolean showEntriesContainer() {
		if(mEntriesContainer != null && mEntriesWrap != null) {
			if(mActiveTab == mTabWeather) {
				mWeatherFilterAdapter = new FilterBarItemsAdapter(getContext(),
						R.layout.filter_bar_tv_entry, mWeatherItmes,
						mSelectedWeatherPos, mFilterBarItemCallbacks);
				mEntriesContainer.setAdapter(mWeatherFilterAdapter);
				// The sets are kept non-empty by the toggle logic, so this normally scrolls to
				// first(); 0 is a fallback.
				mEntriesContainer.setSelection(mSelectedWeatherPos.size() > 0 ? mSelectedWeatherPos.first() : 0);
			}
			else if(mActiveTab == mTabTemp) {
				mTempFilterAdapter = new FilterBarItemsAdapter(getContext(),
						R.layout.filter_bar_tv_entry, mTempItems,
						mSelectedTempPos, mFilterBarItemCallbacks);
				mEntriesContainer.setAdapter(mTempFilterAdapter);
				mEntriesContainer.setSelection(mSelectedTempPos.size() > 0 ? mSelectedTempPos.first() : 0);
			}
			else {
				// Anything that is neither weather nor temperature, including a null active tab,
				// shows the occasion list.
				ArrayList<FilterBarItemModel> eventsAndCustom = getEventsAndCustomList();
				mEventsFilterAdapter = new FilterBarItemsAdapter(getContext(),
						R.layout.filter_bar_tv_entry, eventsAndCustom,
						mSelectedEventPos, mFilterBarItemCallbacks);
				mEntriesContainer.setAdapter(mEventsFilterAdapter);
				
				mEntriesContainer.setSelection(mSelectedEventPos.size() > 0 ? mSelectedEventPos.first() : 0);
			}
			
			if(mEntriesWrap.getVisibility() != VISIBLE) {
				if(Utils.hasHoneycomb()) {
					// Alpha goes to 0 before the view becomes visible so the fade starts from
					// transparent; setListener(null) removes the listener left by
					// hideEntriesContainer, which would otherwise set the wrapper GONE when this
					// fade ends.
					mEntriesWrap.setAlpha(0F);
					mEntriesWrap.setVisibility(VISIBLE);
							
					mEntriesWrap.animate().alpha(1F)
							.setDuration(mShortAnimationDuration).setListener(null);
				}
				else {
					mEntriesWrap.setVisibility(VISIBLE);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * A new list each call: built-in events first, then custom items, matching the positions
	 * stored in mSelectedEventPos.
	 */
	private ArrayList<FilterBarItemModel> getEventsAndCustomList() {
		ArrayList<FilterBarItemModel> eventsAndCustom = new ArrayList<FilterBarItemModel>(mEventItems);
		eventsAndCustom.addAll(mCutomItems);
		return eventsAndCustom;
	} 
	
	/**
	 * Skips when already GONE; fades out and sets GONE when the fade ends, or hides at once on
	 * platforms where Utils.hasHoneycomb() is false.
	 */
	@SuppressLint("NewApi")
	private void hideEntriesContainer() {
		if(mEntriesContainer != null && mEntriesWrap != null && mEntriesWrap.getVisibility() != GONE) {
			if(Utils.hasHoneycomb()) {
				mEntriesWrap.animate().alpha(0F)
						.setDuration(mShortAnimationDuration)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								mEntriesWrap.setVisibility(GONE);
							}
						});
				}
				else {
					mEntriesWrap.setVisibility(GONE);
				}
			}
	}
	
	/**
	 * Entry at position 0 is special - all selected or nothing selected: ALL
	 * @param set
	 * @param position
	 */
	private void addPositionToSetByCheck(Set<Integer> set, int position) {
		// Toggle with "all" exclusive: from {0}, clicking 2 gives {2}; clicking 3 gives {2,3};
		// clicking 2 again gives {3}; clicking 3 again empties the set, which becomes {0}.
		// Clicking 0 from {2,3} gives {0}.
		if(position == 0) {
			set.clear();
			set.add(position);
		}
		else {
			//none All selected(position 0)
			set.remove(0);
			
			if(!set.contains(position)) {
				set.add(position);
			}
			else {
				set.remove(position);
			}
		}
		
		//if nothing selected at all set 0/All to true
		if(set.size() == 0) {
			set.add(0);
		}
	}
	
	/**
	 * Items come back in ascending position order; a lone "all" item means no weather filter.
	 */
	public ArrayList<FilterBarItemModel> getSelectedWeather() {
		ArrayList<FilterBarItemModel> selectedFilters = new ArrayList<FilterBarItemModel>();
		for(int selectedPos : mSelectedWeatherPos) {
			selectedFilters.add(mWeatherItmes.get(selectedPos));
		}
		
		return selectedFilters;
	}
	
	public ArrayList<FilterBarItemModel> getSelectedTemp() {
		ArrayList<FilterBarItemModel> selectedFilters = new ArrayList<FilterBarItemModel>();
		for(int selectedPos : mSelectedTempPos) {
			selectedFilters.add(mTempItems.get(selectedPos));
		}
		
		return selectedFilters;
	}
	
	/**
	 * Indexes the same combined events-plus-custom list the adapter shows, so custom positions
	 * resolve to custom items.
	 */
	public ArrayList<FilterBarItemModel> getSelectedEvent() {
		ArrayList<FilterBarItemModel> selectedFilters = new ArrayList<FilterBarItemModel>();
		ArrayList<FilterBarItemModel> allEventsAndCustomList = getEventsAndCustomList();
		
		for(int selectedPos : mSelectedEventPos) {
			selectedFilters.add(allEventsAndCustomList.get(selectedPos));
		}
		
		return selectedFilters;
	}
	
	/**
	 * Within a category the selected items are ORed and the three categories are ANDed. With
	 * weather {Sunny, Rain} and an outfit tagged only "rain", weather matches on the second item;
	 * a category at "all" always matches; an outfit whose tags for a category are null fails any
	 * specific filter there.
	 */
	public static boolean matchOutfitFilter(OutfitFilterBar filterBar, ILook outfit) {
		boolean match = false;
		
		//weather
		ArrayList<FilterBarItemModel> filterItems = filterBar.getSelectedWeather();
		boolean weatherMatch = false;
		
		for (FilterBarItemModel filterItem : filterItems) {
			String filterValue = filterItem.getValue().toString();
			
			// An empty value or "all" matches any outfit.
			if(!TextUtils.isEmpty(filterValue) && !"all".equalsIgnoreCase(filterValue)) {
				weatherMatch = outfit.getWeatherTags() == null ? false 
						: Utils.containsIgnoreCase(outfit.getWeatherTags(), filterValue);
			}
			else {
				weatherMatch = true;
			}
			
			if(weatherMatch) {
				break;
			}
		}
		
		//temp
		filterItems = filterBar.getSelectedTemp();
		boolean tempMatch = false;
		
		for (FilterBarItemModel filterItem : filterItems) {
			String filterValue = filterItem.getValue().toString();
			
			if(!TextUtils.isEmpty(filterValue) && !"all".equalsIgnoreCase(filterValue)) {
				tempMatch = outfit.getTemperatureTags() == null ? false 
						: Utils.containsIgnoreCase(outfit.getTemperatureTags(), filterValue);
			}
			else {
				tempMatch = true;
			}
			
			if(tempMatch) {
				break;
			}
		}
		
		//event, custom
		filterItems = filterBar.getSelectedEvent();
		boolean eventMatch = false;

		for (FilterBarItemModel filterItem : filterItems) {
			String filterValue = filterItem.getValue().toString();
			
			if(!TextUtils.isEmpty(filterValue) && !"all".equalsIgnoreCase(filterValue)) {
				
					eventMatch = outfit.getOccasionTags() == null ? false 
							: Utils.containsIgnoreCase(outfit.getOccasionTags(), filterValue);

				// Occasion selections mix built-in events with custom tags, so a value not found
				// in the occasion tags is also looked up in the custom tags.
				if(!eventMatch){
					eventMatch = outfit.getCustomTags() == null ? false 
							: Utils.containsIgnoreCase(outfit.getCustomTags(), filterValue);				
				}
			}
			else {
				eventMatch = true;
			}
			
			if(eventMatch) {
				break;
			}
		}
		
		match = weatherMatch && tempMatch && eventMatch;
		
		return match;
	}
	
	/**
	 * Null or empty search, or empty searchIn, counts as a match. Otherwise it is a
	 * case-insensitive substring test using StyliticsCommon.DEFAULT_LOCALE; searchIn must be
	 * non-null when search is non-empty.
	 */
	public static boolean matchSearch(String searchIn, String search) {
		if(search == null || "".equals(search) || "".equals(searchIn)) {
			return true;
		}

		return searchIn.toLowerCase(StyliticsCommon.DEFAULT_LOCALE).contains(search.toLowerCase(StyliticsCommon.DEFAULT_LOCALE));
	}
	
	/**
	 * Copies all three sets so later toggles can be compared against the state at open time.
	 */
	private void storeCurrentSelection() {
		mOldSelectedWeatherPos.clear();
		mOldSelectedWeatherPos.addAll(mSelectedWeatherPos);
		
		mOldSelectedEventPos.clear();
		mOldSelectedEventPos.addAll(mSelectedEventPos);
		
		mOldSelectedTempPos.clear();
		mOldSelectedTempPos.addAll(mSelectedTempPos);
	}
	
	/**
	 * Content comparison, so toggles that cancel out report no change: opening with {0}, selecting
	 * 2 and then deselecting 2 returns to {0} and gives false.
	 */
	public boolean selectedItemsChanged() {
		return !mOldSelectedWeatherPos.equals(mSelectedWeatherPos) ||
				!mOldSelectedEventPos.equals(mSelectedEventPos) || 
				!mOldSelectedTempPos.equals(mSelectedTempPos);
	}
	
	/**
	 * True only when all three categories are at "all".
	 */
	public boolean hasDefaultSelection() {
		return mSelectedWeatherPos.contains(0) &&
				mSelectedEventPos.contains(0) && 
				mSelectedTempPos.contains(0);
	}
	
	/**
	 * Replaces the temperature and weather selections with the single item matching the forecast;
	 * an empty or unknown tag leaves pos 0, i.e. "all". The occasion selection and the open-time
	 * snapshot are left unchanged.
	 */
	public void setSelectionByForecast(ForecastModel forecastModel, UnitLocale.Units units) {
		if(forecastModel != null && units != null) {
			int pos = 0;
			String tempTag = temperatureTagFromForecast(forecastModel, units);
			if("hot".equalsIgnoreCase(tempTag)) {
				pos = 1;
			}
			else if("warm".equalsIgnoreCase(tempTag)) {
				pos = 2;
			}
			else if("mild".equalsIgnoreCase(tempTag)) {
				pos = 3;
			}
			else if("cold".equalsIgnoreCase(tempTag)) {
				pos = 4;
			}
			
			// Clearing first is required because addPositionToSetByCheck toggles: without it an
			// already selected pos would be removed and the set would fall back to "all".
			mSelectedTempPos.clear();
			addPositionToSetByCheck(mSelectedTempPos, pos);
			mTabTemp.setSelectionCount(mSelectedTempPos.contains(0) ? 0 : mSelectedTempPos.size());
			if(mTempFilterAdapter != null) {
				mTempFilterAdapter.notifyDataSetChanged();
			}
			
			pos = 0;
			String weatherTag = weatherTagFromForecast(forecastModel);
			if("sunny".equalsIgnoreCase(weatherTag)) {
				pos = 1;
			}
			else if("cloudy".equalsIgnoreCase(weatherTag)) {
				pos = 2;
			}
			else if("rain".equalsIgnoreCase(weatherTag)) {
				pos = 3;
			}
			else if("snow".equalsIgnoreCase(weatherTag)) {
				pos = 4;
			}
			
			mSelectedWeatherPos.clear();
			addPositionToSetByCheck(mSelectedWeatherPos, pos);
			mTabWeather.setSelectionCount(!mSelectedWeatherPos.contains(0) ? mSelectedWeatherPos.size() : 0);
			if(mWeatherFilterAdapter != null) {
				mWeatherFilterAdapter.notifyDataSetChanged();
			}
		}
	}

	
	/**
	 * Uses the midpoint of the day's minimum and maximum in Celsius, converting through
	 * UnitLocale.farenheitToCelsius unless units is Metric. Bands: 28 and above hot, 21 up to 28
	 * warm, 9 up to 21 mild, below 9 cold. Metric min 18 and max 30 give 24, i.e. warm. Null
	 * arguments give "".
	 */
	public static String temperatureTagFromForecast(ForecastModel forecastModel, UnitLocale.Units units) {
		String tempTag = "";

		if(forecastModel != null && units != null) {
			double tempMinCels;
			if(units == UnitLocale.Units.Metric) {
				tempMinCels = forecastModel.getTemperatureMin();
			}
			else {
				tempMinCels = UnitLocale.farenheitToCelsius(forecastModel.getTemperatureMin());
			}
			
			double tempMaxCels;
			if(units == UnitLocale.Units.Metric) {
				tempMaxCels = forecastModel.getTemperatureMax();
			}
			else {
				tempMaxCels = UnitLocale.farenheitToCelsius(forecastModel.getTemperatureMax());
			}
			
			// Midpoint, equal to (min + max) / 2.
			double targetTemp = tempMinCels + (tempMaxCels - tempMinCels)/2;
			
			if(targetTemp >= 28) {
				tempTag = "hot";
			}
			else if(targetTemp < 28 && targetTemp >= 21 ) {
				tempTag =  "warm";
			}
			else if(targetTemp < 21 && targetTemp >= 9 ) {
				tempTag = "mild";
			}
			else {
				tempTag = "cold";
			}
		}
		
		return tempTag;
	}
	
	/**
	 * Maps icon names to the weather item values, ignoring case: clear variants to sunny,
	 * partly/mostly cloudy, fog and cloudy to cloudy, rain, tstorms and chancerain to rain, sleet,
	 * snow and flurries variants to snow. Any other icon, or a null forecast, gives "", which
	 * setSelectionByForecast treats as "all".
	 */
	public static String weatherTagFromForecast(ForecastModel forecastModel) {
		String weatherTag = "";
	
		if(forecastModel != null) {
			String forecastIcon = forecastModel.getIcon();
			
			if("clear".equalsIgnoreCase(forecastIcon) || 
					"clear-day".equalsIgnoreCase(forecastIcon) || 
							"clear-night".equalsIgnoreCase(forecastIcon)) {
				weatherTag = "sunny";
			}
			else if("partlycloudy".equalsIgnoreCase(forecastIcon) || 
					"partly-cloudy-day".equalsIgnoreCase(forecastIcon) || 
							"partly-cloudy-night".equalsIgnoreCase(forecastIcon) || 
									"mostlycloudy".equalsIgnoreCase(forecastIcon) ||
										"fog".equalsIgnoreCase(forecastIcon) ||
											"cloudy".equalsIgnoreCase(forecastIcon)) {
				weatherTag = "cloudy";
			}
			else if("rain".equalsIgnoreCase(forecastIcon) || 
					"tstorms".equalsIgnoreCase(forecastIcon) ||
					"chancerain".equalsIgnoreCase(forecastIcon)) {
				weatherTag = "rain";
			}
			else if("sleet".equalsIgnoreCase(forecastIcon) || 
					"chancesleet".equalsIgnoreCase(forecastIcon) ||
					"snow".equalsIgnoreCase(forecastIcon) ||
					"chancesnow".equalsIgnoreCase(forecastIcon) ||
					"flurries".equalsIgnoreCase(forecastIcon) ||
					"chanceflurries".equalsIgnoreCase(forecastIcon)) {
				weatherTag = "snow";
			}
		}
	
		return weatherTag;
	}

	/**
	 * Orders items by text using String.compareTo, which is case-sensitive, so "Zoo" sorts before
	 * "art".
	 */
	public static class FilterBarItemComparator implements Comparator<FilterBarItemModel> {

		@Override
		public int compare(FilterBarItemModel lhs, FilterBarItemModel rhs) {			
			return lhs.getText().compareTo(rhs.getText());
		}
		
	}
	
	/**
	 * Called from close() after mActiveTab has been cleared, so tab is null there.
	 */
	public interface FilterBarCallbacks {
		void onApplyFilter(FilterBarTab tab);
	}

}
