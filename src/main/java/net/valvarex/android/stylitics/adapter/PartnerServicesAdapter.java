/*
 * Renders partner service rows, each with a title, a subtitle and an icon showing whether the row
 * can be chosen. getView reuses recycled rows through a ViewHolder stored in the view tag. It asks
 * isEnabled to pick the icon, so one rule decides both clickability and the lock icon. The model
 * list is the same one handed to ArrayAdapter.
 */
package net.valvarex.android.stylitics.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.PartnerServicesModel;

public class PartnerServicesAdapter extends ArrayAdapter<PartnerServicesModel>
{
	@SuppressWarnings("unused") private static final String TAG = PartnerServicesAdapter.class.getSimpleName();

	private List<PartnerServicesModel> mServicesList = new ArrayList<PartnerServicesModel>();
	private Context mCtx;

	public PartnerServicesAdapter(Context context, int textViewResourceId, List<PartnerServicesModel> objects)
	{
		super(context, textViewResourceId, objects);

		mServicesList = objects;
		mCtx = context;
	}

	/**
	 * Caches a row's child views so findViewById runs only when the row is first inflated.
	 */
	class ViewHolder
	{
		PlusTextView categoryName;
		PlusTextView categoryInfo;
		ImageView icon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.services_category_item, parent, false);

			holder = new ViewHolder();

			holder.categoryName = (PlusTextView) convertView.findViewById(R.id.text1);
			holder.categoryInfo = (PlusTextView) convertView.findViewById(R.id.text2);
			holder.icon = (ImageView) convertView.findViewById(R.id.services_right_arrow);

			// Storing the holder in the tag lets later calls with this recycled view skip the
			// lookups.
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// Text is set on every call, because a recycled row still shows the previous item's
		// values.
		holder.categoryName.setText(mServicesList.get(position).getTitle());
		holder.categoryInfo.setText(mServicesList.get(position).getSubTitle());

		// Disabled rows get the private-circle icon, and enabled rows get the gray right arrow.
		if (isEnabled(position) == false) holder.icon.setImageDrawable(mCtx.getResources().getDrawable(R.drawable.icn_private_circle));
		else holder.icon.setImageDrawable(mCtx.getResources().getDrawable(R.drawable.icn_arrow_right_gray_big));

		return convertView;
	}

	/**
	 * The list asks this whether a row accepts taps. A null or empty image URL, or one containing
	 * "missing", makes the row disabled.
	 */
	@Override
	public boolean isEnabled(int position)
	{
		PartnerServicesModel service = mServicesList.get(position);

		// A service without a real image is treated as unavailable
		return !TextUtils.isEmpty(service.getImageUrl()) && !service.getImageUrl().contains("missing");
	}
}
