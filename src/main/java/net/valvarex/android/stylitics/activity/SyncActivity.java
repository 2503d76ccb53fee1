/*
 * Runs the initial data sync after login and blocks the user on a progress screen until it ends.
 * On first creation it starts LoaderService with flags chosen by whether a positive service id
 * came in the launching intent, dims the step labels and spins an image. The service's
 * DbChangeMessage notifications arrive through update(). "progress" messages brighten labels via
 * onSyncProgress, with mLastProgress carrying the previous value between calls. "sync_finish"
 * either clears the login and returns to sign-in on failure, or stores the sync date and opens the
 * after-login screen.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.Observable;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.LoginStorageManager;
import net.valvarex.android.stylitics.service.LoaderService;
import net.valvarex.android.stylitics.util.Utils;

public class SyncActivity extends BaseActivity {
    public static final String LOG_TAG = SyncActivity.class.getSimpleName();

    public static final String EXTRA_START_FROM_SERVICE_ID = "start_from_service_id";

    private TextView mTvLoadingItems;
    private TextView mTvLoadingOutfits;
    private TextView mTvLoadingCalendar;
    private TextView mTvLoadingLookbook;
    private TextView mTvLoadingServices;
    private TextView mTvLoadingStats;
    private ImageView mIvC;

    /**
     * Progress value from the previous onSyncProgress call; a label only animates when the new
     * value is strictly greater than this.
     */
    private int mLastProgress = 0;

    private LoginStorageManager mLoginStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sync);

        init();

        // Keeps the display awake while this window is shown, so the device does not sleep partway
        // through a long sync.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mLoginStorage = new LoginStorageManager(getApplicationContext());

        // A recreated activity (for example after rotation) has a saved state and does not start a
        // second load; the service already running keeps posting progress.
        if(savedInstanceState == null) {
            // Start loading app data
            int startFromServiceId = getIntent().getIntExtra(EXTRA_START_FROM_SERVICE_ID, 0);

            Intent intent = new Intent(this, LoaderService.class);
            intent.putExtra("load_what", 31);

            // A positive id turns on use_since, replace_mode and stop_on_fail and adds
            // skip_if_not_old; otherwise the first three are sent as false and skip_if_not_old is
            // not set at all.
            if (startFromServiceId > 0) {
                intent.putExtra("use_since", true);
                intent.putExtra("replace_mode", true);
                intent.putExtra("stop_on_fail", true);
                intent.putExtra("skip_if_not_old", true);
            } else {
                intent.putExtra("use_since", false);
                intent.putExtra("replace_mode", false);
                intent.putExtra("stop_on_fail", false);
            }

            startService(intent);
        }
    }

    /**
     * Must run after setContentView, since every findViewById here needs the inflated layout.
     */
    private void init() {
        mTvLoadingItems = (TextView) findViewById(R.id.loading_items);
        mTvLoadingOutfits = (TextView) findViewById(R.id.loading_outfits);
        mTvLoadingCalendar = (TextView) findViewById(R.id.loading_calendar);
        mTvLoadingLookbook = (TextView) findViewById(R.id.loading_lookbook);
        mTvLoadingServices = (TextView) findViewById(R.id.loading_services);
        mTvLoadingStats = (TextView) findViewById(R.id.loading_stats);

        // 0.3 is the dimmed "not reached yet" state; onSyncProgress animates each label to 1.0 as
        // its threshold is passed.
        mTvLoadingItems.setAlpha(0.3f);
        mTvLoadingOutfits.setAlpha(0.3f);
        mTvLoadingCalendar.setAlpha(0.3f);
        mTvLoadingLookbook.setAlpha(0.3f);
        mTvLoadingServices.setAlpha(0.3f);
        mTvLoadingStats.setAlpha(0.3f);

        ImageView ivBackground = (ImageView) findViewById(R.id.iv_background);
        int bgDrawable;
        // Compared on the literal so a null gender does not throw; any value other than "male", in
        // any letter case, gets the default background.
        if ("male".equalsIgnoreCase(mApplication.getLoginData().getGender())) {
            bgDrawable = R.drawable.reside_background_male;
        } else {
            bgDrawable = R.drawable.reside_background;
        }
        ivBackground.setImageDrawable(Utils.loadBitmapDrawableRGB565(this, bgDrawable));

        mIvC = (ImageView) findViewById(R.id.image_c);
        // Pivot at half width and half height of the view itself, so the image spins in place;
        // linear interpolation keeps the speed constant, one turn per 3000 ms, repeated forever.
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(3000);
        mIvC.setAnimation(anim);
        mIvC.startAnimation(anim);
    }

    /**
     * Not calling super swallows the back press, so the user cannot leave this screen while the
     * sync runs.
     */
    @Override
    public void onBackPressed() {
        // Going back is disabled while syncing
    }

    /*
     * Fades in the loading labels as the sync progress passes each step:
     * 100 - items, 200 - calendar, 300 - lookbook,
     * 400 - outfits, 500 - stats, 600 - services
     */
    private void onSyncProgress(int progress) {
        // The null checks cover calls made before init() has bound the views. Example: previous
        // 150, new 250: items (>=100) and calendar (>=200) animate, the rest stay dim.
        if (progress >= 100 && mLastProgress < progress && mTvLoadingItems != null) {
            mTvLoadingItems.animate().alpha(1.0f).start();
        }
        if (progress >= 200 && mLastProgress < progress && mTvLoadingCalendar != null) {
            mTvLoadingCalendar.animate().alpha(1.0f).start();
        }
        if (progress >= 300 && mLastProgress < progress && mTvLoadingLookbook != null) {
            mTvLoadingLookbook.animate().alpha(1.0f).start();
        }
        if (progress >= 400 && mLastProgress < progress && mTvLoadingOutfits != null) {
            mTvLoadingOutfits.animate().alpha(1.0f).start();
        }
        if (progress >= 500 && mLastProgress < progress && mTvLoadingStats != null) {
            mTvLoadingStats.animate().alpha(1.0f).start();
        }
        if (progress >= 600 && mLastProgress < progress && mTvLoadingServices != null) {
            mTvLoadingServices.animate().alpha(1.0f).start();
        }

        // Stored even when nothing animated, so a lower value lowers the baseline for the next
        // call.
        mLastProgress = progress;
    }


    @Override
    public void update(Observable observable, Object data) {
        // Messages of any other type, or arriving while no user id above 0 is set, are ignored.
        if (data instanceof DbChangeMessage &&
                mApplication.getLoginData().getUserId() > 0) {
            final DbChangeMessage dbMessage = (DbChangeMessage) data;
            // Both message kinds handled below must carry a LoaderService.LoaderResult in
            // getWhat(), or this cast throws ClassCastException.
            final LoaderService.LoaderResult loaderResult = (LoaderService.LoaderResult) dbMessage.getWhat();

            if (dbMessage.getTableName().equals("progress")) {
                // Progress seen while in the background is dropped and mLastProgress is not moved.
                // Example: last value 100, 200 and 300 missed, then 400 arrives: calendar,
                // lookbook and outfits all fade in at once.
                if (!isOnBackground) {
                    onSyncProgress(loaderResult.progress);
                }
            } else if (dbMessage.getTableName().equals("sync_finish")) {
                if (! loaderResult.success) {
                    Toast.makeText(this, getString(R.string.fail), Toast.LENGTH_SHORT).show();

                    // Both login objects are cleared so the sign-in screen starts without a user.
                    mApplication.setLoggedUser(null);
                    mApplication.setLoginData(null);

                    // We failed to load the content
                    startSingleActivity(SignInActivity.class);
                    // Finishing keeps the sync screen out of the back stack.
                    finish();
                } else {
                    if (!isOnBackground) {
                        // 700 is above the highest threshold (600), so every label still dim fades
                        // in.
                        onSyncProgress(700);
                    }

                    // Stored as an SQL datetime string via Utils, on success only.
                    mLoginStorage.setLastSyncDate(Utils.dateToSqlDateTime(new Date()));

                    // Sync finished, continue to the after-login screen
                    startSingleActivity(mApplication.getAfterLoginClass());
                    finish();
                }
            }
        }
    }
}
