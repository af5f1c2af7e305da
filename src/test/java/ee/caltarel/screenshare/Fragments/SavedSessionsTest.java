/*
 * Checks the saved-sessions list against recordings in the public Movies/ScreenShare folder. It
 * creates two 2 MiB files with different modification times and gives one a duration, then opens
 * the list from the main screen. It checks the order, the labels, the playback intent through the
 * file provider, the media-scanner call on share, and deletion after the confirm dialog.
 */
package ee.caltarel.screenshare.Fragments;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.RandomAccessFile;

import ee.caltarel.screenshare.MainActivity;
import ee.caltarel.screenshare.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SavedSessionsTest {

    @Test
    public void savedSessionsAreListedNewestFirstAndCanBePlayedSharedAndDeleted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // as on a device, the public Movies folder lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(movies.getParentFile().toPath());
        File folder = new File(movies, "ScreenShare");
        // The modification times differ by 500000 ms, so the second file is newer and is expected
        // to be listed first.
        File older = recording(folder, "20170301100000_Office.mp4", 1000000000000L);
        File newer = recording(folder, "20170302100000_Home.mp4", 1000000500000L);
        // 3725000 ms is 3725 s, which is 3600 + 120 + 5, so it is shown as "1 h 2 min 5 sec"; the
        // older file has no duration set.
        ShadowMediaMetadataRetriever.addMetadata(newer.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.savedSessions).getVisibility());
        activity.findViewById(R.id.savedSessions).performClick();
        // Runs the posted work so that the list fragment is in place before the list is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.videoList);
        // Builds the list's child views so that getChildAt can return rows without a real layout
        // pass.
        shadowOf(list).populateItems();
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        assertEquals(newer.getName(), ((TextView) first.findViewById(R.id.videoName)).getText().toString());
        assertEquals("1 h 2 min 5 sec", ((TextView) first.findViewById(R.id.videoDuration)).getText().toString());
        // recording makes every file 2 * 1048576 bytes long, which is shown as "2.0 MB".
        assertEquals("Size: 2.0 MB", ((TextView) first.findViewById(R.id.videoSize)).getText().toString());
        assertEquals(older.getName(), ((TextView) list.getChildAt(1).findViewById(R.id.videoName)).getText().toString());

        first.findViewById(R.id.thumbnail).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals("content", play.getData().getScheme());
        assertEquals(activity.getPackageName() + ".fileprovider", play.getData().getAuthority());
        assertTrue(play.getData().getPath().endsWith("/Movies/ScreenShare/" + newer.getName()));
        // Without the read grant, the receiving player could not open the content URI.
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        first.findViewById(R.id.shareButton).performClick();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(newer.getPath()));

        first.findViewById(R.id.deleteButton).performClick();
        // The first idle shows the confirm dialog, and the one after the positive click runs the
        // deletion and the list update.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(newer.exists());
        assertEquals(1, list.getAdapter().getCount());
        // The adapter's items are file URIs, so the remaining item compares equal to the older
        // file's URI.
        assertEquals(older.toURI(), list.getAdapter().getItem(0));
    }

    /**
     * Makes a sparse file of exactly 2 MiB with the given modification time, creating the folder
     * first if it is missing.
     */
    private static File recording(File folder, String name, long modified) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        RandomAccessFile content = new RandomAccessFile(file, "rw");
        content.setLength(2 * 1048576);
        content.close();
        file.setLastModified(modified);
        return file;
    }
}
