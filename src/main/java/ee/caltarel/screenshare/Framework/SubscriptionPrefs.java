/*
 * Reads and writes default-preference values for billing support, subscription state, remaining
 * internet usage time and the time an ad was last shown, and holds constants for billing requests.
 * Every setter commits synchronously. shouldShowAd combines the service state, a calendar check
 * and the last-shown time. setAdsLastShown has to be called after an ad is shown for the daily
 * spacing to take effect.
 */
package ee.caltarel.screenshare.Framework;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import ee.caltarel.screenshare.Service.SharingService;

import java.util.Calendar;
import java.util.Random;

public class SubscriptionPrefs
{
    public static String billingKey = "fe4e7e54bcb9d8d99755d132bd451c20778361e6d26e1db4";
    /**
     * Key names, item type and product id used with billing request and response bundles.
     */
    public static String buyIntentKey = "BUY_INTENT";
    public static String subsType = "subs";
    public static String subsSku = "ee.caltarel.screensharesubs";
    public static String responseCodeKey = "RESPONSE_CODE";

    public static int resultOk =0;
    public static int resultCodeDefault = 501;

    public static boolean isBillingSupported(Context context)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true until setBillingSupported(false) is stored.
        boolean isBillingSupported = sharedPref.getBoolean("pref_isBillingSupported", true);
        return isBillingSupported;
    }

    public static void setBillingSupported(Context context, boolean isBillingSupported)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sharedPref.edit();
        editor.putBoolean("pref_isBillingSupported", isBillingSupported);
        editor.commit();
    }

    public static String describeTimeLeft(Context context)
    {

        // With nothing stored this reads "You have 360 seconds of internet join/share time
        // remaining".
        return "You have " + getUsageTimeLeft(context) + " seconds of internet join/share time remaining";
    }

    public static int getUsageTimeLeft(Context context)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Default of 6 minutes (360 s) for a user who has no stored value yet.
        int defaultUsageTimeSeconds = 60 * 6;
        int usageTimeLeft = sharedPref.getInt("pref_usageTimeLeft", defaultUsageTimeSeconds);
        return usageTimeLeft;
    }

    public static void setUsageTimeLeft(Context context, int value)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sharedPref.edit();
        editor.putInt("pref_usageTimeLeft", value);
        editor.commit();
    }

    /**
     * Same result as hasSubscription; it only delegates.
     */
    public static boolean isSubscribed(Context context)
    {
        boolean subscribed = SubscriptionPrefs.hasSubscription(context);
        return subscribed;
    }

    public static boolean hasSubscription(Context context)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // False until setSubscription(true) has been stored.
        boolean userHasSubscription = sharedPref.getBoolean("pref_userHasSubscription", false);
        return userHasSubscription;
    }

    public static void setSubscription(Context context, boolean value)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sharedPref.edit();
        editor.putBoolean("pref_userHasSubscription", value);
        editor.commit();
    }
    /**
     * Picks each character independently from 36 digits and lowercase letters. Length 0 gives "",
     * and a negative length throws from the StringBuilder constructor.
     */
    public static String randomString(int length)
    {
        Random rnd = new Random();
        String chars = "0123456789qwertyuiopasdfghjklzxcvbnm";

        StringBuilder sb = new StringBuilder(length);
        for( int i = 0; i < length; i++ ) {
            sb.append(chars.charAt(rnd.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public static boolean shouldShowAd(Activity activity){
        boolean result = false;
        // No ad is due while SharingService runs. Otherwise both the calendar check and the time
        // gap must pass.
        if (!ScreenShareHelper.isServiceRunning(activity, SharingService.class))
        {
            //check if time is right
            if (isAdDayEligible())
            {
                long adsLastShown = getAdsLastShown(activity);
                // 86,800,000 ms is about 24 h 7 min. With no show recorded, the stored 0 makes the
                // gap enormous, so the first eligible call returns true.
                if(System.currentTimeMillis()-adsLastShown>86800000L) //roughly once in a day, counted from the last show
                {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * From the threshold year onward, every day passes. Before it, only days from the 22nd of the
     * month pass.
     */
    private static boolean isAdDayEligible()
    {
        //enable ads to show from certain time.
        boolean isBeforeLastDayOfMonth = false;
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH); //month is zero based
        int date = cal.get(Calendar.DATE);

        if (year>=2017)
        {
            isBeforeLastDayOfMonth = true;
        }else if (date >= 22) //start from 22-th day of month
        {
            isBeforeLastDayOfMonth = true;
        }

        return isBeforeLastDayOfMonth;
    }

    public static long getAdsLastShown(Context context)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 means no show has been recorded.
        long adsLastShown = sharedPref.getLong("pref_AdsLastShown", 0);
        return adsLastShown;
    }

    public static void setAdsLastShown(Context context, long value)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sharedPref.edit();
        editor.putLong("pref_AdsLastShown", value);
        editor.commit();
    }
}
