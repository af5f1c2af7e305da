/*
 * Static helpers for a screen-sharing app, grouped in one class with no instance state. It covers
 * reading and writing the default SharedPreferences, building file paths for recordings, sizing
 * video from the display, formatting file facts, and opening dialogs, share sheets and store
 * links. It also manages session, user and log nodes in a Firebase Realtime Database. Callers
 * usually create a session with createSession, then call pushSessionChunk many times, then addUser
 * or removeUser as viewers come and go, and finally markSessionInactive or deleteSession. Session
 * passwords and chunk payloads go through encrypt before upload, and readers use decrypt with the
 * same key field.
 */
package ee.caltarel.screenshare.Framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import ee.caltarel.screenshare.session.ScreenSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.spec.KeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class ScreenShareHelper {
    /**
     * These fields are public, static and not final, so any caller can reassign them at runtime.
     * encrypt and decrypt read encryptionKey on every call, so changing it affects every later
     * call in the process.
     */
    public static String statusTesting = "TESTING";
    public static String folderName = "ScreenShare";
    public static String statusRunning = "RUNNING";
    public static String statusSetup = "SETUP";
    public static String statusStopped = "STOPPED";
    public static String connectionWifi = "WIFI";
    public static String connectionInternet = "INTERNET";
    /**
     * Interval in milliseconds. No method shown here reads it.
     */
    public static long checkIntervalMillis = 2500;
    public static String facebookPageId = "0000000000000000";
    public static String encryptionKey = "CHANGE_ME_DES_KEY";

    /**
     * Scans every running service the system reports and compares fully qualified class names, so
     * a service class with the same simple name in another package does not match. It returns
     * false when the list is empty.
     */
    public static boolean isServiceRunning(Activity activity, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so the match does not depend on the
        // service's position in the list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a 14-digit local time prefix. For example, 3:04:05 PM on the 2nd day of a month gives
     * "yyyyMMdd150405_name". Locale.US keeps the digits ASCII on every device. Two calls within
     * the same second with the same name give the same result.
     */
    public static String buildTimestampedName(String name) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String timeStamp = dateFormat.format(Calendar.getInstance().getTime());
        return timeStamp + "_" + name;
    }

    /**
     * The file sits in the shared public Movies folder under folderName. Only the extension
     * changes with the flag. The file is not created; the caller writes to the returned path.
     */
    public static File getVideoFile(String filename, boolean webmVideo) {
        File mFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), ScreenShareHelper.folderName);
        // mkdirs also returns false when the folder already exists, so this log line also appears
        // on every call after the first.
        if (!mFolder.mkdirs()) {
            Log.e("TESTING", "Directory not created");
        }
        File videoFile;
        if (webmVideo) {
            videoFile = new File(mFolder.getPath(), filename + ".webm");
        } else {
            videoFile = new File(mFolder.getPath(), filename + ".3gp");
        }
        return videoFile;
    }

    /**
     * Uses the same folder as getVideoFile but always adds ".mp4". These are the files that
     * listMp4Files later finds.
     */
    public static File getMp4File(String filename) {
        File mFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), ScreenShareHelper.folderName);
        if (!mFolder.mkdirs()) {
            Log.e("TESTING", "Directory not created");
        }
        return new File(mFolder.getPath(), filename + ".mp4");
    }

    /**
     * Returns the device's natural orientation, not the current one. A rotation of 0 or 180
     * combined with a landscape configuration means the unrotated device is landscape. A rotation
     * of 90 or 270 combined with a portrait configuration means the same thing. Every other case
     * counts as portrait.
     */
    public static int getOrientationMode(Context context) {
        WindowManager display = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = (context.getResources()).getConfiguration();
        int rotation = display.getDefaultDisplay().getRotation();
        if (((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90
                || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Returns a "WxH" string. The pref value is returned unchanged unless it is "Automatic" or
     * "0". In those two cases the size is taken from the display, divided by 4 when both sides are
     * over 1200 px and by 2 otherwise.
     */
    public static String getVideoResolution(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String videoResolution = cameraPrefs.getString("pref_videoResolution", "0");
        if (videoResolution.equals("Automatic")) {
            videoResolution = "0";
        }

        // Example: a 1440x2560 display has both sides over 1200, so the result is "360x640". A
        // 720x1280 display fails the width test, so it is halved to "360x640" as well.
        if (videoResolution.equals("0")) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // getWidth and getHeight report the current orientation, so the same phone gives "WxH"
            // in portrait and "HxW" in landscape.
            int width = display.getWidth();
            int height = display.getHeight();
            if (width > 1200 && height > 1200) {
                videoResolution = width / 4 + "x" + height / 4;
            } else {
                videoResolution = width / 2 + "x" + height / 2;
            }
        }
        return videoResolution;
    }

    /**
     * Applies the same quarter-or-half rule as getVideoResolution, but always uses the window's
     * DisplayMetrics and ignores the pref. For example, 1080x1920 fails the 1200 test on width, so
     * the result is "540x960".
     */
    public static String getScreenResolution(FragmentActivity context) {
        String videoResolution;
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        if (width > 1200 && height > 1200) {
            videoResolution = width / 4 + "x" + height / 4;
        } else {
            videoResolution = width / 2 + "x" + height / 2;
        }
        return videoResolution;
    }

    /**
     * Writes the bitmap as a PNG into the app-specific external Pictures folder and returns the
     * absolute path, or null if scaling, opening or compressing throws. An existing file with the
     * same name is overwritten.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String name) {
        Bitmap resizedBitmap;
        File mypath = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        FileOutputStream fos = null;
        try {
            // The scale target equals the source size, so this produces a same-size bitmap, not a
            // smaller one.
            resizedBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
            fos = new FileOutputStream(mypath);
            // PNG is lossless, so the quality argument of 90 has no effect on the output.
            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed in every case, even after an early return, so the file handle
            // is always released. A close failure is only printed, and the path is still returned.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mypath.getPath();
    }

    /**
     * Bitrate prefs are stored as strings, so parseInt throws NumberFormatException if the stored
     * text is not a whole number. The default of 10000000 is used only when the key is absent. The
     * same rule applies to the three int getters below.
     */
    public static int getVideoBitrate(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String videoBitrate = cameraPrefs.getString("pref_bitrate", "10000000");
        return Integer.parseInt(videoBitrate);
    }

    public static int getFrameRate(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String frameRate = cameraPrefs.getString("pref_frameRate", "30");
        return Integer.parseInt(frameRate);
    }

    public static int getStartDelay(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String startDelay = cameraPrefs.getString("pref_startDelay", "0");
        return Integer.parseInt(startDelay);
    }

    /**
     * A stored "0" comes back as 0 here. This method does not interpret what zero means.
     */
    public static int getMaxLength(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String maxLength = cameraPrefs.getString("pref_maxLength", "0");
        return Integer.parseInt(maxLength);
    }

    public static boolean isSoundOn(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return cameraPrefs.getBoolean("pref_sound", true);
    }

    public static boolean isSaveSession(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return cameraPrefs.getBoolean("pref_saveSession", false);
    }

    public static boolean isShowFace(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return cameraPrefs.getBoolean("pref_showFace", false);
    }

    /**
     * Parsed from a string pref. getCustomLogoImageSize, by contrast, reads an int pref under a
     * different key.
     */
    public static int getFaceSize(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String faceSize = cameraPrefs.getString("pref_faceSize", "250");
        return Integer.parseInt(faceSize);
    }

    public static boolean isShowAppIcon(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return cameraPrefs.getBoolean("pref_showAppIcon", true);
    }

    public static boolean isShowLogo(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return cameraPrefs.getBoolean("pref_showLogo", false);
    }

    /**
     * commit writes synchronously and returns a success flag that every setter here ignores. A
     * getter called right after returns the new value.
     */
    public static void setCustomLogoType(Context context, int type) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("pref_customLogoType", type);
        editor.commit();
    }

    public static int getCustomLogoType(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return cameraPrefs.getInt("pref_customLogoType", 0);
    }

    public static void setCustomLogoText(Context context, String text) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pref_customLogoText", text);
        editor.commit();
    }

    public static String getCustomLogoText(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return cameraPrefs.getString("pref_customLogoText", "");
    }

    /**
     * The text size is stored as a string and read back as a string with default "25". It is not
     * parsed anywhere in this class.
     */
    public static void setCustomLogoTextSize(Context context, String text) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pref_customLogoTextSize", text);
        editor.commit();
    }

    public static String getCustomLogoTextSize(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return cameraPrefs.getString("pref_customLogoTextSize", "25");
    }

    public static void setCustomLogoTextFont(Context context, int type) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("pref_customLogoTextFont", type);
        editor.commit();
    }

    public static int getCustomLogoTextFont(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return cameraPrefs.getInt("pref_customLogoTextFont", 0);
    }

    public static void setCustomLogoFileLocation(Context context, String text) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pref_customLogoFileLocation", text);
        editor.commit();
    }

    public static String getCustomLogoFileLocation(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return cameraPrefs.getString("pref_customLogoFileLocation", "");
    }

    public static void setCustomLogoImageSize(Context context, int imageSize) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("pref_customLogoImageSize", imageSize);
        editor.commit();
    }

    public static int getCustomLogoImageSize(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return cameraPrefs.getInt("pref_customLogoImageSize", 250);
    }

    /**
     * The share setters below follow the same synchronous commit pattern. Each of their getters
     * returns "" when nothing has been saved yet.
     */
    public static void setJoinerName(Context context, String text) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pref_joinerName", text);
        editor.commit();
    }

    public static String getJoinerName(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return cameraPrefs.getString("pref_joinerName", "");
    }

    public static void setShareJoiners(Context context, String text) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pref_shareJoiners", text);
        editor.commit();
    }

    public static String getShareJoiners(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return cameraPrefs.getString("pref_shareJoiners", "");
    }

    /**
     * Status values are free text. The statusRunning, statusSetup and related fields are the
     * strings callers are expected to pass, but nothing here checks them.
     */
    public static void setShareStatus(Context context, String text) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pref_shareStatus", text);
        editor.commit();
    }

    public static String getShareStatus(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return cameraPrefs.getString("pref_shareStatus", "");
    }

    public static void setShareType(Context context, String text) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pref_shareType", text);
        editor.commit();
    }

    public static String getShareType(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return cameraPrefs.getString("pref_shareType", "");
    }

    public static void setShareName(Context context, String text) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pref_shareName", text);
        editor.commit();
    }

    public static String getShareName(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return cameraPrefs.getString("pref_shareName", "");
    }

    /**
     * Long prefs use putLong and getLong. Reading these keys as another type would throw
     * ClassCastException.
     */
    public static void setVideoRuntime(Context context, long value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("pref_videoRuntime", value);
        editor.commit();
    }

    public static long getVideoRuntime(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return cameraPrefs.getLong("pref_videoRuntime", 0);
    }

    public static void setLastDataArrival(Context context, long value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("pref_lastDataArrival", value);
        editor.commit();
    }

    public static long getLastDataArrival(Context context) {
        SharedPreferences cameraPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return cameraPrefs.getLong("pref_lastDataArrival", 0);
    }

    /**
     * Builds a LogoConfig from prefs. Type-specific fields are read only when the logo is enabled.
     * When disabled, the other fields keep whatever LogoConfig sets by default.
     */
    public static LogoConfig loadLogoSettings(Context context) {
        LogoConfig logoConfig = new LogoConfig();
        logoConfig.enabled = isShowLogo(context);
        if (logoConfig.enabled) {
            logoConfig.type = getCustomLogoType(context);
            // Type 0 is text. If the saved text is empty, the type is changed to -1, which marks
            // "no usable logo" while still returning the text fields.
            if (logoConfig.type == 0) {
                logoConfig.text = getCustomLogoText(context);
                logoConfig.textSize = getCustomLogoTextSize(context);
                logoConfig.textStyle = getCustomLogoTextFont(context);
                if (logoConfig.text.length() == 0) {
                    logoConfig.type = -1;
                }
            } else if (logoConfig.type == 1) {
                logoConfig.imagePath = getCustomLogoFileLocation(context);
                if (logoConfig.imagePath.length() == 0) {
                    logoConfig.type = -1;
                }
                logoConfig.maxSize = getCustomLogoImageSize(context);
            }
        }
        // Any stored type other than 0 or 1 is returned unchanged, with no type-specific fields
        // filled in.
        return logoConfig;
    }

    /**
     * Opens the system chooser for a plain-text share. Any exception, such as having no app to
     * handle it, is swallowed, so the call simply does nothing.
     */
    public static void shareApp(final Context context) {
        try {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Screen Share Over Wifi");
            intent.putExtra(Intent.EXTRA_TEXT, "\n" +
                    "I use this app to share my Android device screen to another Android devices\n\n" +
                    "https://play.google.com/store/apps/details?id=com.example.screenshare\n\n");
            context.startActivity(Intent.createChooser(intent, "Choose where to share"));
        } catch (Exception e) {
        }
    }

    public static void openFacebookPage(final Context context) {
        try {
            String yourPageURL = "fb://page/" + facebookPageId;
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(yourPageURL)));
        } catch (ActivityNotFoundException e) {
            String yourPageURL = "http://touch.facebook.com/pages/x/" + facebookPageId;
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(yourPageURL)));
        }
    }

    public static void openPlayStore(final Context context) {
        final Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(rateAppIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context,
                    "Sorry ! Couldn't launch the Play Store market",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a dialog whose body is a TextView filled with HTML. Html.fromHtml turns the div and b
     * tags into styled text.
     */
    public static void showFaq(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Frequently Asked Questions");

        TextView message = new TextView(context);
        message.setText(Html.fromHtml("" +
                "<div><b>Lag between devices</b></div>" +
                "<div>Unfortunately due to Android limitations there is 4-10 seconds long lag, which " +
                "means when something is shared, other people will see the video and hear the " +
                "voice with some delay. Developer is actively working on it and trying to " +
                "make the lag as small as possible. NB! There can be even bigger lag when screen is shared " +
                "over internet, but then the problem may be related to slow internet connection.</div><br />" +
                "<div><b>What can I change to make screen share working more smoothly ?</b></div>" +
                "<div>You have a couple of options: you can change the settings to make screen share run faster or improve the quality. " +
                "When you are sharing content, you can change what video resolution, frame rate etc are used in video stream by changing " +
                "the settings. For example in some cases when some devices (Samsung S4 for example) only accept lower level video quality, " +
                "so if joiners have problems, try changing your settings (if you are the one sharing your device screen). </div><br />" +
                "<div><b>Why there is no sound when I'm saving screen share session ?</b></div>" +
                "<div>This is due to some Android limitations. Developer is trying to find work around this problem. If you only want to record your screen (with mic sound) and not to " +
                "share, please use my other application (screen recording) that you can find from the menu. </div><br />" +
                "<div><b>Have some other questions or feature ideas ?</b></div>" +
                "<div>Feel free to e-mail me: developer@mail.example</div>"));

        // LinkMovementMethod makes any links in the text tappable. Without it, spans would render
        // but not respond to taps.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setPadding(15, 15, 15, 15);
        // The dialog has only a Cancel button, which just dismisses it. No result goes back to the
        // caller.
        message.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(message);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Uses the same dialog setup as showFaq, with different HTML. The anchor tag becomes a
     * clickable link because of the movement method set below.
     */
    public static void showPrivacyPolicy(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Privacy Policy");

        TextView message = new TextView(context);
        message.setText(Html.fromHtml("" +
                "<div><b>Privacy Policy</b></div>" +
                "<div>Your privacy is important to Screen Share application developers. Our Privacy Policy covers how we collect, use, disclose, transfer, and store your information. We hope our policy is straightforward and easy-to-understand. Please take a time to review the details of our privacy policy below.</div><br />" +
                "<div><b>Collection of Non-Personal Information</b></div>" +
                "<div>We use Google Firebase Analytics to collect non-personal information in the form of various usage and user metrics when you use the Application. Metric may also contain app usage debug log and content selections to track issues and improve user experiences. Otherwise, we do not sell, rent, share, or disclose user information to other third parties.</div><br />" +
                "<div><b>Use of Non-Personal Information</b></div>" +
                "<div>We use the collected information solely for the purpose of tracking bugs, improving the Application functionality and enhancing user experience. We may also use approximate device location for serving ads to users, because location-based ads are usually more relevant to users needs and perform better.</div><br />" +
                "<div><b>Collection and Use of Personal Information</b></div>" +
                "<div>No personal information will be collected when you are using the Screen Share app. </div><br />" +
                "<div><b>Camera and audio recording permissions</b></div>" +
                "<div>Screen Share application requests device camera and audio recording permissions because of following reasons. Firstly, camera permission is used to access camera when users has selected option to share his/her camera screen in addition to device screen. Secondly, audio recording permission is used for recording and sending audio to screen share joiners. Above reasons are only reasons why app needs those permissions.</div><br />" +
                "<div><b>Opt-out Option</b></div>" +
                "<div>You can stop all collection of information by the Application easily by uninstalling the Application. You may use the standard uninstall processes as may be available as part of your mobile device or via the mobile application marketplace or network.</div><br />" +
                "<div><b>Children</b></div>" +
                "<div>While the Application may be used by children, it is not intended to be used by children, without involvement, supervision, and approval of a parent or legal guardian. </div><br />" +
                "<div><b>Security</b></div>" +
                "<div>All collected information is stored on our own restricted database servers or on Google Firebase Analytics server. Private access to this information is only available for application developers who need to know that information in order to operate, develop or improve our Application. Please be aware that, although we provide reasonable security for information we process and maintain, no security system can prevent all potential security breaches.</div><br />" +
                "<div><b>Privacy Policy Changes</b></div>" +
                "<div>This Privacy Policy may be updated from time to time. We will notify you of any changes to our Privacy Policy by updating app with new version and updated Privacy Policy. You are advised to consult this Privacy Policy regularly for any changes. You can also find same privacy policy from following webpage: <a href=\"https://policy.example/screen-share\">https://policy.example/screen-share</a></div><br />" +
                "<div><b>Questions ?</b></div>" +
                "<div>If you have any questions, please do not hesitate to email us at: developer@mail.example</div>"));

        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setPadding(15, 15, 15, 15);
        message.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(message);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Same flow as openPlayStore, but it targets a fixed package id instead of this app's package.
     */
    public static void openRecorderPlayStore(final Context context) {
        final String appName = "com.example.screenrecorderwithaudio";
        final Uri uri = Uri.parse("market://details?id=" + appName);
        final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(rateAppIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context,
                    "Sorry ! Couldn't launch the Play Store market",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A read-only mount also counts as ready, so a true result does not mean writing will succeed.
     */
    public static boolean isExternalStorageReady() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Converts bytes to MB using 1048576 and rounds down to two decimals. For example, 1,500,000
     * bytes is 1.4305 MB, becomes 143 after scaling and flooring, and prints as "Size: 1.43 MB". A
     * missing file has length 0 and prints "Size: 0.0 MB".
     */
    public static String formatFileSize(File file) {
        return "Size: " + (Math.floor(100 * (file.length() / 1048576.0)) / 100) + " MB";
    }

    /**
     * Returns "0 sec" if the source cannot be opened, or if the duration metadata is missing or
     * not numeric.
     */
    public static String getVideoDuration(File file) {
        String answer = "0 sec";
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(file.getPath());
        } catch (Exception e) {
            return answer;
        }
        // The duration comes back as a decimal string of milliseconds, or null. parseLong(null)
        // throws and falls into the catch while the answer is still "0 sec".
        String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            mediaMetadataRetriever.release();
            // Example: 3725000 ms is 3725 s, which gives 1 h, 2 min and 5 sec, so the result is "1
            // h 2 min 5 sec". Hours and minutes are left out when zero, but minutes are kept when
            // hours are present, for example "1 h 0 min 5 sec".
            long length = Long.parseLong(time) / 1000;
            long hours = length / 3600;
            long minutes = (length - (hours * 3600)) / 60;
            long seconds = length - ((hours * 3600) + (minutes * 60));
            answer = "";
            if (hours >= 1) {
                answer += hours + " h ";
            }

            if (hours >= 1 || minutes >= 1) {
                answer += minutes + " min ";
            }

            answer += seconds + " sec";
        } catch (Exception e) {
            return answer;
        }
        return answer;
    }

    /**
     * A file must be in the media store before other apps can open it by content Uri. The share
     * chooser therefore starts only inside the scan callback, using the Uri the scan returns.
     */
    public static void scanAndShareVideo(final Context context, final String shareTitle, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
                shareIntent.putExtra(Intent.EXTRA_TITLE, shareTitle);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // This flag removes the chooser from the task when the task is reset, so a
                // relaunch from the home screen returns to this app's own screens.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                context.startActivity(Intent.createChooser(shareIntent, "Share your video:"));
            }
        });
    }

    /**
     * Returns the same Movies subfolder as getVideoFile and does not use the context. Any mkdirs
     * result, including "already exists", is ignored.
     */
    public static File getRecordingDirectory(Context context) {
        File mFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), ScreenShareHelper.folderName);
        if (!mFolder.mkdirs()) {
        }
        return mFolder;
    }

    /**
     * Walks subfolders depth-first and collects files whose names end with ".mp4". The match is
     * case-sensitive, so ".MP4" is skipped. listFiles returns null for a path that is not a
     * directory or cannot be read, and this gives an empty list.
     */
    public static List<File> listMp4Files(File directory) {
        List<File> result = new ArrayList<File>();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File fileOrDirectory : files) {
                if (fileOrDirectory.isDirectory()) {
                    result.addAll(listMp4Files(fileOrDirectory));
                } else if (fileOrDirectory.getName().endsWith(".mp4")) {
                    result.add(fileOrDirectory);
                }
            }
        }
        return result;
    }

    /**
     * A network that is still connecting counts as available, so this can return true before
     * traffic can actually flow.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Returns the "sessions" child reference typed as a Query, so callers can add ordering or
     * filters to it.
     */
    public static Query getSessionsRef(DatabaseReference firebaseDatabase) {
        return firebaseDatabase.child("sessions");
    }

    /**
     * Returns a value from 1 to max inclusive. For example, max = 6 gives 1 to 6. nextInt throws
     * IllegalArgumentException when max is zero or negative.
     */
    public static int randomNumber(int max) {
        return new Random().nextInt(max) + 1;
    }

    /**
     * Writes a new session object under a push-generated key and returns that key. The key is
     * generated on the client, so it is available right away, before the write reaches the server.
     */
    public static String createSession(DatabaseReference firebaseDatabase, String name, String pass, Boolean soundOn) {
        ScreenSession screenSession = new ScreenSession();
        screenSession.sessionName = name;
        // The password is stored only in encrypted form. If encryption fails, encrypt returns the
        // plain text, and that is what gets stored.
        screenSession.sessionPass = encrypt(pass);
        screenSession.sessionActive = true;
        screenSession.soundOn = soundOn;
        // The chunk and user maps start empty. Later calls add entries under these child names
        // without replacing the whole session.
        screenSession.sessionChunks = new HashMap<String, String>();
        screenSession.sessionChunksAudio = new HashMap<String, String>();
        screenSession.users = new HashMap<String, String>();
        String sessionId = firebaseDatabase.child("sessions").push().getKey();
        // setValue replaces anything already at this path. The fresh push key makes a collision
        // with an existing session unlikely.
        firebaseDatabase.child("sessions").child(sessionId).setValue(screenSession);
        return sessionId;
    }

    /**
     * Each chunk is stored under its timestamp key in the video or audio map. updateChildren
     * merges into the map, so earlier chunks stay. Reusing a timestamp overwrites that entry. The
     * sessionId must exist, or a new partial node is created.
     */
    public static void pushSessionChunk(DatabaseReference firebaseDatabase, String sessionId, String timeStamp, String chunk, Boolean isAudio) {
        Map<String, Object> chunkObj = new HashMap<String, Object>();
        // control markers are stored as plain text, real data is encrypted
        chunkObj.put(timeStamp, (!chunk.equals("empty") && !chunk.equals("finish") && !chunk.startsWith("hack")) ? ScreenShareHelper.encrypt(chunk) : chunk);
        if (isAudio) {
            firebaseDatabase.child("sessions").child(sessionId).child("sessionChunksAudio").updateChildren(chunkObj);
        } else {
            firebaseDatabase.child("sessions").child(sessionId).child("sessionChunks").updateChildren(chunkObj);
        }
    }

    /**
     * Adds the user under a push key and returns that id. Callers must keep the id to pass to
     * removeUser later, because duplicate names get separate entries.
     */
    public static String addUser(DatabaseReference firebaseDatabase, String sessionId, String userName) {
        String userId = firebaseDatabase.child("sessions").child(sessionId).child("users").push().getKey();
        firebaseDatabase.child("sessions").child(sessionId).child("users").child(userId).setValue(userName);
        return userId;
    }

    public static void removeUser(DatabaseReference firebaseDatabase, String sessionId, String userId) {
        firebaseDatabase.child("sessions").child(sessionId).child("users").child(userId).removeValue();
    }

    /**
     * A null database reference is ignored silently. The session node and its chunks stay in
     * place, and only the sessionActive flag is set to false.
     */
    public static void markSessionInactive(DatabaseReference firebaseDatabase, String sessionId) {
        if (firebaseDatabase == null) {
            return;
        }
        firebaseDatabase.child("sessions").child(sessionId).child("sessionActive").setValue(false);
    }

    /**
     * Removes the whole session node, including all chunks and users, unlike markSessionInactive.
     */
    public static void deleteSession(DatabaseReference firebaseDatabase, String sessionId) {
        firebaseDatabase.child("sessions").child(sessionId).removeValue();
    }

    /**
     * Compares today's calendar fields with fixed values. Calendar.MONTH is zero-based. The method
     * returns true only on days inside that single fixed window, and false on all other dates.
     */
    public static boolean isTrialActive() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        return year == 2017 && month == 2 && day < 30;
    }

    /**
     * Stores the log map under a new push key in the top-level "logs" node and returns that key.
     */
    public static String pushLog(DatabaseReference firebaseDatabase, HashMap<String, String> logObj) {
        String logId = firebaseDatabase.child("logs").push().getKey();
        firebaseDatabase.child("logs").child(logId).setValue(logObj);
        return logId;
    }

    /**
     * Builds a DES key from the UTF-8 bytes of encryptionKey, encrypts the UTF-8 text, and returns
     * Base64. DESKeySpec uses only the first 8 bytes of the key and throws if there are fewer. Any
     * exception leaves the input unchanged, so the caller gets plain text with no error.
     */
    public static String encrypt(String unencryptedString) {
        String encryptedString = unencryptedString;
        try {
            KeySpec keySpec = new DESKeySpec(encryptionKey.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);
            byte[] plainTextBytes = unencryptedString.getBytes("UTF8");
            // The transformation is plain "DES", so the provider's default mode and padding apply.
            // decrypt uses the same string, which keeps the two methods compatible.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encryptedText = cipher.doFinal(plainTextBytes);
            // Base64.DEFAULT can insert line breaks in the output. decrypt decodes with the same
            // flag, so the text round-trips.
            encryptedString = Base64.encodeToString(encryptedText, Base64.DEFAULT);
        } catch (Exception e) {
        }
        return encryptedString;
    }

    /**
     * Reverses encrypt using the same key field. On any failure, such as bad Base64, a wrong key
     * or bad padding, it returns the input unchanged. Callers therefore cannot tell a failed
     * decryption from a string that was never encrypted, such as a plain control marker.
     */
    public static String decrypt(String encryptedString) {
        String decryptedText = encryptedString;
        try {
            KeySpec keySpec = new DESKeySpec(encryptionKey.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);
            byte[] encryptedText = Base64.decode(encryptedString, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] plainText = cipher.doFinal(encryptedText);
            // Decodes with "UTF-8", which names the same charset as the "UTF8" alias used when
            // encrypting.
            decryptedText = new String(plainText, "UTF-8");
        } catch (Exception e) {
        }
        return decryptedText;
    }

    /**
     * Deletes only .webm and .3gp files in the recordings folder, not subfolders or mp4 files. A
     * file is removed when it was last modified more than 50000 ms ago, or when its path contains
     * shareKey. A null shareKey disables the second rule. delete results are ignored.
     */
    public static void deleteOldRecordings(String shareKey) {
        File mFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), ScreenShareHelper.folderName);
        if (mFolder.exists()) {
            File[] files = mFolder.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].getName().endsWith(".webm") || files[i].getName().endsWith(".3gp")) {
                        String fileName = files[i].getAbsolutePath();
                        long diff = System.currentTimeMillis() - files[i].lastModified();
                        // Example: a file written 60 seconds ago has diff 60000, which is over
                        // 50000, so it is deleted. A file from 10 seconds ago is kept unless its
                        // path contains shareKey.
                        if (diff > 50000) {
                            files[i].delete();
                        } else if (shareKey != null && fileName.contains(shareKey)) {
                            files[i].delete();
                        }
                    }
                }
            }
        }
    }
}
