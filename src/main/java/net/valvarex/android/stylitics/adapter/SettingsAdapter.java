/*
 * A settings list adapter with rows of three kinds. Link and Text rows share an inflated text
 * view, and Checkbox rows get a checked text view built and styled in code. The view type is the
 * model's SettingsType ordinal, so ListView only recycles views of the same kind. The count passed
 * to the constructor has to cover every ordinal in use. getView returns null for any other
 * SettingsType.
 */
package net.valvarex.android.stylitics.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.custom.PlushCheckedTextView;
import net.valvarex.android.stylitics.data.model.SettingsListModel;
import net.valvarex.android.stylitics.util.Typefaces;
import net.valvarex.android.stylitics.util.Utils;

public class SettingsAdapter extends BaseAdapter {
    private ArrayList<SettingsListModel> mSettings = new ArrayList<SettingsListModel>();
    private SettingsListModel mSett;
    /**
     * Must be greater than every ordinal getItemViewType returns, because ListView expects view
     * types from 0 to count minus one.
     */
    private int mViewTypesCount;

    public SettingsAdapter(ArrayList<SettingsListModel> settings, int viewTypesCount) {
        mSettings = settings;
        mViewTypesCount = viewTypesCount;
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal is used directly as the view type.
        return getItem(position).getSettingsType().ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return mViewTypesCount;
    }

    @Override
    public int getCount() {
        return mSettings.size();
    }

    @Override
    public SettingsListModel getItem(int position) {
        return mSettings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stays null if the type is none of Link, Text or Checkbox.
        View convView = null;

        SettingsListModel settingsModel = getItem(position);
        // Link and Text share one layout; getViewTypeText then sets the look that differs between
        // them.
        if (settingsModel.getSettingsType() == SettingsListModel.SettingsType.Link || settingsModel.getSettingsType() == SettingsListModel.SettingsType.Text) {
            convView = getViewTypeText(position, convertView, parent);
        }
        else if (settingsModel.getSettingsType() == SettingsListModel.SettingsType.Checkbox) {
            convView = getViewTypeCheckbox(position, convertView, parent);
        }

        return convView;
    }

    private View getViewTypeText(int position, View convertView, ViewGroup parent) {
        PlusTextView settingsView;

        if (convertView == null) {
            settingsView = (PlusTextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple_1, parent, false);
        } else {
            // The cast relies on ListView passing back only views of this row's type, and both
            // Link and Text rows are PlusTextView.
            settingsView = (PlusTextView) convertView;
        }

        mSett = getItem(position);
        settingsView.setText(mSett.getText());
        // Text rows get no drawable and the window background, while Link rows get a right arrow
        // on a transparent background. Both branches set both properties, so a reused view never
        // keeps the other look.
        if (mSett.getSettingsType() == SettingsListModel.SettingsType.Text) {
            settingsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            settingsView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.window_background));
        }
        else {
            settingsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_arrow_right_gray, 0);
            settingsView.setBackgroundColor(parent.getContext().getResources().getColor(android.R.color.transparent));
        }

        return settingsView;
    }

    @SuppressWarnings("ConstantConditions")
    private View getViewTypeCheckbox(int position, View convertView, ViewGroup parent) {
        PlushCheckedTextView settingsView;

        // Styling happens only when the view is created; a reused view keeps it, and only the text
        // and checked state are rebound below.
        if (convertView == null) {
            final Context ctx = parent.getContext();
            settingsView = new PlushCheckedTextView(ctx);

            settingsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fashion_list_check, 0, 0, 0);

            settingsView.setCompoundDrawablePadding(ctx.getResources().getDimensionPixelSize(R.dimen.general_spacing_correction));

            settingsView.setGravity(Gravity.CENTER_VERTICAL);
            // 10 dp padding on the sides and 18 dp at the top and bottom.
            final int padding10 = (int) Utils.convertDpToPixel(10, ctx);
            final int padding18 = (int) Utils.convertDpToPixel(18, ctx);
            settingsView.setPadding(padding10, padding18, padding10, padding18);
            settingsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            settingsView.setTextColor(Color.BLACK);
            settingsView.setTypeface(Typefaces.get(ctx, "FTN45.otf"));
        } else {
            settingsView = (PlushCheckedTextView) convertView;
        }

        mSett = getItem(position);
        settingsView.setText(mSett.getText());
        // The check only reflects the model; this adapter sets no click handling.
        settingsView.setChecked(mSett.isChecked());

        return settingsView;
    }
}
