/*
 * Shows a horizontal strip of outfit cards in a RecyclerView. Each card is built in code as a
 * FrameLayout: a collage of the outfit's closet item images, a cover photo on top of it, a
 * transparent mask that takes taps, and a cover toggle button in the bottom-left corner. Binding
 * fills the collage, loads the cover when one exists, and shows either the cover or the collage.
 * The showing flag is stored on the OutfitModel, so the choice survives when cards are recycled.
 */
package net.valvarex.android.stylitics.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.activity.HelperOutfitAddEdit;
import net.valvarex.android.stylitics.custom.CheckableImageButton;
import net.valvarex.android.stylitics.custom.CollageView;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.CollageViewEntryModel;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.util.Utils;

public class CommunityRecyclerAdapter extends RecyclerView.Adapter<CommunityRecyclerAdapter.ViewHolder> {

	private ArrayList<OutfitModel> mItems = new ArrayList<OutfitModel>();
	private IRecyclerAdapterCallbacks mDelegate;
	private DisplayImageOptions mImageOptions;

	public CommunityRecyclerAdapter(ArrayList<OutfitModel> items, IRecyclerAdapterCallbacks delegate, DisplayImageOptions imageOptions) {
		mItems = items;
		mDelegate = delegate;
		mImageOptions = imageOptions;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		int generalSpacing = parent.getResources().getDimensionPixelSize(R.dimen.general_spacing);

		CollageView collageView = new CollageView(parent.getContext());
		// Ids are set on each child so that ViewHolder can find them with findViewById.
		collageView.setId(R.id.collage_view);
		View mask = new View(parent.getContext());
		mask.setId(R.id.collage_view_mask);
		ImageView imageView = new ImageView(parent.getContext());
		imageView.setId(R.id.image);
		CheckableImageButton btnCover = new CheckableImageButton(parent.getContext());
		btnCover.setId(R.id.action_cover_photo);
		btnCover.setImageResource(R.drawable.icn_cover_photo);
		btnCover.setBackgroundResource(R.drawable.grill_selector);
		btnCover.setPadding(generalSpacing, generalSpacing, generalSpacing, generalSpacing);
		FrameLayout.LayoutParams lpBtnCover = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
				);
		// Places the cover toggle in the card's bottom-left corner.
		lpBtnCover.gravity = Gravity.BOTTOM | Gravity.LEFT;
		btnCover.setLayoutParams(lpBtnCover);

		FrameLayout flContainer = new FrameLayout(parent.getContext());
		// Later children draw on top: the mask covers both images and receives taps, and the cover
		// button sits above the mask so it stays clickable.
		flContainer.addView(collageView);
		flContainer.addView(imageView);
		flContainer.addView(mask);
		flContainer.addView(btnCover);

		// The card width comes from the outfit image height dimension, and the card fills the
		// strip's height.
		int width = getItemWidth(parent.getContext());
		int space = (int) Utils.convertDpToPixel(5, parent.getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
		// Five dp on each side, so neighbouring cards are ten dp apart.
		lp.setMargins(space, 0, space, 0);
		flContainer.setLayoutParams(lp);

		return new ViewHolder(flContainer);
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
		final OutfitModel outfitModel = mItems.get(position);
		ArrayList<ClosetItemModel> closetItems = outfitModel.getClosetItems();
		ArrayList<CollageViewEntryModel> collageElements = new ArrayList<CollageViewEntryModel>();
		// A null item list yields an empty collage instead of failing.
		if (closetItems != null) {
			for (ClosetItemModel closetItem : closetItems) {
				collageElements.add(new CollageViewEntryModel(closetItem.getId(), closetItem.getImageUrl()));
			}
		}
		viewHolder.collageView.setImageDisplayOption(mImageOptions);
		viewHolder.collageView.setCollageItems(collageElements);
		viewHolder.mask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDelegate != null) {
					// Reports the tap together with the adapter and the position captured when
					// this card was bound.
					mDelegate.onItemClicked(CommunityRecyclerAdapter.this, v, position);
				}
			}
		});
		// The toggle button is shown only when the outfit has a cover photo.
		if (!HelperOutfitAddEdit.isMissingCover(outfitModel.getCoverPhotoUrl())) {
			viewHolder.btnCover.setVisibility(View.VISIBLE);
			viewHolder.btnCover.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the flag on the model, then reapplies visibility at once without
					// rebinding the card.
					outfitModel.setCoverShowing(!outfitModel.isCoverShowing());
					updateToggleCoverPhoto(outfitModel, viewHolder.imageView, viewHolder.collageView);
				}
			});
			ImageLoader.getInstance().displayImage(outfitModel.getCoverPhotoUrl(), viewHolder.imageView, mImageOptions);
		} else {
			viewHolder.btnCover.setVisibility(View.GONE);
		}
		// Runs on every bind, so a recycled card shows the state of its current outfit.
		updateToggleCoverPhoto(outfitModel, viewHolder.imageView, viewHolder.collageView);
	}

	private void updateToggleCoverPhoto(OutfitModel outfitModel, ImageView imageView, CollageView collageView) {
		// The cover shows only if the flag is set and a cover exists. Otherwise the collage shows,
		// even when the flag is set.
		if (outfitModel.isCoverShowing() && !HelperOutfitAddEdit.isMissingCover(outfitModel.getCoverPhotoUrl())) {
			imageView.setVisibility(View.VISIBLE);
			collageView.setVisibility(View.GONE);
		} else {
			imageView.setVisibility(View.GONE);
			collageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	/**
	 * Static so that other code can size the strip to match the card width.
	 */
	public static int getItemWidth(Context ctx) {
		return ctx.getResources().getDimensionPixelSize(R.dimen.outfit_image_height);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public CollageView collageView;
		public ImageView imageView;
		public View mask;
		public CheckableImageButton btnCover;

		public ViewHolder(View container) {
			super(container);

			collageView = (CollageView) container.findViewById(R.id.collage_view);
			imageView = (ImageView) container.findViewById(R.id.image);
			mask = container.findViewById(R.id.collage_view_mask);
			btnCover = (CheckableImageButton) container.findViewById(R.id.action_cover_photo);
		}
	}

}
