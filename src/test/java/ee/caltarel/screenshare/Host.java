/*
 * Acts as the device for the end-to-end tests: it grants permissions, starts SharingService with
 * the intents the app queued, answers the screen-capture consent, writes recorder output, and
 * makes every media file playable. Tests call allowSharing first, which resets the static players
 * list that settleNewPlayers and aPlayerPlays scan. Most steps end with idle so that main-looper
 * work runs before the next check, and waitFor polls while the app's own threads work.
 */
package ee.caltarel.screenshare;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import ee.caltarel.screenshare.Service.SharingService;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the parts of the system that the host has no device for: starting the service that the
 * app asked for, the screen capture consent dialog, and waiting for the app's own threads.
 */
final class Host {
    /**
     * Only static helpers are used, so no instances are made.
     */
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The user allows the overlay, camera, microphone and storage; the decoder plays every file. */
    static void allowSharing() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        decodeEveryFile();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to 30 s. */
    static void waitFor(String what, Condition condition) throws Exception {
        // The deadline is wall-clock time, because the awaited work runs on real threads as well
        // as on the looper.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs queued main-looper tasks before each check, since results are often posted
            // there from other threads.
            idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here once 30 s have passed without the condition
                // holding.
                fail("Timed out waiting for " + what);
            }
            // Pausing 50 ms gives background threads time to make progress between checks.
            Thread.sleep(50);
        }
    }

    interface Condition {
        /**
         * May throw, so conditions can read files or the database without wrapping their errors.
         */
        boolean holds() throws Exception;
    }

    /** Fills the open share form; sound stays off unless a test turns it on. */
    static void fillShareForm(MainActivity sharer, String name, String password) {
        ((EditText) sharer.findViewById(R.id.input_share_name)).setText(name);
        ((EditText) sharer.findViewById(R.id.input_share_pass)).setText(password);
        ((CheckBox) sharer.findViewById(R.id.cb_Sound)).setChecked(false);
    }

    /** Sets up the share from the form; the host starts the service. */
    static ServiceController<SharingService> setUpShare(MainActivity sharer) {
        sharer.findViewById(R.id.btnSetUp).performClick();
        idle();
        // Clicking set-up only queues the service intent; the service is created here with that
        // intent.
        return startService();
    }

    /** Picks the session, types the name and password, and opens the joiner's screen. */
    static ActivityController<JoinerActivity> join(MainActivity joiner, RadioButton session, String name, String password) {
        session.setChecked(true);
        joiner.findViewById(R.id.btnJoin).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(name);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ActivityController<JoinerActivity> controller = Robolectric.buildActivity(JoinerActivity.class,
                shadowOf(joiner).getNextStartedActivity()).setup();
        // Players created while the joiner's screen was set up may be in the error state and are
        // set back to idle.
        settleNewPlayers();
        return controller;
    }

    /** Creates SharingService with the intent the app started it with, as the system does. */
    static ServiceController<SharingService> startService() {
        // Uses start id 1 for the first command; nextCommand uses start id 2.
        return Robolectric.buildService(SharingService.class, nextServiceIntent()).create().startCommand(0, 1);
    }

    /** Hands the app's next start command to the running service. */
    static void nextCommand(ServiceController<SharingService> service) {
        service.withIntent(nextServiceIntent()).startCommand(0, 2);
    }

    /** The next intent the app started SharingService with; the billing binds are passed over. */
    private static Intent nextServiceIntent() {
        Intent intent;
        // Intents without a component are skipped; a null means the queue ran out, and the
        // assertion fails the test.
        do {
            intent = shadowOf(app()).getNextStartedService();
            assertNotNull("no service command", intent);
        } while (intent.getComponent() == null);
        return intent;
    }

    /** The sharer presses record, grants screen capture in the system's consent dialog, and the service starts. */
    static void record(MainActivity sharer, ServiceController<SharingService> service) throws Exception {
        sharer.findViewById(R.id.newRecording).performClick();
        ShadowActivity.IntentForResult request = shadowOf(sharer).getNextStartedActivityForResult();
        assertNotNull("no consent asked", request);
        // Without a consent result, the app gets no projection token and the service is not told
        // to record.
        shadowOf(sharer).receiveResult(request.intent, Activity.RESULT_OK, consentData());
        idle();
        // The app answers the consent by queueing another command, which the running service
        // receives here.
        nextCommand(service);
    }

    /** The result of the consent dialog: a projection token as the system hands it over. */
    private static Intent consentData() throws Exception {
        final Binder binder = new Binder();
        final Class<?> projectionType = Class.forName("android.media.projection.IMediaProjection");
        // Returns a proxy for the hidden IMediaProjection interface, since the host has no real
        // capture service to provide one.
        Object projection = Proxy.newProxyInstance(projectionType.getClassLoader(), new Class<?>[]{projectionType},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        Class<?> type = method.getReturnType();
                        // asBinder returns the shared binder, applyVirtualDisplayFlags gives back
                        // its flags unchanged, and getTaskId returns -1; other calls get true, 0
                        // or 0L by return type, and null otherwise.
                        if (name.equals("asBinder")) {
                            return binder;
                        } else if (name.equals("applyVirtualDisplayFlags")) {
                            return args[0];
                        } else if (name.equals("getTaskId")) {
                            return -1;
                        } else if (type == boolean.class) {
                            return true;
                        } else if (type == int.class) {
                            return 0;
                        } else if (type == long.class) {
                            return 0L;
                        }
                        return null;
                    }
                });
        // Attaching the proxy to the binder makes a local interface query return the proxy, so it
        // is used in-process without IPC.
        binder.attachInterface((android.os.IInterface) projection, projectionType.getName());
        Bundle extras = new Bundle();
        // The binder is put in the extra under which the platform looks for the projection in the
        // consent result.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** The encoder: writes the recorded bytes to the output file of the service's recorder. */
    static void encode(SharingService service, String recorderName, byte[] recorded) throws Exception {
        String path = recorder(service, recorderName).getOutputPath();
        // Appends, so repeated calls add to what the recorder's file already holds.
        FileOutputStream out = new FileOutputStream(path, true);
        out.write(recorded);
        out.close();
    }

    /** The service's recorder of that name, as the host sees it. */
    static ShadowMediaRecorder recorder(SharingService service, String recorderName) throws Exception {
        // Reads the service's private recorder field by name; a wrong name throws
        // NoSuchFieldException.
        Field field = SharingService.class.getDeclaredField(recorderName);
        field.setAccessible(true);
        return shadowOf((MediaRecorder) field.get(service));
    }

    /**
     * Players created since the last decodeEveryFile; shared by settleNewPlayers and aPlayerPlays
     * across a test.
     */
    static final List<MediaPlayer> players = new ArrayList<>();

    /**
     * The decoder: every file plays for 10 s. A device leaves a new player idle when it is started
     * or stopped before it has a source; the shadow marks it as failed, so it is set back.
     */
    static void decodeEveryFile() {
        players.clear();
        // Any data source is reported as 10000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Invalid calls move the player into the error state instead of throwing, as on a
            // device.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
    }

    static void settleNewPlayers() {
        for (MediaPlayer player : players) {
            // Only players that failed without ever getting a source are reset; a failure after a
            // source was set stays.
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.ERROR && shadowOf(player).getDataSource() == null) {
                shadowOf(player).setState(ShadowMediaPlayer.State.IDLE);
            }
        }
    }

    static boolean aPlayerPlays() {
        for (MediaPlayer player : players) {
            if (player.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    /** The value now stored at the path in the realtime database. */
    static Object read(String... path) {
        // Walks the path from the database root one child at a time.
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
        for (String key : path) {
            reference = reference.child(key);
        }
        // The listener writes into the array from an inner class, so a single-element array is
        // used.
        final Object[] value = new Object[1];
        reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The first value is delivered while the looper runs; if it has not arrived, null is
        // returned, which is also what a missing path gives. The listener stays attached.
        idle();
        return value[0];
    }

    /** The files in the app's recording folder whose names end so. */
    static File[] recordings(final String ending) {
        File folder = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_MOVIES), "ScreenShare");
        File[] files = folder.listFiles(new java.io.FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(ending);
            }
        });
        // listFiles returns null when the folder does not exist, which is mapped to an empty
        // array.
        return files == null ? new File[0] : files;
    }
}
