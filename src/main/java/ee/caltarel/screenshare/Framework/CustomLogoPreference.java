/*
 * Dialog-backed preference that adds nothing beyond the two-argument constructor used when it is
 * inflated from XML.
 */
package ee.caltarel.screenshare.Framework;

import android.content.Context;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

public class CustomLogoPreference extends DialogPreference
{
    public CustomLogoPreference(final Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

}
