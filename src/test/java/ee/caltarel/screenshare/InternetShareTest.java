/*
 * Runs the internet share end to end in one process, with one MainActivity as the sharer and
 * another as the joiner against the same realtime database. Sharer tests log in, fill the share
 * form through Host, record, and write fake encoder output. The tests then advance the looper and
 * wait for chunks, names, markers or status texts to appear. Other tests cover refusals when no
 * seconds are left, a wrong password, clean-up of the session list, a chunk that cannot be
 * downloaded, logging out, and a joiner's free time running out.
 */
package ee.caltarel.screenshare;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Random;

import ee.caltarel.screenshare.Fragments.ShareFragment;
import ee.caltarel.screenshare.Framework.DropboxHelper;
import ee.caltarel.screenshare.Framework.ScreenShareHelper;
import ee.caltarel.screenshare.Framework.SubscriptionPrefs;
import ee.caltarel.screenshare.Service.SharingService;

import static ee.caltarel.screenshare.Host.app;
import static ee.caltarel.screenshare.Host.idle;
import static ee.caltarel.screenshare.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InternetShareTest {

    @Before
    public void setUp() {
        // Every test starts with permissions granted and the player fake reset.
        Host.allowSharing();
    }

    @Test
    public void joinerDownloadsTheUploadedChunkAndItsNameReachesTheSharer() throws Exception {
        ActivityController<MainActivity> sharerController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity sharer = sharerController.get();
        logIn(sharerController);
        ServiceController<SharingService> service = setUpShare(sharer, "Home", "pw");

        MainActivity joiner = Robolectric.setupActivity(MainActivity.class);
        // The name carries " *" because the session has a password; sessions without one are shown
        // by name alone.
        RadioButton session = findSession(joiner, "Home *");
        ActivityController<JoinerActivity> joinerController = Host.join(joiner, session, "Bob", "pw");

        TextView people = sharer.findViewById(R.id.txtJoinedPeople);
        // Joined names are listed numbered, one per line.
        waitFor("the joiner's name", () -> people.getText().toString().equals("1) Bob\n"));

        Host.record(sharer, service);
        byte[] screen = new byte[30000];
        // A fixed seed gives the same 30000 bytes on each run.
        new Random(2).nextBytes(screen);
        Host.encode(service.get(), "recorder", screen);

        // a little over 5 s later the recorded bytes go up as the first chunk
        Thread.sleep(1500);
        // Moves the looper clock six seconds ahead so the chunk timer fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitFor("the player to start", Host::aPlayerPlays);
        // The joiner saves what it downloads as a file ending in "_temp.webm" in the recordings
        // folder, and its first bytes must match what was encoded.
        File downloaded = Host.recordings("_temp.webm")[0];
        byte[] received = new byte[screen.length];
        RandomAccessFile file = new RandomAccessFile(downloaded, "r");
        file.readFully(received);
        file.close();
        assertArrayEquals(screen, received);

        joinerController.pause().stop().destroy();
        // The service drops the joiner's name once the joiner's screen is destroyed.
        waitFor("the joiner to leave", () -> service.get().clientNames.isEmpty());
        // Pressing record again stops the recording before the service is torn down.
        sharer.findViewById(R.id.newRecording).performClick();
        service.destroy();
    }

    @Test
    public void withoutSecondsOrSubscriptionShareAndJoinAreRefused() throws Exception {
        SubscriptionPrefs.setUsageTimeLeft(app(), 0);
        // Stored credentials let the share screen skip the log-in, so only the missing seconds can
        // block it.
        linkDropbox();
        MainActivity sharer = Robolectric.setupActivity(MainActivity.class);
        sharer.findViewById(R.id.startScreenShareInternet).performClick();
        idle();
        sharer.findViewById(R.id.btnSetUp).performClick();
        idle();
        assertEquals(app().getString(R.string.money_out_of_seconds), ShadowToast.getTextOfLatestToast());
        // The refused set-up leaves the share form in place.
        assertTrue(sharer.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ShareFragment);

        // A session with an empty password is shown without the star.
        ScreenShareHelper.createSession(FirebaseDatabase.getInstance().getReference(), "Closed", "", false);
        MainActivity joiner = Robolectric.setupActivity(MainActivity.class);
        findSession(joiner, "Closed").setChecked(true);
        // Clears the sharer's toast so the next check can only see the joiner's.
        ShadowToast.reset();
        joiner.findViewById(R.id.btnJoin).performClick();
        assertEquals(app().getString(R.string.money_out_of_seconds), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(joiner).getNextStartedActivity());
    }

    @Test
    public void freeSecondsCountDownAndEndTheShareAtZero() throws Exception {
        // Three free seconds; after five seconds of looper time they have to be used up.
        SubscriptionPrefs.setUsageTimeLeft(app(), 3);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        logIn(controller);
        MainActivity sharer = controller.get();
        ServiceController<SharingService> service = setUpShare(sharer, "Short", "");
        Host.record(sharer, service);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(0, SubscriptionPrefs.getUsageTimeLeft(app()));
        // The service stops itself when the seconds reach zero, and the sharer is left on the
        // share form.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(sharer.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ShareFragment);
        service.destroy();
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        ScreenShareHelper.createSession(FirebaseDatabase.getInstance().getReference(), "Locked", "pw", false);
        MainActivity joiner = Robolectric.setupActivity(MainActivity.class);
        RadioButton session = findSession(joiner, "Locked *");
        session.setChecked(true);
        joiner.findViewById(R.id.btnJoin).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText("nope");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The refusal shows a fixed English message rather than a string resource.
        assertEquals("You entered wrong password !", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(joiner).getNextStartedActivity());
    }

    @Test
    public void theJoinListDropsEndedSessionsAndThoseThreeHoursOlderThanTheNewest() throws Exception {
        String ended = ScreenShareHelper.createSession(FirebaseDatabase.getInstance().getReference(), "Ended", "", false);
        ScreenShareHelper.markSessionInactive(FirebaseDatabase.getInstance().getReference(), ended);
        String stale = ScreenShareHelper.createSession(FirebaseDatabase.getInstance().getReference(), "Stale", "", false);
        // Backdates this session by four hours, so it is more than three hours older than "Fresh",
        // which is created after it.
        FirebaseDatabase.getInstance().getReference().child("sessions").child(stale).child("timestampCreated").setValue(System.currentTimeMillis() - 4 * 3600 * 1000L);
        ScreenShareHelper.createSession(FirebaseDatabase.getInstance().getReference(), "Fresh", "", false);

        MainActivity joiner = Robolectric.setupActivity(MainActivity.class);
        findSession(joiner, "Fresh");
        // Loading the join list removes both sessions from the database, not only from the screen.
        waitFor("the clean-up", () -> Host.read("sessions", ended) == null && Host.read("sessions", stale) == null);
        RadioGroup sessions = joiner.findViewById(R.id.sessionsRadioGroup);
        for (int i = 0; i < sessions.getChildCount(); i++) {
            String shown = ((RadioButton) sessions.getChildAt(i)).getText().toString();
            assertTrue(shown, !shown.equals("Ended") && !shown.equals("Stale"));
        }
    }

    @Test
    public void chunksWithoutNewDataAreEmptyAndStopFinishesTheSession() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        logIn(controller);
        MainActivity sharer = controller.get();
        ServiceController<SharingService> service = setUpShare(sharer, "Markers", "");
        String session = sessionNamed("Markers");
        Host.record(sharer, service);
        // 25000 bytes written once; the next chunk interval finds nothing new.
        Host.encode(service.get(), "recorder", new byte[25000]);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitFor("the first chunk", () -> Host.read("sessions", session, "sessionChunks", "ID_1") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // A chunk with no new data is stored as the text "empty".
        waitFor("the empty chunk", () -> "empty".equals(Host.read("sessions", session, "sessionChunks", "ID_2")));

        sharer.findViewById(R.id.newRecording).performClick();
        service.destroy();
        // Stopping and destroying the service ends the session with a "finish" chunk at ID_4.
        waitFor("the finish marker", () -> "finish".equals(Host.read("sessions", session, "sessionChunks", "ID_4")));
        // Chunk values are stored encrypted; the first decrypts to a URL on the loopback address.
        assertTrue(ScreenShareHelper.decrypt((String) Host.read("sessions", session, "sessionChunks", "ID_1"))
                .startsWith("http://127.0.0.1:"));
        assertEquals(false, Host.read("sessions", session, "sessionActive"));
        // Finishing the session leaves no Dropbox clean-up pending.
        assertFalse(DropboxHelper.isCleanupDue(app()));
    }

    @SuppressWarnings("unchecked")
    static String sessionNamed(String name) {
        for (java.util.Map.Entry<String, Object> session : ((java.util.Map<String, Object>) Host.read("sessions")).entrySet()) {
            if (name.equals(((java.util.Map<String, Object>) session.getValue()).get("sessionName"))) {
                return session.getKey();
            }
        }
        return null;
    }

    @Test
    public void aChunkThatCannotBeDownloadedShowsTheError() throws Exception {
        String session = ScreenShareHelper.createSession(FirebaseDatabase.getInstance().getReference(), "Broken", "", false);
        // Port 0 gets a free port, which is closed again so that the download is refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        ScreenShareHelper.pushSessionChunk(FirebaseDatabase.getInstance().getReference(), session, "ID_1", "http://127.0.0.1:" + closed.getLocalPort() + "/chunk.webm;5000", false);
        // Opens the joiner's screen straight from an intent, with the same extras the join flow
        // passes, and with a subscription so time is not the limit.
        android.content.Intent intent = new android.content.Intent(app(), JoinerActivity.class).putExtra("isWifiShare", false)
                .putExtra("sessionKey", session).putExtra("joinerName", "Bob").putExtra("hasSubscription", true);
        TextView status = Robolectric.buildActivity(JoinerActivity.class, intent).setup().get().findViewById(R.id.statusInfo);
        waitFor("the error", () -> status.getText().toString().equals(app().getString(R.string.status_error)));
    }

    @Test
    public void logOutForgetsTheDropboxLink() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.startScreenShareInternet).performClick();
        idle();
        android.widget.Button login = activity.findViewById(R.id.btnLogIn);
        assertEquals(app().getString(R.string.login_login), login.getText().toString());
        assertFalse(activity.findViewById(R.id.btnContinue).isEnabled());
        linkDropbox();
        // A fresh login fragment rereads the stored link and shows the log-out label.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new ee.caltarel.screenshare.Fragments.DropboxLoginFragment()).commitNow();
        assertEquals(app().getString(R.string.login_logout), ((TextView) activity.findViewById(R.id.btnLogIn)).getText().toString());

        activity.findViewById(R.id.btnLogIn).performClick();

        assertFalse(activity.findViewById(R.id.btnContinue).isEnabled());
        // Logging out removes the stored secret and disables Continue again.
        assertNull(app().getSharedPreferences("prefs", 0).getString("ACCESS_SECRET", null));
    }

    @Test
    public void withoutSubscriptionTheJoinerRunsOutOfTime() throws Exception {
        // The subscription is on while the sharer sets up, then switched off with 2 seconds left
        // before the joiner joins.
        SubscriptionPrefs.setSubscription(app(), true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        logIn(controller);
        MainActivity sharer = controller.get();
        ServiceController<SharingService> service = setUpShare(sharer, "Timed", "");
        SubscriptionPrefs.setSubscription(app(), false);
        SubscriptionPrefs.setUsageTimeLeft(app(), 2);
        MainActivity joiner = Robolectric.setupActivity(MainActivity.class);
        ActivityController<JoinerActivity> joinerController = Host.join(joiner, findSession(joiner, "Timed"), "Bob", "");
        Host.record(sharer, service);
        Host.encode(service.get(), "recorder", new byte[30000]);
        // a chunk of about 6 s
        Thread.sleep(6000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        TextView status = joinerController.get().findViewById(R.id.statusInfo);
        waitFor("out of time", () -> status.getText().toString().equals(app().getString(R.string.status_out_of_time)));
        // The joiner's seconds are used up and playback is not running.
        assertEquals(0, SubscriptionPrefs.getUsageTimeLeft(app()));
        assertFalse(Host.aPlayerPlays());
        joinerController.pause().stop().destroy();
        service.destroy();
    }

    /** Stored credentials, as a past log-in left them. */
    static void linkDropbox() {
        // Writes the two stored values that the app treats as a linked Dropbox account.
        app().getSharedPreferences("prefs", 0).edit().putString("ACCESS_KEY", "oauth2:").putString("ACCESS_SECRET", "token").commit();
    }

    /** Logs in to Dropbox through the sign-in stand-in and continues to the share form. */
    static void logIn(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        activity.findViewById(R.id.startScreenShareInternet).performClick();
        idle();
        activity.findViewById(R.id.btnLogIn).performClick();
        // back from the sign-in screen
        controller.pause().resume();
        idle();
        // Continue is enabled only once the log-in has gone through.
        assertTrue(activity.findViewById(R.id.btnContinue).isEnabled());
        activity.findViewById(R.id.btnContinue).performClick();
        idle();
    }

    /**
     * Fills the form and sets up the share; the returned service is already created and started.
     */
    static ServiceController<SharingService> setUpShare(MainActivity sharer, String name, String password) {
        Host.fillShareForm(sharer, name, password);
        return Host.setUpShare(sharer);
    }

    /** Opens the internet join list and finds the session shown under the given name. */
    static RadioButton findSession(MainActivity joiner, String shownName) throws Exception {
        joiner.findViewById(R.id.joinScreenShareInternet).performClick();
        idle();
        RadioGroup sessions = joiner.findViewById(R.id.sessionsRadioGroup);
        // A one-element array, because the lambda cannot assign to a local variable.
        RadioButton[] found = new RadioButton[1];
        // Sessions arrive from the database after the list opens, so the buttons are polled for up
        // to 30 s.
        waitFor("the session " + shownName, () -> {
            for (int i = 0; i < sessions.getChildCount(); i++) {
                RadioButton button = (RadioButton) sessions.getChildAt(i);
                if (button.getText().toString().equals(shownName)) {
                    found[0] = button;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

}
