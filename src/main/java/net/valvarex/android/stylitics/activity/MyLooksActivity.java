/*
 * Look book screen that shows the logged-in user's own looks, because getUserId_2 returns the
 * login data's user id.
 */
package net.valvarex.android.stylitics.activity;

import android.os.Bundle;

/*
 * Activity that shows user looks book view.
 */

public class MyLooksActivity extends BaseLookBookActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public long getUserId_2() {
		return mApplication.getLoginData().getUserId();
	}
}
