/*
 * Drives the settings screen and the custom-logo dialog, and reads the results back through
 * ScreenShareHelper.loadLogoSettings. The first test checks that the resolution choices come from
 * the display size, then saves a text logo and an image logo from the dialog's two tabs. The
 * second sets the stored logo type and file directly and checks how loading resolves them. Native
 * graphics mode is needed so that the bitmaps are really encoded and decoded.
 */
package ee.caltarel.screenshare.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import ee.caltarel.screenshare.Framework.LogoConfig;
import ee.caltarel.screenshare.Framework.ScreenShareHelper;
import ee.caltarel.screenshare.MainActivity;
import ee.caltarel.screenshare.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @Test
    public void settingsListTheDisplaysResolutionsAndTheLogoDialogSavesBothTabs() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With the logo switched on, loadLogoSettings later reports it as enabled.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_showLogo", true).commit();
        SettingsFragment settings = openSettings(activity);

        ListPreference resolution = (ListPreference) settings.findPreference("pref_videoResolution");
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Width and height are taken as the short and long sides, so the expected values do not
        // depend on orientation.
        int width = Math.min(metrics.widthPixels, metrics.heightPixels);
        int height = Math.max(metrics.widthPixels, metrics.heightPixels);
        assertEquals(13, resolution.getEntryValues().length);
        // Entry 5 is expected to be half of each side in portrait order; for example, 480 by 800
        // gives "240x400".
        assertEquals(width / 2 + "x" + height / 2, resolution.getEntryValues()[5].toString());
        // The last of the 13 entries is the full size with the long side first.
        assertEquals(height + "x" + width, resolution.getEntryValues()[12].toString());

        // text tab
        Dialog dialog = openLogoDialog(settings);
        ((EditText) dialog.findViewById(R.id.customLogoText)).setText("Caltarel");
        EditText size = dialog.findViewById(R.id.customLogoTextSize);
        size.setText("60");
        // The size field refuses "60" outright, so it stays empty.
        assertEquals("", size.getText().toString());
        // a digit typed before the others, and a selection typed over
        size.setText("5");
        size.getText().insert(0, "1");
        assertEquals("15", size.getText().toString());
        size.getText().replace(0, 2, "30");
        ((Spinner) dialog.findViewById(R.id.customLogoTextFont)).setSelection(1);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The settings are stored when the dialog closes, so the queued work has to run before
        // they are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        LogoConfig text = ScreenShareHelper.loadLogoSettings(activity);
        assertTrue(text.enabled);
        // Type 0 is the text tab, and textStyle 1 matches spinner position 1.
        assertEquals(0, text.type);
        assertEquals("Caltarel", text.text);
        assertEquals("30", text.textSize);
        assertEquals(1, text.textStyle);

        // image tab: a picked image is saved as PNG
        File picked = new File(activity.getCacheDir(), "logo.jpg");
        Bitmap image = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(picked);
        image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        dialog = openLogoDialog(settings);
        dialog.findViewById(R.id.selectImageFromPhone).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // Answers the chooser the way a gallery would, with the file's URI as the result data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ((TabHost) dialog.findViewById(R.id.tabHost)).setCurrentTab(1);
        ((SeekBar) dialog.findViewById(R.id.imageMaxSize)).setProgress(50);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        LogoConfig logo = ScreenShareHelper.loadLogoSettings(activity);
        assertEquals(1, logo.type);
        assertEquals(150, logo.maxSize);
        assertTrue(logo.imagePath.endsWith("logo.png"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(logo.imagePath, options);
        assertEquals("image/png", options.outMimeType);
        // The stored PNG keeps the picked image's 60-pixel width.
        assertEquals(60, options.outWidth);
    }

    @Test
    public void logoSettingsAreReadBackByType() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        // The show-logo preference starts unset, so the logo is off.
        assertFalse(ScreenShareHelper.loadLogoSettings(activity).enabled);

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_showLogo", true).commit();
        // a text logo without text, or an image logo without a file, shows nothing
        ScreenShareHelper.setCustomLogoType(activity, 0);
        // A text logo with no text is reported as type -1.
        assertEquals(-1, ScreenShareHelper.loadLogoSettings(activity).type);
        ScreenShareHelper.setCustomLogoType(activity, 1);
        // An image logo with no stored file is also reported as type -1.
        assertEquals(-1, ScreenShareHelper.loadLogoSettings(activity).type);
        ScreenShareHelper.setCustomLogoFileLocation(activity, "/logo.png");
        LogoConfig image = ScreenShareHelper.loadLogoSettings(activity);
        assertEquals(1, image.type);
        // With no size ever chosen, the image logo's maximum size comes back as 250.
        assertEquals(250, image.maxSize);
    }

    /**
     * Opens settings through the real menu path and returns the fragment that has replaced the
     * main one.
     */
    private static SettingsFragment openSettings(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static Dialog openLogoDialog(SettingsFragment settings) {
        // Calls the dialog hook directly, as a click on the logo preference would.
        settings.onDisplayPreferenceDialog(settings.findPreference("pref_customLogo"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }
}
