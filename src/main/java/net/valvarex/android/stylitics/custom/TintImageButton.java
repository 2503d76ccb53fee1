/*
 * An image button that tints its image whenever its drawable state contains selected, focused or
 * pressed. The TintView attribute read in the constructor only switches the feature on. The color
 * applied is always the tb_text_active resource, and the filter is removed when none of those
 * states are present.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

import net.valvarex.android.stylitics.R;

public class TintImageButton extends ImageButton {
    public static final String LOG_TAG = "TintImageButton";

    /**
     * This value works only as an on/off switch: 0 leaves the color filter untouched in every
     * state.
     */
    private int mTintColor;

    public TintImageButton(final Context context) {
        // Delegating to the two-argument constructor makes sure the styled attribute is also read
        // when the view is built in code.
        this(context, null);
    }

    public TintImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintView);

        // Reads index 0 of the TintView styleable, with 0 as the default, so a missing attribute
        // turns tinting off.
        mTintColor = a.getColor(0, 0);

        a.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        int[] drawableState = getDrawableState();

        // colorize runs once, with tinting on if any state entry is selected, focused or pressed.
        boolean active = false;
        for (int state : drawableState) {
            if (state == android.R.attr.state_selected) {
                active = true;
            } else if (state == android.R.attr.state_focused) {
                active = true;
            } else if (state == android.R.attr.state_pressed) {
                active = true;
            }
        }
        colorize(active);
    }

    private void colorize(final boolean colorize) {
        if (mTintColor != 0) {
            if (colorize) {
                // SRC_IN keeps the image's alpha shape but replaces its colors with the active
                // color.
                setColorFilter(getResources().getColor(R.color.tb_text_active), PorterDuff.Mode.SRC_IN);
            } else {
                setColorFilter(null);
            }
        }
    }

}
