package ee.caltarel.screenshare.Framework;

import android.text.InputFilter;
import android.text.Spanned;

public class RangeInputFilter implements InputFilter
{
    private int minValue;
    private int maxValue;

    public RangeInputFilter(int minValue,int maxValue){
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
    /**
     * The typed text replaces the edited range of the current field text and the result is parsed.
     * Non-numeric or out-of-range results reject the edit by returning "". With range 1..60, typing
     * "6" then "0" gives 60, which is accepted.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        try
        {
            int input = Integer.parseInt(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
            if (isInRange(minValue,maxValue,input))
                return null;
        } catch (NumberFormatException nfe) { }
        return "";
    }

    /**
     * Bounds may be given in either order, and both are inclusive.
     */
    private boolean isInRange(int minValue, int maxValue, int input) {
        return maxValue > minValue ? (input >= minValue && input <= maxValue) : (input >= maxValue && input <= minValue);
    }
}
