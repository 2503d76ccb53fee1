/*
 * A loading indicator made of two images stacked in the center of a FrameLayout: a fixed doors
 * image and a C image that spins linearly and endlessly around its own center, once every three
 * seconds. The mode picks white or grey drawables and is read only in init, so only the mode
 * constructor can choose white. The spin is started and stopped only through setVisibility and is
 * also cleared on detach.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.valvarex.android.stylitics.R;

public class LoadingView extends FrameLayout {

	private ImageView mIvDoors;
	private ImageView mIvC;

	private RotateAnimation mRotateAnimation;

	public static int MODE_WHITE = 1;
	public static int MODE_GREY = 2;

	private int mMode = MODE_GREY;

	public LoadingView(Context context, int mode) {
		super(context);

		// Must be set before init, which reads it when picking drawables.
		mMode = mode;
		init();
	}

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public LoadingView(Context context) {
		super(context);

		init();
	}

	public void init() {
		mRotateAnimation = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		mRotateAnimation.setInterpolator(new LinearInterpolator());
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		mRotateAnimation.setDuration(3000);

		mIvDoors = new ImageView(getContext());
		mIvDoors.setImageDrawable(getResources().getDrawable(
				mMode == MODE_WHITE ? R.drawable.loading_doors
						: R.drawable.loading_doors_grey));

		mIvC = new ImageView(getContext());
		mIvC.setImageDrawable(getResources().getDrawable(
				mMode == MODE_WHITE ? R.drawable.loading_c
						: R.drawable.loading_c_grey));

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		addView(mIvDoors, lp);
		addView(mIvC, lp);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		if (visibility == View.VISIBLE) {
			startAnimation();
		} else {
			stopAnimation();
		}
	}

	private void startAnimation() {
		// Guards against a setVisibility call arriving before init has created the image.
		if (mIvC != null) {
			mIvC.setAnimation(mRotateAnimation);
		}
	}

	private void stopAnimation() {
		if (mIvC != null) {
			mIvC.clearAnimation();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mIvC != null) {
			mIvC.clearAnimation();
		}
		super.onDetachedFromWindow();
	}
}
