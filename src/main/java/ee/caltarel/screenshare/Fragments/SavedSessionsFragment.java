/*
 * Lists the recorded .mp4 files in the app's recording directory in a ListView, newest first. The
 * external storage state is checked first; then the files are sorted by modification time in
 * ascending order and added to the adapter in reverse. When there are no files, the list is still
 * set up and a toast says so.
 */
package ee.caltarel.screenshare.Fragments;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import ee.caltarel.screenshare.Framework.ScreenShareHelper;
import ee.caltarel.screenshare.Framework.VideoListAdapter;
import ee.caltarel.screenshare.R;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SavedSessionsFragment extends Fragment {

    private FirebaseAnalytics analytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_saved_videos, parent, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.setCurrentScreen(getActivity(), "SavedSessionsFragment", null);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // If external storage is not ready, the fragment shows its state in a toast and leaves the
        // list without an adapter.
        if (!ScreenShareHelper.isExternalStorageReady()) {
            Toast.makeText(getActivity(), "There was an error reading videos from external storage, reason state: " +
                    Environment.getExternalStorageState(), Toast.LENGTH_LONG).show();
            return;
        }
        ListView lv = (ListView) getActivity().findViewById(R.id.videoList);
        VideoListAdapter adapter = new VideoListAdapter();
        List<File> sessions = ScreenShareHelper.listMp4Files(ScreenShareHelper.getRecordingDirectory(getActivity()));
        // Sorts oldest first by lastModified; files with equal times compare as equal.
        Collections.sort(sessions, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                if (file1.lastModified() > file2.lastModified()) {
                    return 1;
                } else if (file1.lastModified() < file2.lastModified()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        // Walking the sorted list backwards adds the newest recording first; for times 10, 30 and
        // 20 the order becomes 30, 20, 10.
        for (int i = sessions.size() - 1; i >= 0; i--) {
            adapter.addVideo(sessions.get(i).toURI());
        }
        lv.setAdapter(adapter);
        // The empty adapter is still attached, so the list shows no rows along with the toast.
        if (sessions.size() == 0) {
            Toast.makeText(getActivity(), "You don't have saved sessions yet ! Come back when you have at least one.", Toast.LENGTH_LONG).show();
        }
    }
}
