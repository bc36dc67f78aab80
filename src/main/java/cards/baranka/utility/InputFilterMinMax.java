package cards.baranka.utility;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets through an edit only when the digits of the resulting text, which may carry a currency
 * suffix, form a number from min to max. Text without digits is let through.
 */
public class InputFilterMinMax implements InputFilter {
    private final long min;
    private final long max;

    public InputFilterMinMax(String min, String max) {
        this.min = Long.parseLong(min);
        this.max = Long.parseLong(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        String digits = result.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return null;
        try {
            long value = Long.parseLong(digits);
            if (value >= min && value <= max) return null;
        } catch (NumberFormatException ignored) {
            // more digits than a long holds
        }
        return "";
    }
}
