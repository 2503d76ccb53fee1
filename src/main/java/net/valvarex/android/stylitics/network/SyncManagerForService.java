/*
 * Syncs the lookup tables, the public looks, and the signed-in user's items and outfits, skipping
 * any step whose stored data is still fresh, then deletes rows that this run has replaced. Each
 * overridden loader decides only on the first page. It reads the oldest sync_date in its table and
 * compares it with the current time shifted back a set number of hours. If the data is fresh, it
 * calls the next loader directly; otherwise it sets a done flag and hands off to the base loader.
 * The order is styles, colors, brands, retailers, fabrics, patterns, placements, street styles,
 * community outfits, saved looks, closet items, then user outfits. finishSync reads those done
 * flags together with the inherited failed-service map, so a table is trimmed only when it was
 * downloaded in this run and its service did not fail. Later pages and the final wrap-up go to the
 * base class, while the events step is replaced by an immediate finish.
 */
package net.valvarex.android.stylitics.network;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;

import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.DbDataHelper;
import net.valvarex.android.stylitics.data.model.BrandModel;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.ColorModel;
import net.valvarex.android.stylitics.data.model.FabricModel;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.data.model.PatternModel;
import net.valvarex.android.stylitics.data.model.PlacementModel;
import net.valvarex.android.stylitics.data.model.RetailerModel;
import net.valvarex.android.stylitics.data.model.StyleModel;
import net.valvarex.android.stylitics.util.Utils;

/**
 * Relies on inherited state (mCurPage, mDbHelper, mLoginData, mFailedWsMap) and changes only when
 * each step runs and what is deleted at the end.
 */
@Deprecated
public class SyncManagerForService extends SyncManager {
	
	/**
	 * Done flags mean that this run requested the table's first page from the server; finishSync
	 * deletes leftovers only for tables whose flag is true. They start false and nothing here
	 * clears them.
	 */
	private boolean mDoneFabrics = false;
	private boolean mDonePatterns = false;
	private boolean mDoneStyles = false;
	private boolean mDoneColors = false;
	private boolean mDoneBrands = false;
	private boolean mDoneRetailers = false;
	private boolean mDonePlacements = false;
	
	private boolean mDoneStreetStyles = false;
	private boolean mDoneCommunityOutfits = false;
	private boolean mDoneMySavedLooks = false;
	
	private boolean mDoneClosetItems = false;
	private boolean mDoneOutfits = false;
	
	private boolean mDoneEvents = false;
    
    /**
     * When true, closet items or user outfits are downloaded even if their oldest row is fresh;
     * the lookup tables and looks have no such override.
     */
    private boolean mForceSyncItems = false;
    private boolean mForceSyncOutfits = false;
	
	/**
	 * The -2 is spliced into the SQL in finishSync as the modifier '-2 minute', so rows synced two
	 * or more minutes before the newest row count as leftovers.
	 */
	private static final int MAX_MINS_OLD_TO_DELETE_SHORT = -1 * 2;
	private static final int MAX_MINS_OLD_TO_DELETE_LONG = -1 * 10;
	
	/**
	 * Offsets are negative so that adding them to the current time gives a cut-off in the past: 4
	 * hours for the user's closet items and outfits, 8 hours for looks.
	 */
	private static final int MAX_HOURS_OLD_TO_SYNC_SHORT = -1 * 4;
	private static final int MAX_HOURS_OLD_TO_SYNC_LONG = -1 * 8;
	
	/**
	 * 80-hour cut-off used for the seven lookup tables, from styles through placements.
	 */
	private static final int MAX_HOURS_OLD_TO_SYNC_EXTRA_LONG = -1 * 80;
	
	/**
	 * Passes everything to the base constructor; the force flags must be set through the setters
	 * before the sync starts to have any effect.
	 */
	public SyncManagerForService(Context context, DbDataHelper dbHelper, SyncManagerCallbacks delegate, StyliticsApplication application) {
		super(context, dbHelper, delegate, application);
	}
	
	public void setForceSyncItems(boolean bForce) {
		
		mForceSyncItems = bForce;
	}
	
	public void setForceSyncOutfits(boolean bForce) {
		
		mForceSyncOutfits = bForce;
	}
	
	@Override
    protected void loadStylesUrl()
    {
		// Only page one runs the freshness test. Later pages of a download already in progress go
		// straight to the base loader, and the done flag set on page one stays in effect.
		if (mCurPage > 1) {
			super.loadStylesUrl();
			return;
		}
		
		boolean bAlreadySynced = false;
		
		// Sorting by sync_date ascending with a limit of 1 returns the row synced longest ago, so
		// the table counts as fresh only if even its oldest row is. SQLite sorts NULLs first, so a
		// row with no sync_date is the one picked, and it fails the null check below.
		Cursor styleCursor = mDbHelper.getDb().query("style", new String[]{"*"}, null, new String[]{}, null, null, "sync_date", "1");
		StyleModel style = new StyleModel();
		// When the table is empty, the newly built model is tested instead of a stored row.
		styleCursor.moveToFirst();
		if (!styleCursor.isAfterLast())
			style = StyleModel.fromCursor(styleCursor);
		styleCursor.close();
		
		// Example: the cut-off is now minus 80 hours. An oldest row synced 79 hours ago compares
		// as later than the cut-off (compareTo >= 0), so styles are skipped; a row synced 81 hours
		// ago triggers a download.
		if ((style.getId() != 0) && (style.getSyncDate() != null) && (style.getSyncDate().compareTo(Utils.addHours(new Date(), MAX_HOURS_OLD_TO_SYNC_EXTRA_LONG)) >= 0))
			bAlreadySynced = true;
		
		if (bAlreadySynced) {
			System.out.println("---------------------------- skip styles");
			// Calling the overridden next loader directly lets several fresh tables be passed over
			// in one call stack without any request.
			loadColorsUrl();
		}
		else {
			System.out.println("---------------------------- styles");
	        
	        // Set before the request starts, so it stays true even if the download fails;
	        // finishSync checks mFailedWsMap for that case.
	        mDoneStyles = true;
	        
	        super.loadStylesUrl();
		}
    }
	
	@Override
	protected void loadColorsUrl()
	{
		if (mCurPage > 1) {
			super.loadColorsUrl();
			return;
		}
		
		boolean bAlreadySynced = false;
		
		// Same oldest-row test as styles, with the 80-hour cut-off; a skip moves on to brands.
		Cursor colorCursor = mDbHelper.getDb().query("color", new String[]{"*"}, null, new String[]{}, null, null, "sync_date", "1");
		ColorModel color = new ColorModel();
		colorCursor.moveToFirst();
		if (!colorCursor.isAfterLast())
			color = ColorModel.fromCursor(colorCursor);
		colorCursor.close();
		
		if ((color.getId() != 0) && (color.getSyncDate() != null) && (color.getSyncDate().compareTo(Utils.addHours(new Date(), MAX_HOURS_OLD_TO_SYNC_EXTRA_LONG)) >= 0))
			bAlreadySynced = true;
		
		if (bAlreadySynced) {
			System.out.println("---------------------------- skip colors");
			loadBrandsUrl();
		}
		else {
			System.out.println("---------------------------- colors");
			
			mDoneColors = true;
	        
	        super.loadColorsUrl();
		}
	}
	
	@Override
	protected void loadBrandsUrl()
	{
		if (mCurPage > 1) {
			super.loadBrandsUrl();
			return;
		}
		
		boolean bAlreadySynced = false;
		
		// Same test for brands; a skip moves on to retailers.
		Cursor brandCursor = mDbHelper.getDb().query("brand", new String[]{"*"}, null, new String[]{}, null, null, "sync_date", "1");
		BrandModel brand = new BrandModel();
		brandCursor.moveToFirst();
		if (!brandCursor.isAfterLast())
			brand = BrandModel.fromCursor(brandCursor);
		brandCursor.close();
		
		if ((brand.getId() != 0) && (brand.getSyncDate() != null) && (brand.getSyncDate().compareTo(Utils.addHours(new Date(), MAX_HOURS_OLD_TO_SYNC_EXTRA_LONG)) >= 0))
			bAlreadySynced = true;
		
		if (bAlreadySynced) {
			System.out.println("---------------------------- skip brands");
			loadRetailersUrl();
		}
		else {
			System.out.println("---------------------------- brands");
			
			mDoneBrands = true;
	        
	        super.loadBrandsUrl();
		}
	}
	
	@Override
	protected void loadRetailersUrl()
	{
		if (mCurPage > 1) {
			super.loadRetailersUrl();
			return;
		}
		
		boolean bAlreadySynced = false;
		
		// Same test for retailers; a skip moves on to fabrics.
		Cursor retailerCursor = mDbHelper.getDb().query("retailer", new String[]{"*"}, null, new String[]{}, null, null, "sync_date", "1");
		RetailerModel retailer = new RetailerModel();
		retailerCursor.moveToFirst();
		if (!retailerCursor.isAfterLast())
			retailer = RetailerModel.fromCursor(retailerCursor);
		retailerCursor.close();
		
		if ((retailer.getId() != 0) && (retailer.getSyncDate() != null) && (retailer.getSyncDate().compareTo(Utils.addHours(new Date(), MAX_HOURS_OLD_TO_SYNC_EXTRA_LONG)) >= 0))
			bAlreadySynced = true;
		
		if (bAlreadySynced) {
			System.out.println("---------------------------- skip retailers");
			loadFabricsUrl();
		}
		else {
			System.out.println("---------------------------- retailers");
			
			mDoneRetailers = true;
	        
	        super.loadRetailersUrl();
		}
	}
	
	@Override
	protected void loadFabricsUrl()
	{
		if (mCurPage > 1) {
			super.loadFabricsUrl();
			return;
		}
		
		boolean bAlreadySynced = false;
		
		// Same test for fabrics; a skip moves on to patterns.
		Cursor fabricCursor = mDbHelper.getDb().query("fabric", new String[]{"*"}, null, new String[]{}, null, null, "sync_date", "1");
		FabricModel fabric = new FabricModel();
		fabricCursor.moveToFirst();
		if (!fabricCursor.isAfterLast())
			fabric = FabricModel.fromCursor(fabricCursor);
		fabricCursor.close();
		
		if ((fabric.getId() != 0) && (fabric.getSyncDate() != null) && (fabric.getSyncDate().compareTo(Utils.addHours(new Date(), MAX_HOURS_OLD_TO_SYNC_EXTRA_LONG)) >= 0))
			bAlreadySynced = true;
		
		if (bAlreadySynced) {
			System.out.println("---------------------------- skip fabrics");
			loadPatternsUrl();
		}
		else {
			System.out.println("---------------------------- fabrics");
			
			mDoneFabrics = true;
	        
	        super.loadFabricsUrl();
		}
	}
	
	@Override
	protected void loadPatternsUrl()
	{
		if (mCurPage > 1) {
			super.loadPatternsUrl();
			return;
		}
		
		boolean bAlreadySynced = false;
		
		// Same test for patterns; a skip moves on to placements.
		Cursor patternCursor = mDbHelper.getDb().query("pattern", new String[]{"*"}, null, new String[]{}, null, null, "sync_date", "1");
		PatternModel pattern = new PatternModel();
		patternCursor.moveToFirst();
		if (!patternCursor.isAfterLast())
			pattern = PatternModel.fromCursor(patternCursor);
		patternCursor.close();
		
		if ((pattern.getId() != 0) && (pattern.getSyncDate() != null) && (pattern.getSyncDate().compareTo(Utils.addHours(new Date(), MAX_HOURS_OLD_TO_SYNC_EXTRA_LONG)) >= 0))
			bAlreadySynced = true;
		
		if (bAlreadySynced) {
			System.out.println("---------------------------- skip patterns");
			loadPlacementsUrl();
		}
		else {
			System.out.println("---------------------------- patterns");
			
			mDonePatterns = true;
	        
	        super.loadPatternsUrl();
		}
	}
	
	@Override
	protected void loadPlacementsUrl()
	{
		if (mCurPage > 1) {
			super.loadPlacementsUrl();
			return;
		}
		
		boolean bAlreadySynced = false;
		
		// Same test for placements, the last lookup table; a skip moves on to the public
		// street-style looks.
		Cursor placementCursor = mDbHelper.getDb().query("placement", new String[]{"*"}, null, new String[]{}, null, null, "sync_date", "1");
		PlacementModel placement = new PlacementModel();
		placementCursor.moveToFirst();
		if (!placementCursor.isAfterLast())
			placement = PlacementModel.fromCursor(placementCursor);
		placementCursor.close();
		
		if ((placement.getId() != 0) && (placement.getSyncDate() != null) && (placement.getSyncDate().compareTo(Utils.addHours(new Date(), MAX_HOURS_OLD_TO_SYNC_EXTRA_LONG)) >= 0))
			bAlreadySynced = true;
		
		if (bAlreadySynced) {
			System.out.println("---------------------------- skip placements");
			loadStreetStylesUrl();
		}
		else {
			System.out.println("---------------------------- placements");
			
			mDonePlacements = true;
	        
	        super.loadPlacementsUrl();
		}
	}
	
	@Override
	protected void loadStreetStylesUrl()
	{
		if (mCurPage > 1) {
			super.loadStreetStylesUrl();
			return;
		}
		
		boolean bAlreadySynced = false;
		
		// Public street-style looks are rows with user_id 0 whose type matches 'Streetstyle'
		// ignoring case; the oldest of them by sync_date decides freshness.
		Cursor streetStyleCursor = mDbHelper.getDb().query("look", new String[]{"*"}, "user_id=?  AND LOWER(type) = LOWER(?)", new String[]{ "0", "Streetstyle" }, null, null, "sync_date", "1");
		
		streetStyleCursor.moveToFirst();
		
		long entryId = 0;
		Date syncDate = null;
		
		if (!streetStyleCursor.isAfterLast()) {
			
			// getColumnIndex returns -1 for an absent column, so entry_id falls back to 0 and
			// sync_date to null; either value forces a download.
			entryId = streetStyleCursor.getColumnIndex("entry_id") >= 0 ? streetStyleCursor.getLong(streetStyleCursor.getColumnIndex("entry_id")) : 0;
			syncDate = streetStyleCursor.getColumnIndex("sync_date") >= 0 ? Utils.dateFromSqlDateTime(streetStyleCursor.getString(streetStyleCursor.getColumnIndex("sync_date"))) : null;
		}
		
		streetStyleCursor.close();
				
		// Looks use the 8-hour cut-off: an oldest look synced 7 hours ago is skipped, and one
		// synced 9 hours ago is downloaded again.
		if ((entryId != 0) && (syncDate != null) && (syncDate.compareTo(Utils.addHours(new Date(), MAX_HOURS_OLD_TO_SYNC_LONG)) >= 0))			
			bAlreadySynced = true;
		
		if (bAlreadySynced) {
			System.out.println("---------------------------- skip street styles");
			
			loadCommunityOutfitsUrl();
		}
		else {
			System.out.println("---------------------------- street styles");
			
			mDoneStreetStyles = true;
	        
	        super.loadStreetStylesUrl();
		}
	}
	
	@Override
	protected void loadCommunityOutfitsUrl()
	{
		if (mCurPage > 1) {
			super.loadCommunityOutfitsUrl();
			return;
		}
		
		boolean bAlreadySynced = false;
		
		// Same test as street styles, but filtered on type 'Outfit' with user_id 0.
		Cursor communityOutfitCursor = mDbHelper.getDb().query("look", new String[]{"*"}, "user_id=?  AND LOWER(type) = LOWER(?)", new String[]{ "0", "Outfit" }, null, null, "sync_date", "1");
		
		communityOutfitCursor.moveToFirst();
		
		long entryId = 0;
		Date syncDate = null;
		
		if (!communityOutfitCursor.isAfterLast()) {
			
			entryId = communityOutfitCursor.getColumnIndex("entry_id") >= 0 ? communityOutfitCursor.getLong(communityOutfitCursor.getColumnIndex("entry_id")) : 0;
			syncDate = communityOutfitCursor.getColumnIndex("sync_date") >= 0 ? Utils.dateFromSqlDateTime(communityOutfitCursor.getString(communityOutfitCursor.getColumnIndex("sync_date"))) : null;
		}
		
		communityOutfitCursor.close();
		
		if ((entryId != 0) && (syncDate != null) && (syncDate.compareTo(Utils.addHours(new Date(), MAX_HOURS_OLD_TO_SYNC_LONG)) >= 0))			
			bAlreadySynced = true;
		
		if (bAlreadySynced) {
			System.out.println("---------------------------- skip community outfits");
			
			loadMySavedLooksUrl();
		}
		else {
			System.out.println("---------------------------- community outfits");
			
			mDoneCommunityOutfits = true;
	        
	        super.loadCommunityOutfitsUrl();
		}
	}
	
	@Override
	protected void loadMySavedLooksUrl()
	{
		if (mCurPage > 1) {
			super.loadMySavedLooksUrl();
			return;
		}
		
		boolean bAlreadySynced = false;
		
		// Saved looks are all looks owned by the signed-in user, of any type; the user id is
		// turned into a string for the bind argument.
		Cursor mySavedLookCursor = mDbHelper.getDb().query("look", new String[]{"*"}, "user_id=?", new String[]{"" + mLoginData.getUserId() }, null, null, "sync_date", "1");
		
		mySavedLookCursor.moveToFirst();
		
		long entryId = 0;
		Date syncDate = null;
		
		if (!mySavedLookCursor.isAfterLast()) {
			
			entryId = mySavedLookCursor.getColumnIndex("entry_id") >= 0 ? mySavedLookCursor.getLong(mySavedLookCursor.getColumnIndex("entry_id")) : 0;
			syncDate = mySavedLookCursor.getColumnIndex("sync_date") >= 0 ? Utils.dateFromSqlDateTime(mySavedLookCursor.getString(mySavedLookCursor.getColumnIndex("sync_date"))) : null;
		}
		
		mySavedLookCursor.close();
		
		if ((entryId != 0) && (syncDate != null) && (syncDate.compareTo(Utils.addHours(new Date(), MAX_HOURS_OLD_TO_SYNC_LONG)) >= 0))			
			bAlreadySynced = true;
		
		if (bAlreadySynced) {
			System.out.println("---------------------------- skip saved looks");
			
			loadClosetItemsUrl();
		}
		else {
			System.out.println("---------------------------- saved looks");
			
			mDoneMySavedLooks = true;
	        
	        super.loadMySavedLooksUrl();
		}
	}
	
	@Override
	protected void loadClosetItemsUrl()
	{
		if (mCurPage > 1) {
			super.loadClosetItemsUrl();
			return;
		}
		
		boolean bAlreadySynced = false;
		
		// The first element of the helper's list is treated as the oldest item; an empty list
		// leaves a newly built model to be tested.
		ArrayList<ClosetItemModel> closetItems = mDbHelper.selectOldestUserClosetItems(mLoginData.getUserId());
		ClosetItemModel closetItem;
		if (closetItems.size() > 0) {
			closetItem = closetItems.get(0);
		}
		else {
			closetItem = new ClosetItemModel();
		}
		
		// Unless mForceSyncItems is set, the 4-hour cut-off applies: items whose oldest sync was 3
		// hours ago are skipped, and items synced 5 hours ago are downloaded.
		if ((closetItem.getId() != 0) && (closetItem.getSyncDate() != null) && (!mForceSyncItems) && (closetItem.getSyncDate().compareTo(Utils.addHours(new Date(), MAX_HOURS_OLD_TO_SYNC_SHORT)) >= 0))
			bAlreadySynced = true;
		
		if (bAlreadySynced) {
			System.out.println("---------------------------- skip closet items");
			loadUserOutfitsUrl();
		}
		else {
			System.out.println("---------------------------- closet items");
			
			mDoneClosetItems = true;
	        
	        super.loadClosetItemsUrl();
		}
	}
	
	@Override
	protected void loadUserOutfitsUrl()
	{
		if (mCurPage > 1) {
			super.loadUserOutfitsUrl();
			return;
		}
		
		boolean bAlreadySynced = false;
		
		ArrayList<OutfitModel> outfits = mDbHelper.selectOldestUserOutfits(mLoginData.getUserId());
		OutfitModel outfit;
		if (outfits.size() > 0)
			outfit = outfits.get(0);
		else
			outfit = new OutfitModel();
		
		// Same rule as closet items, with mForceSyncOutfits as the override.
		if ((outfit.getId() != 0) && (outfit.getSyncDate() != null) && (!mForceSyncOutfits) && (outfit.getSyncDate().compareTo(Utils.addHours(new Date(), MAX_HOURS_OLD_TO_SYNC_SHORT)) >= 0))
			bAlreadySynced = true;
		
		if (bAlreadySynced) {
			System.out.println("---------------------------- skip outfits");
			// Skipping the last step ends the run here, so this path never reaches the base
			// class's later steps.
			finishSync();
		}
		else {
			System.out.println("---------------------------- outfits");
			
			mDoneOutfits = true;
	        
	        super.loadUserOutfitsUrl();
		}
	}
	
	@Override
	protected void loadEventsUrl()
	{
		// Reaching the events step ends the run instead of loading events.
		System.out.println("---------------------------- NO events -> finishing");
		finishSync();
	}
	
	@Override
	protected void finishSync() {
		
		System.out.println("SyncManagerForService - Finish Sync ------------ ");
		
		//  delete old content
        try {
        	
        	// Each lookup table is trimmed only if this run downloaded it and its service is not
        	// in mFailedWsMap, so skipped or failed tables keep their rows.
        	if (mDoneStyles && !mFailedWsMap.containsKey(StyliticsCommon.Services.STYLES.id))
        		mDbHelper.deleteNomenclatures("style", MAX_MINS_OLD_TO_DELETE_SHORT);
        	if (mDoneColors && !mFailedWsMap.containsKey(StyliticsCommon.Services.COLORS.id))
        		mDbHelper.deleteNomenclatures("color", MAX_MINS_OLD_TO_DELETE_SHORT);
        	if (mDoneBrands && !mFailedWsMap.containsKey(StyliticsCommon.Services.BRANDS.id))
        		mDbHelper.deleteNomenclatures("brand", MAX_MINS_OLD_TO_DELETE_SHORT);
        	if (mDoneRetailers && !mFailedWsMap.containsKey(StyliticsCommon.Services.RETAILERS.id))
        		mDbHelper.deleteNomenclatures("retailer", MAX_MINS_OLD_TO_DELETE_SHORT);
			if (mDoneFabrics && !mFailedWsMap.containsKey(StyliticsCommon.Services.FABRICS.id))
				mDbHelper.deleteNomenclatures("fabric", MAX_MINS_OLD_TO_DELETE_SHORT);
			if (mDonePatterns && !mFailedWsMap.containsKey(StyliticsCommon.Services.PATTERNS.id))
				mDbHelper.deleteNomenclatures("pattern", MAX_MINS_OLD_TO_DELETE_SHORT);
			if (mDonePlacements && !mFailedWsMap.containsKey(StyliticsCommon.Services.PLACEMENTS.id))
				mDbHelper.deleteNomenclatures("placement", MAX_MINS_OLD_TO_DELETE_SHORT);
			
			// Deletes rows at least 2 minutes older than the newest sync_date within the same
			// filtered set of looks. Example: newest 10:30:00 gives a cut-off of 10:28:00.
			final String DELETE_RESIDUALS_CLAUSE = "STRFTIME('%s', sync_date) <= ( SELECT MAX(STRFTIME('%s', sync_date, '" + MAX_MINS_OLD_TO_DELETE_SHORT + " minute')) FROM look WHERE ";
			
			// The clause leaves its subquery open; the appended filter closes it and then repeats
			// outside it. The first two bind values feed the subquery and the last two feed the
			// outer WHERE, so only public street-style looks are compared and deleted.
			if (mDoneStreetStyles && !mFailedWsMap.containsKey(StyliticsCommon.Services.STREETSTYLES.id))
				mDbHelper.getDb().delete("look", DELETE_RESIDUALS_CLAUSE + "user_id=?  AND LOWER(type) = LOWER(?) ) AND user_id=?  AND LOWER(type) = LOWER(?)", new String[]{ "0", "Streetstyle", "0", "Streetstyle" });
			if (mDoneCommunityOutfits && !mFailedWsMap.containsKey(StyliticsCommon.Services.COMMUNITY_OUTFITS.id))
				mDbHelper.getDb().delete("look", DELETE_RESIDUALS_CLAUSE + "user_id=?  AND LOWER(type) = LOWER(?) ) AND user_id=?  AND LOWER(type) = LOWER(?)", new String[]{ "0", "Outfit", "0", "Outfit" });
			// For saved looks, both the subquery and the outer filter use the signed-in user's id,
			// so other users' and public looks are untouched.
			if (mDoneMySavedLooks && !mFailedWsMap.containsKey(StyliticsCommon.Services.SAVED_LOOKS.id))
				mDbHelper.getDb().delete("look", DELETE_RESIDUALS_CLAUSE + "user_id=? ) AND user_id=?", new String[]{ "" + mLoginData.getUserId(), "" + mLoginData.getUserId() });
			
        	// Unlike the look clause, this subquery takes the newest sync_date across the whole
        	// closet_item table; only the outer condition limits deletion to the current user.
        	final String DELETE_ITEMS_RESIDUALS_CLAUSE = "STRFTIME('%s', sync_date) <= ( SELECT MAX(STRFTIME('%s', sync_date, '" + MAX_MINS_OLD_TO_DELETE_SHORT + " minute')) FROM closet_item )";
			
			if (mDoneClosetItems && !mFailedWsMap.containsKey(StyliticsCommon.Services.USER_ITEMS.id))
				mDbHelper.getDb().delete("closet_item", DELETE_ITEMS_RESIDUALS_CLAUSE + " AND user_id=?", new String[]{ "" + mLoginData.getUserId() });
			
			// Same form as the closet clause: the newest sync_date is taken over all outfits, and
			// deletion is limited to the current user.
			final String DELETE_OUTFITS_RESIDUALS_CLAUSE = "STRFTIME('%s', sync_date) <= ( SELECT MAX(STRFTIME('%s', sync_date, '" + MAX_MINS_OLD_TO_DELETE_SHORT + " minute')) FROM outfit )";
			
			if (mDoneOutfits && !mFailedWsMap.containsKey(StyliticsCommon.Services.USER_OUTFITS.id))
				mDbHelper.getDb().delete("outfit", DELETE_OUTFITS_RESIDUALS_CLAUSE + " AND user_id=?", new String[]{ "" + mLoginData.getUserId() });
				
        	// Observers hear about a change to the look table only when public looks were
        	// downloaded; saved-look, closet and outfit deletions raise no message here.
        	if (mDoneStreetStyles || mDoneCommunityOutfits) {
        		
        		mDbHelper.getObservable().setChanged();
				mDbHelper.getObservable().notifyObservers(new DbChangeMessage("look", DbChangeMessage.ACTION.Update, null));
        	}
        }
        catch (Exception e) {
        	
        	// An exception in any deletion skips the deletions after it but is only printed, so
        	// super.finishSync below still runs.
        	e.printStackTrace();
        }
		
		super.finishSync();
	}

}
