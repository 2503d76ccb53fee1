/*
 * Draws a photo tile with overlays chosen by a photo type and a favorite flag. Setters decode the
 * icon bitmaps and store the state, and onDraw paints over the image. The favorite star goes in
 * the top-right corner. Remove and Cover get a grey veil with a centered icon, and Add gets an
 * icon with a caption under it. An optional stateful foreground drawable is tinted by the checked
 * flag, and its bounds follow the view size.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.util.Typefaces;
import net.valvarex.android.stylitics.util.Utils;

public class ShelvePhoto extends ImageView {
	public enum PhotoType {
		Normal, Remove, Add, Cover
	}

	/**
	 * Starts as Normal. onDraw draws no type overlay for Normal, so mBmpType is only needed once
	 * the type is set to Remove, Cover or Add.
	 */
	private PhotoType mPhotoType;
	private boolean mIsFavorite;
	private Bitmap mBmpType, mBmpFavorite;
	private Paint mPaint;
	private Drawable mForegroundDrawable;
	private TextPaint mTextPaint;
	private boolean mIsChecked;

	public ShelvePhoto(final Context context) {
		super(context);
		init(context);
	}

	public ShelvePhoto(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ShelvePhoto(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(final Context context) {
		mIsFavorite = false;
		mPhotoType = PhotoType.Normal;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	}

	public boolean IsFavorite() {
		return mIsFavorite;
	}

	/**
	 * Remove and Cover share the close icon. Every other type, Normal included, decodes the add
	 * icon, and a new bitmap is decoded on every call.
	 */
	public void setPhotoType(final PhotoType type) {
		if (type == PhotoType.Remove) {
			mBmpType = BitmapFactory.decodeResource(getResources(), R.drawable.icn_close_big_black);
		} else if (type == PhotoType.Cover) {
			mBmpType = BitmapFactory.decodeResource(getResources(), R.drawable.icn_close_big_black);
		} else {
			mBmpType = BitmapFactory.decodeResource(getResources(), R.drawable.icn_add_white);
		}
		mPhotoType = type;
	}

	public void setIsFavorite(final boolean isFavorite) {
		setIsFavorite(isFavorite, R.drawable.icn_favorite_on_small);
	}

	/**
	 * The icon is decoded only when isFavorite is true. Setting false keeps the old bitmap but
	 * stops it being drawn, so true must be set at least once before onDraw uses mBmpFavorite.
	 */
	public void setIsFavorite(final boolean isFavorite, int favoriteIcon) {
		if (isFavorite) {
			mBmpFavorite = BitmapFactory.decodeResource(getResources(), favoriteIcon);
		}
		mIsFavorite = isFavorite;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (IsFavorite()) {
			canvas.drawBitmap(mBmpFavorite, getWidth() - mBmpFavorite.getWidth(), 0, null);
		}
		switch (mPhotoType) {
			case Remove:
			case Cover:
				// A semi-transparent grey fills the area inside the padding. The icon is then
				// centered on the whole view: with width 200 and a 48-pixel icon, x = 100 - 24 =
				// 76.
				mPaint.setColor(Color.parseColor("#99808080"));
				canvas.drawRect(getPaddingLeft() + 0, getPaddingTop() + 0, getWidth() - getPaddingRight(), getHeight()
						- getPaddingBottom(), mPaint);
				canvas.drawBitmap(mBmpType, getWidth() / 2 - mBmpType.getWidth() / 2, getHeight() / 2
						- mBmpType.getHeight() / 2, null);
				if (mPhotoType == PhotoType.Cover) {
					mPaint.setTextSize(Utils.convertDpToPixel(14, getContext()));
					mPaint.setTextAlign(Paint.Align.CENTER);
					mPaint.setColor(Color.WHITE);
					// The baseline sits one text-size above the bottom edge, so the caption stays
					// inside the view.
					canvas.drawText(getContext().getString(R.string.cover_photo), getWidth() / 2, getHeight()
							- mPaint.getTextSize(), mPaint);
				}
				break;
			case Add:
				int spacing = (int) Utils.convertDpToPixel(10, getContext());
				int spacingHalf = (int) (spacing / 2f);
				mTextPaint.setColor(Color.parseColor("#ffffff"));
				mTextPaint.setTextSize(Utils.convertDpToPixel(15, getContext()));
				mTextPaint.setTypeface(Typefaces.get(getContext(), "FTN46.otf"));
				// The text block is narrower than the view by one spacing, so textX below always
				// equals spacing / 2.
				int mTextLayoutWidth = getWidth() - spacing;
				StaticLayout mTextLayout = new StaticLayout(getResources().getString(R.string.new_item).toUpperCase(),
						mTextPaint, mTextLayoutWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
				// The icon, a half-spacing gap and the text are centered as one block. With height
				// 300, icon 60, text 40 and spacing 20 (half 10), bitmapY = (300-60-40-10)/2 = 95
				// and textY = 95+60+10 = 165.
				float bitmapY = (getHeight() - mBmpType.getHeight() - mTextLayout.getHeight() - spacingHalf) / 2f;
				canvas.drawBitmap(mBmpType, getWidth() / 2 - mBmpType.getWidth() / 2, bitmapY, null);
				// The translate moves the StaticLayout's origin to the text position, and
				// save/restore keeps that shift away from the foreground drawn afterwards.
				canvas.save();
				int textX = (getWidth() - mTextLayoutWidth) / 2;
				int textY = (int) (bitmapY + mBmpType.getHeight() + spacingHalf);
				canvas.translate(textX, textY);
				mTextLayout.draw(canvas);
				canvas.restore();
				break;
		}
		// Only a stateful foreground is drawn. Its state is rebuilt from mIsChecked on each draw,
		// so checked gives state_checked and unchecked gives an empty state.
		if (mForegroundDrawable != null && mForegroundDrawable.isStateful()) {
			if (isChecked()) {
				mForegroundDrawable.setState(new int[] { android.R.attr.state_checked });
			} else {
				mForegroundDrawable.setState(new int[] {});
			}
			mForegroundDrawable.draw(canvas);
		}
	}

	public void setForegroundDrawable(final Drawable d) {
		mForegroundDrawable = d;
		// A view already laid out gets no size change, so the bounds are set here as well.
		if (mForegroundDrawable != null) {
			mForegroundDrawable.setBounds(0, 0, getWidth(), getHeight());
		}
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mForegroundDrawable != null) {
			mForegroundDrawable.setBounds(0, 0, w, h);
		}
	}

	/**
	 * Unchanged values are ignored, so no state refresh happens. A change redraws the view, since
	 * onDraw sets the foreground's state from mIsChecked.
	 */
	public void setChecked(final boolean checked) {
		if (mIsChecked != checked) {
			mIsChecked = checked;
			refreshDrawableState();
			invalidate();
		}
	}

	public boolean isChecked() {
		return mIsChecked;
	}

	public void toggle() {
		setChecked(!mIsChecked);
	}
}
