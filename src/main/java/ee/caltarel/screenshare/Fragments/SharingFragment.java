/*
 * Drives one screen-sharing session from the UI: it passes setup options from its arguments to
 * SharingService, then starts or stops capture from a single button. To start, it asks in order
 * for overlay permission (Android M and above), then runtime permission for camera, microphone and
 * storage, then the system screen-capture consent. The consent result goes to the service as a
 * "start" request. While visible it listens for service broadcasts to show joined people and the
 * share name, and it leaves the screen on a "stop" status. State that outlives the fragment (share
 * type, name, joiners, running or setup status) is kept through ScreenShareHelper; onStop writes
 * it and onActivityCreated reads it back.
 */
package ee.caltarel.screenshare.Fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import ee.caltarel.screenshare.Framework.ScreenShareHelper;
import ee.caltarel.screenshare.R;
import ee.caltarel.screenshare.Service.SharingService;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SharingFragment extends Fragment {
    /**
     * Views are looked up in onActivityCreated; broadcasts and the button handler update them
     * after that.
     */
    TextView peopleText;
    TextView nameText;
    Button recordButton;

    /**
     * One intent is reused for every request to SharingService. Each request overwrites the
     * "status" extra, but extras set earlier stay on it, so later "start" and "setup_away"
     * requests still carry the setup options.
     */
    private Intent serviceIntent;
    /**
     * Setup options copied from the fragment arguments. They are filled only when the service was
     * not already running; otherwise they keep their Java defaults (null, false, 0).
     */
    public String password;
    public boolean soundOn;
    public boolean showFace;
    public boolean showLogo;
    public boolean saveSession;
    public int startDelay;
    /**
     * Boxed Boolean, unboxed wherever it is read. It picks the stored connection type and the
     * analytics label.
     */
    Boolean wifiShare = false;

    /**
     * True once capture has been started here, or when the stored status says the running service
     * is already sharing. It decides what the button does and which status onStop writes.
     */
    public boolean sharing;

    private MediaProjectionManager projectionManager;
    private FirebaseAnalytics analytics;

    /**
     * Receives service updates sent on the "ee.caltarel.screenshareoverwifi.BROADCAST" action. It
     * is registered in onStart and unregistered in onStop.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(intent);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_start, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so logShareEvent can use it once capture starts.
        analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.setCurrentScreen(getActivity(), "SharingFragment", null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A running service is not enough to mean sharing: the stored status must also equal
        // statusRunning, which onStop writes only while sharing is true.
        boolean serviceRunning = ScreenShareHelper.isServiceRunning(getActivity(), SharingService.class);
        if (serviceRunning && ScreenShareHelper.statusRunning.equals(ScreenShareHelper.getShareStatus(getActivity()))) {
            sharing = true;
        }
        // Built before the button listener and the setup request so that both use this same
        // intent.
        this.serviceIntent = new Intent(getActivity(), SharingService.class);
        projectionManager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // getArguments() must not be null here. The name is read every time, but the options are
        // read only for a fresh session, so returning to a running session does not overwrite it.
        Bundle bundle = getArguments();
        String name = bundle.getString("name");
        if (!serviceRunning) {
            password = bundle.getString("pass");
            soundOn = bundle.getBoolean("soundOn");
            showFace = bundle.getBoolean("showFace");
            showLogo = bundle.getBoolean("showLogo");
            saveSession = bundle.getBoolean("saveSession");
            startDelay = bundle.getInt("startDelay");
            wifiShare = bundle.getBoolean("isWifiShare");
            // For example, isWifiShare = true stores connectionWifi; false stores
            // connectionInternet.
            String shareType = wifiShare ? ScreenShareHelper.connectionWifi : ScreenShareHelper.connectionInternet;
            ScreenShareHelper.setShareType(getActivity(), shareType);
            ScreenShareHelper.setShareName(getActivity(), name);
        }

        // Views are found through the activity, not getView(), so these ids must be unique in the
        // activity's whole view tree.
        nameText = (TextView) getActivity().findViewById(R.id.txtName);
        nameText.setText(name);
        peopleText = (TextView) getActivity().findViewById(R.id.txtJoinedPeople);

        recordButton = (Button) getActivity().findViewById(R.id.newRecording);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles. While sharing it stops the service and leaves the screen;
                // otherwise it starts the permission chain that ends in capture consent.
                if (sharing) {
                    // stop screen sharing
                    getActivity().stopService(serviceIntent);
                    // Pops this fragment off the back stack right after asking the service to
                    // stop.
                    getFragmentManager().popBackStack();
                } else {
                    // start screen sharing
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(getActivity())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage("To start sharing, you must allow screen overlay permission for this app. " +
                                    "Small blinking overlay dot at the corner improves app quality and bypasses Android limitations." +
                                    "\n\nAfter allowing permission, please press start sharing button again to start share.");
                            builder.setTitle("Screen overlay permission");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the overlay setting for this package. onActivityResult
                                    // acts only on request code 1, so returning with code 7 does
                                    // nothing, and the user presses the button again, as the
                                    // message asks.
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + getActivity().getPackageName()));
                                    startActivityForResult(intent, 7);
                                }
                            });
                            // Cancel only closes the dialog, so sharing does not start.
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.show();
                        } else {
                            startCapture();
                        }
                    } else {
                        // Request code 1 is the same code onActivityResult checks for capture
                        // consent.
                        SharingFragment.this.startActivityForResult(SharingFragment.this.projectionManager.createScreenCaptureIntent(), 1);
                    }
                }
            }
        });
        // Fresh session: send a "setup" request with the name and every option before any capture
        // consent exists.
        if (!serviceRunning) {
            serviceIntent.putExtra("status", "setup");
            serviceIntent.putExtra("name", name);
            serviceIntent.putExtra("pass", password);
            serviceIntent.putExtra("soundOn", soundOn);
            serviceIntent.putExtra("showFace", showFace);
            serviceIntent.putExtra("showLogo", showLogo);
            serviceIntent.putExtra("saveSession", saveSession);
            serviceIntent.putExtra("startDelay", startDelay);
            serviceIntent.putExtra("isWifiShare", wifiShare);
            getActivity().startService(serviceIntent);
        } else {
            // Service already running: show the joiner list saved by handleBroadcast without
            // waiting for the next broadcast. An empty saved string is skipped.
            String joiners = ScreenShareHelper.getShareJoiners(getActivity());
            if (!joiners.equals("")) {
                showPeople(joiners);
            }
            if (sharing) {
                // Restores the stop label when the restored status says a share is in progress.
                recordButton.setText(getResources().getString(R.string.stop_screen_share_spaces));
            }
        }
    }

    /**
     * A "stop" status pops this screen. Any other broadcast is treated as an update with a people
     * list and, optionally, a share name. The people list is also saved so a recreated fragment
     * can show it at once.
     */
    private void handleBroadcast(Intent intent) {
        String status = intent.getStringExtra("ee.caltarel.screenshareoverwifi.STATUS");
        if (status != null && status.equals("stop")) {
            getFragmentManager().popBackStack();
        } else {
            String people = intent.getStringExtra("ee.caltarel.screenshareoverwifi.PEOPLE");
            showPeople(people);
            ScreenShareHelper.setShareJoiners(getActivity(), people);

            String sharename = intent.getStringExtra("ee.caltarel.screenshareoverwifi.SHARE_NAME");
            if (sharename != null && sharename.length() > 0) {
                // Both prefixes are removed. "ScreenShare_Office" shows as "Office", and
                // "ScreenShare*_Office" also shows as "Office", because the first replace does not
                // match the asterisk form.
                sharename = sharename.replace("ScreenShare_", "").replace("ScreenShare*_", "");
                nameText.setText(sharename);
            }
        }
    }

    /**
     * Splits on semicolons and numbers each name: "Ann;Bob" becomes "1) Ann\n2) Bob\n". A null or
     * empty string leaves the current text unchanged.
     */
    private void showPeople(String txt) {
        if (txt != null && txt.length() > 0) {
            String[] splitName = txt.split("[;]");
            String peopleList = "";
            for (int i = 0; i < splitName.length; i++) {
                peopleList = peopleList + (i + 1) + ") " + splitName[i] + "\n";
            }
            peopleText.setText(peopleList);
        }
    }

    private void startCapture() {
        // 0 is PackageManager.PERMISSION_GRANTED. Capture consent opens directly only when all
        // three permissions are already granted.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) == 0 &&
                ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO) == 0 &&
                ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0) {
            startActivityForResult(this.projectionManager.createScreenCaptureIntent(), 1);
        } else {
            final String[] permissions = new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // A rationale dialog is shown first if any one of the three needs it. Both paths
            // request all three under code 55, which onRequestPermissionsResult checks.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.CAMERA) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.RECORD_AUDIO) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("This app needs Camera permission to show your face when you have selected this option in settings." +
                        "\n\nAudio permission is needed for recording your mic sound." + "\n\nExternal storage permission is needed to save recorded video into your external storage.");
                builder.setTitle("App permissions");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permissions, 55);
                    }
                });
                builder.show();
            } else {
                requestPermissions(permissions, 55);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 55) {
            // Results follow the order of the requested array (camera, audio, storage), and all
            // three must be granted before capture consent is requested.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(this.projectionManager.createScreenCaptureIntent(), 1);
            } else {
                Toast.makeText(getActivity(), "You denied permissions needed for screen sharing. " +
                        "Please allow those permissions if you want to share your screen.\n\n" +
                        "If you accidentally selected don't show it again and denied, you can reset it by going: " +
                        "Settings->Applications->Application manager->Screen Share->Permissions and turn on (allow) permissions.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 1 comes from both consent paths: below M from the button, otherwise from
        // startCapture or the permission result.
        if (requestCode == 1) {
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(getActivity(), "Screen Cast Permission Denied", Toast.LENGTH_SHORT).show();
            } else {
                // The consent result code and data intent go to the service with the "start"
                // status, on the same intent that already holds the setup extras.
                serviceIntent.putExtra("status", "start");
                serviceIntent.putExtra("resultCode", resultCode);
                serviceIntent.putExtra("data", data);


                logShareEvent(wifiShare ? "wifi share" : "internet share");
                getActivity().startService(serviceIntent);
                recordButton.setText(getResources().getString(R.string.stop_screen_share_spaces));
                // Set after the start request so that onStop records the running status and the
                // next button press stops sharing.
                sharing = true;
                Toast.makeText(getActivity(), "Your sharing session started, press home button and share what you want.", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Logs a SELECT_CONTENT event with the share type as both item name and item id, e.g. "wifi
     * share".
     */
    private void logShareEvent(String shareType) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Share event");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, shareType);
        params.putString(FirebaseAnalytics.Param.ITEM_ID, shareType);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean serviceRunning = ScreenShareHelper.isServiceRunning(this.getActivity(), SharingService.class);
        // Restores the stop label when the fragment becomes visible again during a share.
        if (serviceRunning && sharing) {
            recordButton.setText(R.string.stop_screen_share_spaces);
        }
        // Registered on every start and unregistered in onStop, so broadcasts reach the fragment
        // only while it is visible.
        getActivity().registerReceiver(statusReceiver, new IntentFilter("ee.caltarel.screenshareoverwifi.BROADCAST"));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(statusReceiver);
        // Saves whether a session is live for the next onActivityCreated. When not sharing, the
        // service also gets a "setup_away" request on the reused intent.
        if (sharing) {
            ScreenShareHelper.setShareStatus(getActivity(), ScreenShareHelper.statusRunning);
        } else {
            ScreenShareHelper.setShareStatus(getActivity(), ScreenShareHelper.statusSetup);
            serviceIntent.putExtra("status", "setup_away");
            getActivity().startService(serviceIntent);
        }
    }
}
