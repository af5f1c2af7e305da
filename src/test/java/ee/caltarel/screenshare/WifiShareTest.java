/*
 * Robolectric tests of the local network share, run from end to end. A sharer MainActivity fills
 * the share form and starts SharingService, and a second MainActivity finds the service through
 * shadowed NSD discovery. A JoinerActivity then connects to the service's port over a real
 * loopback socket. Host helpers push known bytes into a named recorder of the service, and the
 * tests compare the joiner's files byte for byte with those bytes. Services are destroyed and
 * joiners finished at the end of each test, and one test shows that destroying the service closes
 * its port.
 */
package ee.caltarel.screenshare;

import android.app.Dialog;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import ee.caltarel.screenshare.Service.SharingService;

import static ee.caltarel.screenshare.Host.app;
import static ee.caltarel.screenshare.Host.idle;
import static ee.caltarel.screenshare.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiShareTest {
    /**
     * Host.allowSharing runs before every test.
     */
    @Before
    public void setUp() {
        Host.allowSharing();
    }

    @Test
    public void joinerReceivesTheSharedScreenAndItsNameReachesTheSharer() throws Exception {
        MainActivity sharer = Robolectric.setupActivity(MainActivity.class);
        ServiceController<SharingService> service = setUpShare(sharer, "Office", "secret");

        MainActivity joiner = Robolectric.setupActivity(MainActivity.class);
        RadioButton session = discover(joiner, service.get());
        // A share with a password is listed with " *" after its name, while the password-less
        // share in a later test is listed by its name alone.
        assertEquals("Office *", session.getText().toString());
        ActivityController<JoinerActivity> joinerController = Host.join(joiner, session, "Ann", "secret");
        JoinerActivity joinerActivity = joinerController.get();

        TextView people = sharer.findViewById(R.id.txtJoinedPeople);
        // The sharer lists joined people as a numbered line each, so one joiner gives "1) " plus
        // the name and a newline.
        waitFor("the joiner's name", () -> people.getText().toString().equals("1) Ann\n"));

        Host.record(sharer, service);

        // the encoder writes the screen into the recorder's file
        byte[] screen = new byte[40000];
        // The fixed seed gives the same 40000 bytes on every run, so a failure can be reproduced.
        new Random(1).nextBytes(screen);
        Host.encode(service.get(), "recorder", screen);

        waitFor("the player to start", Host::aPlayerPlays);
        // away and back: the player is paused, and can start again
        joinerController.pause().resume();
        // After the pause and resume no MediaPlayer may be left in the ERROR state.
        for (android.media.MediaPlayer player : Host.players) {
            assertNotEquals(ShadowMediaPlayer.State.ERROR, shadowOf(player).getState());
        }

        // The joiner's file is checked only after the sharer asks for a new recording and the
        // service is destroyed. The wait needs exactly one _temp.webm file whose length equals the
        // bytes sent.
        sharer.findViewById(R.id.newRecording).performClick();
        service.destroy();
        waitFor("the joiner's file", () -> Host.recordings("_temp.webm").length == 1
                && Host.recordings("_temp.webm")[0].length() == screen.length);
        // Equal length alone is not enough, so the received file must match the encoded bytes
        // exactly.
        assertArrayEquals(screen, Files.readAllBytes(Host.recordings("_temp.webm")[0].toPath()));
        joinerActivity.finish();
    }

    @Test
    public void wrongPasswordAndRefusedConnectionEndInTheirDialogs() throws Exception {
        MainActivity sharer = Robolectric.setupActivity(MainActivity.class);
        ServiceController<SharingService> service = setUpShare(sharer, "Office", "secret");
        MainActivity joiner = Robolectric.setupActivity(MainActivity.class);
        RadioButton session = discover(joiner, service.get());
        // The session button's tag holds the service address as host:port, which is split into the
        // address and port parts.
        String[] address = session.getTag().toString().split(":");
        // a client whose header has no key=value part is refused, and the share goes on
        java.net.Socket stray = new java.net.Socket(address[0], Integer.parseInt(address[1]));
        // The ten second timeout makes readFully fail rather than hang if the service never
        // answers.
        stray.setSoTimeout(10000);
        // UTF-32 uses four bytes per character, so the name with a ';' takes 16 bytes. copyOf pads
        // it with zeros to a 1000-byte header.
        stray.getOutputStream().write(java.util.Arrays.copyOf("Eve;".getBytes("UTF-32"), 1000));
        byte[] reply = new byte[1000];
        // The reply is also a fixed 1000-byte UTF-32 block, so readFully waits for all of it.
        new java.io.DataInputStream(stray.getInputStream()).readFully(reply);
        assertTrue(new String(reply, "UTF-32").startsWith("Error=Wrong password.;"));
        stray.close();
        // A join with a password other than "secret" must end in the wrong password dialog.
        JoinerActivity refused = Host.join(joiner, session, "Eve", "guess").get();
        waitFor("the wrong password dialog", () -> dialogSays(R.string.dialog_wrong_pass));
        // clientNames stays empty, so neither the refused header nor the wrong password adds a
        // name.
        assertEquals("", service.get().clientNames);
        refused.finish();

        // Binding to port 0 takes a free port, and closing the socket at once leaves that port
        // with nothing listening, so the join below fails to connect.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        // JoinerActivity reads the session name, host, port (as a string), the joiner's name and
        // the password from these extras.
        Intent intent = new Intent(app(), JoinerActivity.class).putExtra("sessionName", "Office")
                .putExtra("sessionHost", "127.0.0.1").putExtra("sessionPort", String.valueOf(closed.getLocalPort()))
                .putExtra("joinerName", "Ann").putExtra("joinerPass", "");
        Robolectric.buildActivity(JoinerActivity.class, intent).setup();
        waitFor("the connection failed dialog", () -> dialogSays(R.string.dialog_connection_failed));
        service.destroy();
        // the share's port is closed with it
        assertThrows(java.net.ConnectException.class, () -> new java.net.Socket(address[0], Integer.parseInt(address[1])));
    }

    @Test
    public void aShareWithoutPasswordIsShownByItsNameAndLetsAnyoneJoin() throws Exception {
        MainActivity sharer = Robolectric.setupActivity(MainActivity.class);
        ServiceController<SharingService> service = setUpShare(sharer, "Open", "");
        // The registered NSD service name is the share name behind the ScreenShare_ prefix.
        assertEquals("ScreenShare_Open", service.get().getServiceName());
        MainActivity joiner = Robolectric.setupActivity(MainActivity.class);
        RadioButton session = discover(joiner, service.get());
        assertEquals("Open", session.getText().toString());
        // The sharer's screen shows the share name in txtName.
        waitFor("the share name", () -> ((TextView) sharer.findViewById(R.id.txtName)).getText().toString().equals("Open"));

        session.setChecked(true);
        joiner.findViewById(R.id.btnJoin).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without a share password the join dialog keeps its password field INVISIBLE.
        assertEquals(android.view.View.INVISIBLE, dialog.findViewById(R.id.password).getVisibility());
        ((EditText) dialog.findViewById(R.id.username)).setText("Ann");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric records the started intent but does not launch it, so JoinerActivity is
        // built from that intent here.
        JoinerActivity joinerActivity = Robolectric.buildActivity(JoinerActivity.class,
                shadowOf(joiner).getNextStartedActivity()).setup().get();
        waitFor("the joiner's name", () -> "Ann".equals(service.get().clientNames));
        joinerActivity.finish();
        service.destroy();
    }

    @Test
    public void withTooLittleDataAfter5sTheFileIsSentBehindAChunkHeader() throws Exception {
        MainActivity sharer = Robolectric.setupActivity(MainActivity.class);
        ServiceController<SharingService> service = setUpShare(sharer, "Slow", "");
        JoinerActivity joinerActivity = joinAndRecord(sharer, service);
        // The first recorder is kept before any data is sent, because the service starts a new
        // recorder on a new file.
        ShadowMediaRecorder firstRecorder = Host.recorder(service.get(), "recorder");

        // 5000 bytes is the small amount of data this test expects to be sent whole behind a chunk
        // header.
        byte[] screen = new byte[5000];
        new Random(3).nextBytes(screen);
        Host.encode(service.get(), "recorder", screen);

        // the recorder is restarted on a new file and the first file goes out whole
        waitFor("the first file", () -> Host.recordings("_temp.webm").length == 2);
        // Of the two _temp.webm files, the one whose name sorts first is taken as the first file.
        File first = Host.recordings("_temp.webm")[0].getName().compareTo(Host.recordings("_temp.webm")[1].getName()) < 0
                ? Host.recordings("_temp.webm")[0] : Host.recordings("_temp.webm")[1];
        waitFor("the first file's bytes", () -> first.length() == screen.length);
        assertArrayEquals(screen, Files.readAllBytes(first.toPath()));
        // The first recorder must be released once its file has been handed on.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, firstRecorder.getState());
        joinerActivity.finish();
        service.destroy();
    }

    @Test
    public void withSoundOnTheJoinerAlsoReceivesTheAudio() throws Exception {
        MainActivity sharer = Robolectric.setupActivity(MainActivity.class);
        openShareForm(sharer, "Loud", "");
        ((CheckBox) sharer.findViewById(R.id.cb_Sound)).setChecked(true);
        ServiceController<SharingService> service = Host.setUpShare(sharer);
        JoinerActivity joinerActivity = joinAndRecord(sharer, service);

        byte[] sound = new byte[6000];
        new Random(4).nextBytes(sound);
        Host.encode(service.get(), "audioRecorder", sound);
        // 40000 zero bytes also go through the screen recorder.
        Host.encode(service.get(), "recorder", new byte[40000]);

        waitFor("the joiner's audio", () -> {
            File[] audio = Host.recordings("_temp.3gp");
            if (audio.length != 1) {
                return false;
            }
            // Only the first 6000 bytes of the single _temp.3gp file are compared, so the file may
            // hold more than the sound sent.
            byte[] received = new byte[sound.length];
            java.io.RandomAccessFile file = new java.io.RandomAccessFile(audio[0], "r");
            file.readFully(received);
            file.close();
            return java.util.Arrays.equals(sound, received);
        });
        joinerActivity.finish();
        service.destroy();
    }

    @Test
    public void startAfterTheFormsDelayShowsTheOverlaysAndNotificationAndTheTimeLimitEndsTheShare() throws Exception {
        // Camera 0 is registered as a front camera, so the face overlay has a camera to open.
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
        // With pref_maxLength "1", idling one more minute later ends the share; the custom logo
        // text is what the logo overlay must show.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("pref_startDelay", "0").putString("pref_maxLength", "1").putString("pref_customLogoText", "Caltarel").putBoolean("pref_showLogo", true).commit();
        MainActivity sharer = Robolectric.setupActivity(MainActivity.class);
        openShareForm(sharer, "Shown", "");
        ((CheckBox) sharer.findViewById(R.id.cb_ShowFace)).setChecked(true);
        ((CheckBox) sharer.findViewById(R.id.cb_Show_Logo)).setChecked(true);
        ((EditText) sharer.findViewById(R.id.start_delay)).setText("3");
        ServiceController<SharingService> service = Host.setUpShare(sharer);
        Host.record(sharer, service);

        // the form's start delay holds the recorder back, though the setting says 0
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2900));
        assertTrue(Host.recorder(service.get(), "recorder").getState() != ShadowMediaRecorder.STATE_RECORDING);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, Host.recorder(service.get(), "recorder").getState());

        // The overlays are the views the service added through the shadowed window manager.
        java.util.List<android.view.View> overlays = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                service.get().getSystemService(android.content.Context.WINDOW_SERVICE))).getViews();
        boolean logo = false;
        int shown = 0;
        for (android.view.View overlay : overlays) {
            // Only LinearLayouts with exactly one child count as overlays. Three of them must be
            // shown, one of them a TextView with the logo text.
            if (overlay instanceof android.widget.LinearLayout && ((android.widget.LinearLayout) overlay).getChildCount() == 1) {
                android.view.View child = ((android.widget.LinearLayout) overlay).getChildAt(0);
                shown++;
                logo |= child instanceof TextView && ((TextView) child).getText().toString().equals("Caltarel");
            }
        }
        assertEquals(3, shown);
        assertTrue(logo);
        // A foreground notification must have been posted while the share runs.
        assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);

        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        // After one more minute the service must have stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void withoutAFrontCameraTheShareStartsWithoutTheFace() throws Exception {
        // No CameraInfo is added here, so no front camera exists, yet the face box is checked and
        // recording must still start.
        MainActivity sharer = Robolectric.setupActivity(MainActivity.class);
        openShareForm(sharer, "Faceless", "");
        ((CheckBox) sharer.findViewById(R.id.cb_ShowFace)).setChecked(true);
        ServiceController<SharingService> service = Host.setUpShare(sharer);
        Host.record(sharer, service);
        idle();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, Host.recorder(service.get(), "recorder").getState());
        service.destroy();
    }

    @Test
    public void theListDiscoversOnceAfterComingBackAndARefusedResolveIsAskedAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity joiner = controller.get();
        joiner.findViewById(R.id.joinScreenShare).performClick();
        idle();
        // The activity leaves and comes back, and exactly one discovery listener must remain, so
        // discovery is not started twice.
        controller.pause().stop().restart().resume();
        NsdManager nsd = (NsdManager) app().getSystemService(NsdManager.class);
        assertEquals(1, shadowOf(nsd).getDiscoveryListeners("_http._tcp.").size());

        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("ScreenShare_Lab");
        found.setServiceType("_http._tcp.");
        shadowOf(nsd).getDiscoveryListeners("_http._tcp.").get(0).onServiceFound(found);
        // The first resolve attempt fails with FAILURE_ALREADY_ACTIVE, and the list must register
        // a second resolve listener for the same service. That second listener, at index 1, then
        // gets the resolved service.
        shadowOf(nsd).getResolveListeners(found).get(0).onResolveFailed(found, NsdManager.FAILURE_ALREADY_ACTIVE);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("ScreenShare_Lab");
        resolved.setHost(java.net.InetAddress.getLoopbackAddress());
        resolved.setPort(4000);
        assertEquals(2, shadowOf(nsd).getResolveListeners(found).size());
        shadowOf(nsd).getResolveListeners(found).get(1).onServiceResolved(resolved);
        idle();
        RadioGroup sessions = joiner.findViewById(R.id.sessionsRadioGroup);
        assertEquals(1, sessions.getChildCount());
        // The list shows the service name without its ScreenShare_ prefix, and only one entry.
        assertEquals("Lab", ((RadioButton) sessions.getChildAt(0)).getText().toString());
    }

    /**
     * Returns false while no dialog is showing, so it can be polled by waitFor. Otherwise it
     * compares the dialog's android.R.id.message text with the given string resource.
     */
    private static boolean dialogSays(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        TextView text = dialog.findViewById(android.R.id.message);
        return text != null && text.getText().toString().equals(app().getString(message));
    }

    /** Fills the share form and sets up the share; the host starts the service. */
    static ServiceController<SharingService> setUpShare(MainActivity sharer, String name, String password) {
        openShareForm(sharer, name, password);
        return Host.setUpShare(sharer);
    }

    /** Ann joins, then the sharer records. */
    static JoinerActivity joinAndRecord(MainActivity sharer, ServiceController<SharingService> service) throws Exception {
        MainActivity joiner = Robolectric.setupActivity(MainActivity.class);
        JoinerActivity joinerActivity = Host.join(joiner, discover(joiner, service.get()), "Ann", "").get();
        waitFor("the joiner's name", () -> "Ann".equals(service.get().clientNames));
        Host.record(sharer, service);
        return joinerActivity;
    }

    /**
     * The start button opens the share form, and idle runs before Host fills in its fields.
     */
    static void openShareForm(MainActivity sharer, String name, String password) {
        sharer.findViewById(R.id.startScreenShare).performClick();
        idle();
        Host.fillShareForm(sharer, name, password);
    }

    /** Opens the wifi join list; the network finds the sharer's service there. */
    static RadioButton discover(MainActivity joiner, SharingService sharer) throws Exception {
        joiner.findViewById(R.id.joinScreenShare).performClick();
        idle();
        NsdManager nsd = (NsdManager) app().getSystemService(NsdManager.class);
        NsdServiceInfo registered = new NsdServiceInfo();
        registered.setServiceName(sharer.getServiceName());
        registered.setServiceType("_http._tcp.");
        waitFor("the registration", () -> shadowOf(nsd).getRegistrationListener(registered) != null);
        NsdServiceInfo info = shadowOf(nsd).getRegisteredServiceInfo(shadowOf(nsd).getRegistrationListener(registered));

        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(info.getServiceName());
        found.setServiceType(info.getServiceType());
        shadowOf(nsd).getDiscoveryListeners("_http._tcp.").get(0).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(info.getServiceName());
        resolved.setServiceType(info.getServiceType());
        resolved.setHost(java.net.InetAddress.getLoopbackAddress());
        resolved.setPort(info.getPort());
        shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(resolved);
        idle();
        RadioGroup sessions = joiner.findViewById(R.id.sessionsRadioGroup);
        return (RadioButton) sessions.getChildAt(sessions.getChildCount() - 1);
    }

}
