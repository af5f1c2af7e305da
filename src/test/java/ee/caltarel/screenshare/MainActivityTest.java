/*
 * Robolectric tests of MainActivity: the home screen buttons, with a rendered picture of the
 * screen, the storage permission step before the join list, the cleanup of uploaded files on
 * start, and each options menu entry. Each test builds its own activity. The Host helpers supply
 * the application, and idle or waitFor runs after each click before the test looks at the result.
 * dialogTitle reads the title of the newest dialog for the menu test.
 */
package ee.caltarel.screenshare;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import ee.caltarel.screenshare.Fragments.JoinFragment;
import ee.caltarel.screenshare.Fragments.SettingsFragment;

import static ee.caltarel.screenshare.Host.app;
import static ee.caltarel.screenshare.Host.idle;
import static ee.caltarel.screenshare.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics mode makes drawing onto a Canvas produce real pixels, so the PNG in the first
 * test shows the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void startShowsTheHomeScreenButtons() throws Exception {
        // setupActivity runs the activity through create, start and resume before any view is
        // looked up.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // These are the four start and join buttons, for local and internet sharing; each must be
        // VISIBLE.
        for (int id : new int[]{R.id.startScreenShare, R.id.startScreenShareInternet, R.id.joinScreenShare,
                R.id.joinScreenShareInternet}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // no recording yet: the saved sessions button keeps its place but is hidden
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.savedSessions).getVisibility());

        // the home screen as a person sees it, for a look at target/home.png
        View window = activity.getWindow().getDecorView();
        // The decor view has no screen size of its own here, so it is measured at exactly 480 by
        // 800 and laid out at that size. Without these two steps the views stay at zero size and
        // draw nothing.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or FileOutputStream throws FileNotFoundException.
        FileOutputStream out = new FileOutputStream(new File("target", "home.png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void joinAsksForStorageFirstAndOpensTheJoinListOnceGranted() {
        // The controller is kept, not just the activity, so that pause and resume can be driven
        // after the permission grant.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Clicking join first shows an AlertDialog, and its positive button leads to the
        // permission request.
        activity.findViewById(R.id.joinScreenShare).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The shadow records the last requestPermissions call, and its request code is passed back
        // unchanged in the callback.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The permission is granted in the shadow application as well as reported as GRANTED, so
        // later permission checks by the activity also pass.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The join fragment is looked for only after a pause and resume that follows the grant.
        controller.pause().resume();
        idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof JoinFragment);
    }

    @Test
    public void dueDropboxCleanupDeletesTheUploadedFiles() throws Exception {
        // The folder lives in the app cache so the test needs no outside storage.
        File root = new File(app().getCacheDir(), "dropbox");
        // The dropbox.standin.root property is pointed at this folder, which holds the chunk file
        // the cleanup must remove.
        System.setProperty("dropbox.standin.root", root.getPath());
        root.mkdirs();
        File chunk = new File(root, "20170301120000_Home_1.webm");
        new FileOutputStream(chunk).close();
        // An access key and secret are stored in the prefs file before the activity starts.
        app().getSharedPreferences("prefs", 0).edit().putString("ACCESS_KEY", "oauth2:")
                .putString("ACCESS_SECRET", "token").commit();
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putLong("pref_needToDeleteFromDropbox", System.currentTimeMillis() - 11 * 60 * 1000).commit();

        Robolectric.setupActivity(MainActivity.class);

        // The test polls until the file is gone instead of asserting at once, because the deletion
        // is not finished when setupActivity returns.
        waitFor("the cleanup", () -> !chunk.exists());
    }

    @Test
    public void menuOpensSettingsDialogsAndTheOtherApps() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // The settings entry must put a SettingsFragment in fragment_container.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsFragment);

        // The FAQ and privacy policy entries each open an alert dialog, and their titles are
        // checked through dialogTitle.
        shadowOf(activity).clickMenuItem(R.id.action_faq);
        assertEquals("Frequently Asked Questions", dialogTitle());
        shadowOf(activity).clickMenuItem(R.id.action_privacy_policy);
        assertEquals("Privacy Policy", dialogTitle());

        shadowOf(activity).clickMenuItem(R.id.action_share_app);
        // Share must start a chooser that wraps an ACTION_SEND intent.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        // Rating opens the store page of this app's own package.
        assertEquals("market://details?id=ee.caltarel.screenshare", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_facebook);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("fb://page/"));
        shadowOf(activity).clickMenuItem(R.id.action_recorder);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id="));
    }

    /**
     * Reads the appcompat alertTitle view of the newest dialog. It throws NullPointerException if
     * no dialog has been shown or the dialog has no such title view.
     */
    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return title.getText().toString();
    }
}
