/*
 * Lays out a square collage of framed images. Their positions come from fixed coordinate tables on
 * a 660-unit grid, scaled to the view's measured side. setCollageItems creates one ImageView per
 * model, tags it with that model and starts an image load. onMeasure then picks a tile size from
 * the child count and writes each child's x, y and size into its LayoutParams, which onLayout
 * reads to place the child. The item list is kept so onVisibilityChanged can rebuild the children
 * when the view becomes visible and drop them when it is hidden; taps on a tile go to the delegate
 * with that tile's model.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.data.model.CollageViewEntryModel;

/**
 * Custom view group with image view children packed in a frame and positioned by top and left attributes
 *
 */
public class CollageView extends ViewGroup {
	
	/**
	 * Read only when tiles are created in setCollageItems, so it must be set before the items for
	 * the loaded images to use it.
	 */
	private DisplayImageOptions mImageOptions;
	/**
	 * Last list given to setCollageItems, kept so onVisibilityChanged can recreate the tiles; it
	 * starts empty, so a visibility change before any items are set builds no children.
	 */
	private ArrayList<CollageViewEntryModel> mCollageViewElements = new ArrayList<CollageViewEntryModel>();
	/**
	 * Receives tile clicks; while it is null, clicks are ignored.
	 */
	private CollageViewCallbacks mDelegate;
	
	/**
	 * One listener shared by every tile; the cast to CollageViewEntryModel holds because
	 * setCollageItems sets each ImageView's tag to the model it shows.
	 */
	private OnClickListener mElementClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mDelegate != null) {
				mDelegate.onCollageItemClick(v, (CollageViewEntryModel) v.getTag());
			}
		}
	};
	
	/**
	 * Holds the pixel position and square side that setChildLayoutParams computes during measure
	 * and onLayout applies; x and y are relative to this view's top-left corner.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		int x;
		int y;
		int size;
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}
		public LayoutParams(int w, int h) {
			super(w, h);
		}
	}
	
	/**
	 * Implemented by the owner to react to a tapped tile, receiving both the ImageView and the
	 * model behind it.
	 */
	public interface CollageViewCallbacks {
		public void onCollageItemClick(View view, CollageViewEntryModel item);
	}
	
	public CollageView(Context context) {
		super(context);
	}
	
	public CollageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CollageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);

		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// AT_MOST and EXACTLY take the parent's size as given, while UNSPECIFIED falls back to the
		// preferred size of 100 px.
		int choosenWidth = chooseDimension(widthMode, widthSize);
		int choosenHeight = chooseDimension(heightMode, heightSize);

		// The view is always square because the smaller chosen side wins; for example, width
		// EXACTLY 720 and height AT_MOST 1000 give a 720 by 720 view.
		int newSize = Math.min(choosenWidth, choosenHeight);

		// Tile positions depend on the final side, so they are computed here before the size is
		// reported; onLayout later only reads them.
		setChildLayoutParams(newSize, newSize, widthMeasureSpec, heightMeasureSpec);

		setMeasuredDimension(newSize, newSize);
	}

	private int chooseDimension(int mode, int size) {
		if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
			return size;
		} else {
			return getPreferredSize();
		}
	}

	// in case there is no size specified
	private int getPreferredSize() {
		// Used as a raw pixel count for each side, with no scaling by screen density.
		return 100;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// This cast holds because checkLayoutParams rejects any other type, so addView
			// converts plain params through generateLayoutParams(ViewGroup.LayoutParams) before
			// the child is stored.
			LayoutParams lp = (LayoutParams) child.getLayoutParams();

			// Given the lp.x and lp.y place the view at that position
			child.layout(lp.x, lp.y, lp.x + lp.size, lp.y + lp.size);
		}
	}
	
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Returning false for plain ViewGroup.LayoutParams makes addView swap them for this
		// class's LayoutParams, which keeps the casts in onLayout and setChildLayoutParams valid.
		return p instanceof LayoutParams;
	}


	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	// Override to allow type-checking of LayoutParams.
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Copies only width and height; x, y and size stay 0 until the next measure pass fills
		// them in.
		return new LayoutParams(p.width, p.height);
	}
	
	public void setImageDisplayOption(DisplayImageOptions options) {
		mImageOptions = options;
	}
	
	public void setDelegate(CollageViewCallbacks delegate) {
		mDelegate = delegate;
	}
	
	/**
	 * Replaces the tiles only while this view itself is VISIBLE; otherwise the list is just stored
	 * and built later by onVisibilityChanged. The list must be non-null while visible, because it
	 * is iterated directly.
	 */
	public void setCollageItems(ArrayList<CollageViewEntryModel> collageElements) {
		mCollageViewElements = collageElements;
		if (getVisibility() == View.VISIBLE) {
			// Old tiles are cleared first so that repeated calls do not stack children.
			removeAllViews();

			for (CollageViewEntryModel collageViewElement : collageElements) {

				ImageView tmpImageView = new ImageView(getContext());
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// The frame is the background, so it sits behind the image the loader puts into
				// the view.
				tmpImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.photo_frame2));
				tmpImageView.setTag(collageViewElement);
				// The image loads asynchronously, so the ImageView is added right away and shows
				// the picture once it arrives.
				ImageLoader.getInstance().displayImage(collageViewElement.getUrl(), tmpImageView, mImageOptions);
				tmpImageView.setOnClickListener(mElementClickListener);
				// Adding a child requests a new layout, so the next measure pass gives this tile a
				// position by its index.
				addView(tmpImageView, lp);
			}
		}
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// This checks this view's own visibility flag, not the one on changedView, so a change on
		// an ancestor also rebuilds or clears the tiles based only on this view's flag.
		if (getVisibility() == View.VISIBLE) {
			setCollageItems(mCollageViewElements);
		} else {
			// Only the child views are dropped; mCollageViewElements is kept so they can be
			// recreated.
			removeAllViews();
		}
	}

	/**
	 * Only containerWidth is used for scaling; it equals the height because onMeasure passes the
	 * same square side for both.
	 */
	private void setChildLayoutParams(int containerWidth, int containerHeight, int widthMeasureSpec, int heightMeasureSpec) {
		int childCount = getChildCount();
		int size;

		// The tile side shrinks as the count grows; on a 720 px side, fewer than 10 tiles get 240
		// px, 10 to 14 tiles get 180 px, and 15 or more get 160 px.
		if (childCount < 10) {
			size = (int) (containerWidth / 3f);
		} else if (childCount >= 10 && childCount < 15) {
			size = (int) (containerWidth / 4f);
		} else {
			size = (int) (containerWidth / 4.5f);
		}
		
		// The positions are new objects on every call, so the offsets added below do not build up
		// across repeated measure passes.
		List<CollagePicturePosition> itemsPositions = getItemsPositions(childCount);

		for (int i = 0; i < childCount; i++) {

			// A child with no table entry at its index keeps whatever LayoutParams values it
			// already had.
			if (i + 1 <= itemsPositions.size()) {

				View child = getChildAt(i);
				CollagePicturePosition position = itemsPositions.get(i);

				// Collages of 2 to 4 tiles are shifted 25 units right and 40 units down on the
				// 660-unit grid; on a 720 px side that is about 27 px and 43 px.
				if (childCount == 4 || childCount == 3 || childCount == 2) {
					position.top += 40;
					position.left += 25;
				}

				LayoutParams lp = (LayoutParams) child.getLayoutParams();

				lp.size = size;
				// Grid units become pixels as unit / 660 × side, then are truncated; for example,
				// left 214 on a 720 px side gives about 233.45, stored as 233.
				lp.y = (int) ((position.top / 660f) * containerWidth);
				lp.x = (int) ((position.left / 660f) * containerWidth);

			}
		}
	}
	
	/**
	 * Returns positions in 660-unit grid coordinates, taken in order by child index in
	 * setChildLayoutParams.
	 */
	private static List<CollagePicturePosition> getItemsPositions(int itemsCount) {

		List<CollagePicturePosition> lstPicturesPositions = new ArrayList<CollagePicturePosition>();

		switch (itemsCount) {

			case 1: {
				lstPicturesPositions.add(new CollagePicturePosition(220, 220, 32));
			}

			case 2: {
				lstPicturesPositions.add(new CollagePicturePosition(48, 56, 32));
				lstPicturesPositions.add(new CollagePicturePosition(311, 295, 30));
			}

			case 3: {
				lstPicturesPositions.add(new CollagePicturePosition(37, 37, 31));
				lstPicturesPositions.add(new CollagePicturePosition(339, 76, 32));
				lstPicturesPositions.add(new CollagePicturePosition(118, 335, 33));
			}

			case 4: {
				lstPicturesPositions.add(new CollagePicturePosition(1, 144, 32));
				lstPicturesPositions.add(new CollagePicturePosition(363, 217, 30));
				lstPicturesPositions.add(new CollagePicturePosition(150, 363, 32));
				lstPicturesPositions.add(new CollagePicturePosition(198, 0, 30));
			}

			case 5: {

				lstPicturesPositions.add(new CollagePicturePosition(325, 416, 32));
				lstPicturesPositions.add(new CollagePicturePosition(11, 202, 30));
				lstPicturesPositions.add(new CollagePicturePosition(107, 416, 32));
				lstPicturesPositions.add(new CollagePicturePosition(418, 201, 30));
				lstPicturesPositions.add(new CollagePicturePosition(214, 10, 30));
			}

			case 6: {

				lstPicturesPositions.add(new CollagePicturePosition(0, 105, 32));
				lstPicturesPositions.add(new CollagePicturePosition(218, 383, 30));
				lstPicturesPositions.add(new CollagePicturePosition(0, 328, 32));
				lstPicturesPositions.add(new CollagePicturePosition(428, 331, 30));
				lstPicturesPositions.add(new CollagePicturePosition(214, 48, 30));
				lstPicturesPositions.add(new CollagePicturePosition(428, 106, 30));
			}

			case 7: {

				lstPicturesPositions.add(new CollagePicturePosition(0, 117, 32));
				lstPicturesPositions.add(new CollagePicturePosition(0, 337, 30));
				lstPicturesPositions.add(new CollagePicturePosition(216, 428, 32));
				lstPicturesPositions.add(new CollagePicturePosition(428, 341, 30));
				lstPicturesPositions.add(new CollagePicturePosition(214, 214, 30));
				lstPicturesPositions.add(new CollagePicturePosition(214, 0, 30));
				lstPicturesPositions.add(new CollagePicturePosition(428, 121, 30));
			}

			case 8: {

				lstPicturesPositions.add(new CollagePicturePosition(0, 0, 32));
				lstPicturesPositions.add(new CollagePicturePosition(214, 428, 30));
				lstPicturesPositions.add(new CollagePicturePosition(93, 213, 32));
				lstPicturesPositions.add(new CollagePicturePosition(0, 428, 30));
				lstPicturesPositions.add(new CollagePicturePosition(428, 428, 30));
				lstPicturesPositions.add(new CollagePicturePosition(310, 212, 30));
				lstPicturesPositions.add(new CollagePicturePosition(214, 0, 30));
				lstPicturesPositions.add(new CollagePicturePosition(428, 0, 30));
			}

			case 9: {

				lstPicturesPositions.add(new CollagePicturePosition(0, 428, 32));
				lstPicturesPositions.add(new CollagePicturePosition(214, 428, 30));
				lstPicturesPositions.add(new CollagePicturePosition(428, 428, 32));
				lstPicturesPositions.add(new CollagePicturePosition(0, 216, 30));
				lstPicturesPositions.add(new CollagePicturePosition(214, 214, 30));
				lstPicturesPositions.add(new CollagePicturePosition(428, 216, 30));
				lstPicturesPositions.add(new CollagePicturePosition(0, 0, 30));
				lstPicturesPositions.add(new CollagePicturePosition(214, 0, 30));
				lstPicturesPositions.add(new CollagePicturePosition(428, 0, 30));
			}

			case 10: {

				lstPicturesPositions.add(new CollagePicturePosition(184, 175, 32));
				lstPicturesPositions.add(new CollagePicturePosition(405, 351, 30));
				lstPicturesPositions.add(new CollagePicturePosition(87, 344, 32));
				lstPicturesPositions.add(new CollagePicturePosition(248, 377, 30));
				lstPicturesPositions.add(new CollagePicturePosition(19, 175, 30));
				lstPicturesPositions.add(new CollagePicturePosition(76, 16, 30));
				lstPicturesPositions.add(new CollagePicturePosition(489, 170, 30));
				lstPicturesPositions.add(new CollagePicturePosition(389, 23, 30));
				lstPicturesPositions.add(new CollagePicturePosition(333, 198, 30));
				lstPicturesPositions.add(new CollagePicturePosition(233, 0, 30));
			}

			case 11: {

				lstPicturesPositions.add(new CollagePicturePosition(316, 261, 32));
				lstPicturesPositions.add(new CollagePicturePosition(184, 177, 30));
				lstPicturesPositions.add(new CollagePicturePosition(79, 27, 32));
				lstPicturesPositions.add(new CollagePicturePosition(40, 167, 30));
				lstPicturesPositions.add(new CollagePicturePosition(15, 322, 30));
				lstPicturesPositions.add(new CollagePicturePosition(169, 388, 30));
				lstPicturesPositions.add(new CollagePicturePosition(321, 426, 30));
				lstPicturesPositions.add(new CollagePicturePosition(471, 300, 30));
				lstPicturesPositions.add(new CollagePicturePosition(478, 145, 30));
				lstPicturesPositions.add(new CollagePicturePosition(359, 40, 30));
				lstPicturesPositions.add(new CollagePicturePosition(224, 0, 30));
			}

			case 12: {

				lstPicturesPositions.add(new CollagePicturePosition(311, 241, 32));
				lstPicturesPositions.add(new CollagePicturePosition(163, 176, 30));
				lstPicturesPositions.add(new CollagePicturePosition(98, 10, 32));
				lstPicturesPositions.add(new CollagePicturePosition(2, 127, 30));
				lstPicturesPositions.add(new CollagePicturePosition(4, 276, 30));
				lstPicturesPositions.add(new CollagePicturePosition(104, 395, 30));
				lstPicturesPositions.add(new CollagePicturePosition(261, 420, 30));
				lstPicturesPositions.add(new CollagePicturePosition(412, 393, 30));
				lstPicturesPositions.add(new CollagePicturePosition(498, 284, 30));
				lstPicturesPositions.add(new CollagePicturePosition(498, 133, 30));
				lstPicturesPositions.add(new CollagePicturePosition(394, 25, 30));
				lstPicturesPositions.add(new CollagePicturePosition(244, 0, 30));
			}

			case 13: {

				lstPicturesPositions.add(new CollagePicturePosition(227, 284, 32));
				lstPicturesPositions.add(new CollagePicturePosition(320, 174, 30));
				lstPicturesPositions.add(new CollagePicturePosition(170, 151, 32));
				lstPicturesPositions.add(new CollagePicturePosition(87, 20, 30));
				lstPicturesPositions.add(new CollagePicturePosition(1, 140, 30));
				lstPicturesPositions.add(new CollagePicturePosition(8, 288, 30));
				lstPicturesPositions.add(new CollagePicturePosition(117, 418, 30));
				lstPicturesPositions.add(new CollagePicturePosition(256, 445, 30));
				lstPicturesPositions.add(new CollagePicturePosition(396, 407, 30));
				lstPicturesPositions.add(new CollagePicturePosition(498, 280, 30));
				lstPicturesPositions.add(new CollagePicturePosition(498, 130, 30));
				lstPicturesPositions.add(new CollagePicturePosition(385, 26, 30));
				lstPicturesPositions.add(new CollagePicturePosition(240, 0, 30));
			}

			case 14: {

				lstPicturesPositions.add(new CollagePicturePosition(93, 20, 32));
				lstPicturesPositions.add(new CollagePicturePosition(246, 308, 30));
				lstPicturesPositions.add(new CollagePicturePosition(317, 175, 32));
				lstPicturesPositions.add(new CollagePicturePosition(168, 177, 30));
				lstPicturesPositions.add(new CollagePicturePosition(328, 470, 30));
				lstPicturesPositions.add(new CollagePicturePosition(0, 118, 30));
				lstPicturesPositions.add(new CollagePicturePosition(0, 274, 30));
				lstPicturesPositions.add(new CollagePicturePosition(44, 402, 30));
				lstPicturesPositions.add(new CollagePicturePosition(171, 462, 30));
				lstPicturesPositions.add(new CollagePicturePosition(465, 398, 30));
				lstPicturesPositions.add(new CollagePicturePosition(498, 259, 30));
				lstPicturesPositions.add(new CollagePicturePosition(498, 102, 30));
				lstPicturesPositions.add(new CollagePicturePosition(377, 21, 30));
				lstPicturesPositions.add(new CollagePicturePosition(229, 0, 30));
			}

			default: {

			}

		}

		// These entries are added whatever the count; for 15 or more items, where the default case
		// adds nothing, they form the whole table, so a child past the fifteenth gets no new
		// position.
		lstPicturesPositions.add(new CollagePicturePosition(67, 404, 32));
		lstPicturesPositions.add(new CollagePicturePosition(197, 457, 30));
		lstPicturesPositions.add(new CollagePicturePosition(336, 325, 32));
		lstPicturesPositions.add(new CollagePicturePosition(320, 162, 30));
		lstPicturesPositions.add(new CollagePicturePosition(165, 142, 30));
		lstPicturesPositions.add(new CollagePicturePosition(181, 299, 30));
		lstPicturesPositions.add(new CollagePicturePosition(1, 302, 30));
		lstPicturesPositions.add(new CollagePicturePosition(8, 152, 30));
		lstPicturesPositions.add(new CollagePicturePosition(85, 25, 30));
		lstPicturesPositions.add(new CollagePicturePosition(465, 199, 30));
		lstPicturesPositions.add(new CollagePicturePosition(498, 326, 30));
		lstPicturesPositions.add(new CollagePicturePosition(498, 90, 30));
		lstPicturesPositions.add(new CollagePicturePosition(369, 29, 30));
		lstPicturesPositions.add(new CollagePicturePosition(357, 451, 30));
		lstPicturesPositions.add(new CollagePicturePosition(229, 0, 30));

		return lstPicturesPositions;

	}
	
	/**
	 * Holds one grid position; setChildLayoutParams changes left and top directly on these
	 * instances.
	 */
	private static class CollagePicturePosition {

		public int left;
		public int top;
		public int index;

		public CollagePicturePosition(int left, int top, int index) {
			this.left = left;
			this.top = top;
			this.index = index;
		}
	}
	
	
}
