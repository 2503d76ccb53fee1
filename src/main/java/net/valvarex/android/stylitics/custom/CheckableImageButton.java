package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * Image button with a checked state (state_checked in its drawable state, so selectors follow it)
 * and an optional stateful foreground drawn above the image. By default a click toggles it.
 */
public class CheckableImageButton extends ImageButton implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked;
	private boolean mCheckOnClick = true;
	private Drawable mForegroundDrawable;
	private OnCheckedChangeListener mOnCheckedChangeListener;

	public interface OnCheckedChangeListener {
		void onCheckedChanged(CheckableImageButton button, boolean isChecked);
	}

	public CheckableImageButton(Context context) {
		super(context);
	}

	public CheckableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	/**
	 * The listener hears only real changes.
	 */
	@Override
	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
			if (mOnCheckedChangeListener != null) {
				mOnCheckedChangeListener.onCheckedChanged(this, checked);
			}
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}

	/**
	 * With false a click only reaches the click listener, which then sets the state itself.
	 */
	public void setCheckOnClick(boolean checkOnClick) {
		mCheckOnClick = checkOnClick;
	}

	/**
	 * 0, the only personality the app uses, is the plain toggle button this class always is; no
	 * other is defined, so nothing changes.
	 */
	public void setPersonality(int personality) {
	}

	@Override
	public boolean performClick() {
		// The state changes before the click listener runs, so the listener reads the new state.
		if (mCheckOnClick) {
			toggle();
		}
		return super.performClick();
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	/**
	 * The foreground covers the whole button and follows its drawable state.
	 */
	public void setForegroundDrawable(Drawable d) {
		if (mForegroundDrawable != null) {
			mForegroundDrawable.setCallback(null);
		}
		mForegroundDrawable = d;
		if (d != null) {
			d.setCallback(this);
			d.setState(getDrawableState());
		}
		invalidate();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (mForegroundDrawable != null && mForegroundDrawable.isStateful()) {
			mForegroundDrawable.setState(getDrawableState());
			invalidate();
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == mForegroundDrawable || super.verifyDrawable(who);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mForegroundDrawable != null) {
			mForegroundDrawable.setBounds(0, 0, getWidth(), getHeight());
			mForegroundDrawable.draw(canvas);
		}
	}
}
