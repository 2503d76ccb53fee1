/*
 * Shows the profile menu as a list of three links, each of which opens a separate profile screen,
 * plus a title-bar button that opens an info dialog. A tapped row is matched to its screen by
 * comparing the row's text with the same string resources used to build it.
 */
package net.valvarex.android.stylitics.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.adapter.SettingsAdapter;
import net.valvarex.android.stylitics.data.model.SettingsListModel;
import net.valvarex.android.stylitics.fragment.DialogInfoFragment;

public class ProfileActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private ArrayList<SettingsListModel> mSettingsList = new ArrayList<SettingsListModel>();
	private SettingsAdapter mAdapter;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_main_overlap_content);
		initContent(R.layout.layout_listview);
		
		mTitleBar.setTitle(getString(R.string.my_profile));
		mTitleBar.showButton(this, getResources().getDrawable(R.drawable.icn_info));
		
		showBackButton();
		
		init();
	}

	private void init() {
		mListView = (ListView) findViewById(android.R.id.list);

		// The numeric ids are not used for navigation; onItemClick decides by the row text.
		mSettingsList.add(new SettingsListModel(1, SettingsListModel.SettingsType.Link, getString(R.string.my_basic_info)));
		mSettingsList.add(new SettingsListModel(2, SettingsListModel.SettingsType.Link, getString(R.string.my_lifestyle)));
		mSettingsList.add(new SettingsListModel(3, SettingsListModel.SettingsType.Link, getString(R.string.my_sizing)));

		// Sets the top padding to the title bar height, replacing any padding the layout had.
		mListView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.titlebar_height), 0, 0);
		mListView.setClipToPadding(false);
		
		mAdapter = new SettingsAdapter(mSettingsList, SettingsListModel.SettingsType.values().length);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		try {
			SettingsListModel settingsModel = mSettingsList.get(position);
			String viewText = settingsModel.getText();

			// Text comparison means the first matching string wins, and a row whose text matches
			// none of the three does nothing.
			if (viewText.equals(getString(R.string.my_basic_info))) {
				startSingleActivity(ProfileBasicActivity.class);
			} else if (viewText.equals(getString(R.string.my_lifestyle))) {
				startSingleActivity(ProfileLifestyleActivity.class);
			} else if (viewText.equals(getString(R.string.my_sizing))) {
				startSingleActivity(ProfileSizingActivity.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			// Only the title bar's first button is handled; clicks from any other view are
			// ignored.
			case R.id.titlebar_btn1:
				DialogInfoFragment dialog = DialogInfoFragment.newInstance(getString(R.string.my_prifile_info));
				dialog.show(getSupportFragmentManager(), "info");
				break;
		}
	}

}
