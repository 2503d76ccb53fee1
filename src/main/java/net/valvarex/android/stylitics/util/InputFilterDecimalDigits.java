package net.valvarex.android.stylitics.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts an edit only when the whole text stays a number with at most digitsBeforePoint digits
 * before the point and digitsAfterPoint after it. With (6, 2): "123456.78" is kept, a seventh
 * integer digit or a third decimal is refused.
 */
public class InputFilterDecimalDigits implements InputFilter {

    private final Pattern mPattern;

    public InputFilterDecimalDigits(int digitsBeforePoint, int digitsAfterPoint) {
        mPattern = Pattern.compile("[0-9]{0," + digitsBeforePoint + "}(\\.[0-9]{0," + digitsAfterPoint + "})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (mPattern.matcher(result).matches()) {
            return null;
        }
        // Keep the replaced part of the old text as it was.
        return dest.subSequence(dstart, dend);
    }
}
