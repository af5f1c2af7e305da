/*
 * Runs a screen-capture session as a started background service. A "setup" command stores the
 * session options and either opens local TCP servers advertised through network service discovery
 * or creates a session record in a Firebase database. A later "start" command waits for an
 * optional delay, then points a MediaProjection virtual display at a WebM/VP8 MediaRecorder that
 * writes to a local file. Sender threads tail that growing file and either write its new bytes to
 * client sockets or upload it in numbered pieces to Dropbox, publishing each piece under the
 * session key. If fewer than 20000 bytes have arrived five seconds after a sender starts, the
 * recorder is rotated every five seconds instead; hackActive, hackFiles and fileBase carry that
 * state between recorder code and the threads. Overlays, a notification and stop timers sit on
 * top, and onDestroy tears everything down and schedules local and remote cleanup.
 */
package ee.caltarel.screenshare.Service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import ee.caltarel.screenshare.Framework.ClientInfo;
import ee.caltarel.screenshare.Framework.DropboxHelper;
import ee.caltarel.screenshare.Framework.LogoConfig;
import ee.caltarel.screenshare.Framework.ScreenShareHelper;
import ee.caltarel.screenshare.Framework.SubscriptionPrefs;
import ee.caltarel.screenshare.MainActivity;
import ee.caltarel.screenshare.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * MediaProjection and VirtualDisplay, used throughout, exist from API level 21, the level this
 * annotation declares for lint.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SharingService extends Service {
    /**
     * Numbers the entries stored by log; once it reaches 500, messages still go to logcat but are
     * no longer kept in logEntries.
     */
    int logCounter = 1;
    /**
     * Together with projectionData this comes from the "start" intent and is handed unchanged to
     * getMediaProjection when the start delay ends.
     */
    private int resultCode;
    private Intent projectionData;
    /**
     * Main WebM recorder created in onCreate; once rotation begins, startNewRecorder alternates
     * between this and recorderClone, so either one may be null at a given moment.
     */
    private MediaRecorder recorder;
    private MediaRecorder recorderClone;
    /**
     * Created only in "setup" when saveSession is set; it records an MP4/H.264 copy through its
     * own virtual display alongside the streamed WebM file.
     */
    private MediaRecorder saveRecorder;
    private MediaProjectionManager projectionManager;
    private ProjectionCallback projectionCallback;
    private MediaProjection projection;
    /**
     * Virtual display feeding whichever recorder is currently live; startNewRecorder replaces it
     * on every rotation and releases the previous one.
     */
    private VirtualDisplay mainDisplay;
    private VirtualDisplay saveDisplay;
    private boolean saveSession;
    private int videoWidth;
    private int videoHeight;
    private int videoBitRate;
    private int videoFrameRate;
    /**
     * A value of zero or below means no automatic stop; a positive value starts awayTimer for that
     * many minutes once recording begins.
     */
    private int timeLimitMinutes;
    private int screenDensity;
    /**
     * Delay in seconds between the "start" command and the actual start of capture.
     */
    private int startDelay;
    /**
     * Timestamped base name of the file currently being written; it is reassigned on every
     * rotation and read by the sender and upload threads, so they pick whatever value it has when
     * they read it.
     */
    private String fileBase;
    /**
     * Shared rotation flag set by whichever of the main VideoSenderThread or the video
     * DropboxUploadThread first sees too little data; nothing in this class resets it to false.
     */
    private boolean hackActive;
    /**
     * Base names of finished rotated files, appended in order by startNewRecorder; each sender
     * indexes it with its own counter to find the next file to send. It must be assigned before
     * startNewRecorder is first called.
     */
    private List<String> hackFiles;

    /**
     * Semicolon-joined display names sent to the UI by broadcast; the same name may appear more
     * than once.
     */
    public String clientNames;
    /**
     * Copy-on-write lists, because the server threads add sockets while sender threads may be
     * iterating over the same list.
     */
    public List<Socket> clientSockets;
    public List<Socket> audioSockets;
    public String sessionName;
    public String password;

    /**
     * Set only in "setup"; together with wifiShare it decides whether the free-usage timer runs.
     */
    Boolean isPaid;

    MediaRecorder audioRecorder;

    boolean running;
    /**
     * Stays null until a "start" command arrives; the setup_away timer uses that to decide whether
     * the session ever started.
     */
    CountDownTimer startTimer = null;
    CountDownTimer freeTimer;

    private Camera camera = null;
    private SurfaceView previewView = null;
    private SurfaceHolder previewHolder = null;
    private boolean previewStarted = false;
    private boolean previewSizeSet = false;
    private boolean showFace;
    LinearLayout faceLayout;

    private boolean showLogo;
    LinearLayout logoLayout;

    LinearLayout loadingLayout;

    private boolean showNotification;
    private boolean soundOn;
    /**
     * Shared by the ten-minute setup_away timer and the session time-limit timer; whichever is
     * created later replaces the reference, and onDestroy cancels only that one.
     */
    CountDownTimer awayTimer = null;

    /**
     * Loaded only when showLogo is set, so the logo overlay code treats null as "no logo".
     */
    private LogoConfig logoConfig;

    /**
     * Used as both width and height of the square camera overlay window.
     */
    private int faceSize;
    DatabaseReference database;
    ChildEventListener usersListener;
    /**
     * Key returned by createSession; every chunk, marker and user-list lookup for the internet
     * path is stored under it.
     */
    String sessionKey;

    /**
     * Created by the server threads on a free port; kept here so onDestroy can close them, which
     * is what ends the blocking accept loops.
     */
    ServerSocket videoServerSocket = null;
    ServerSocket audioServerSocket = null;

    Thread videoHostThread = null;
    Thread audioHostThread = null;

    NsdManager nsdManager;
    NsdManager.RegistrationListener registrationListener;

    /**
     * Main sender built over the shared clientSockets list; extraVideoSenders holds one sender per
     * client that joins after recording has begun.
     */
    VideoSenderThread videoSender;
    List<VideoSenderThread> extraVideoSenders;

    AudioSenderThread audioSender;
    List<AudioSenderThread> extraAudioSenders;

    /**
     * Used only for internet sharing: one thread uploads the video file and, when sound is on, a
     * second uploads the audio file.
     */
    DropboxUploadThread videoUploader;
    DropboxUploadThread audioUploader;

    /**
     * Null until "setup" runs, which is why onDestroy tests it for null before reading it.
     */
    Boolean wifiShare;

    /**
     * Debug messages keyed by zero-padded counter; pushed to the database from onDestroy when a
     * trial is active.
     */
    HashMap<String, String> logEntries;

    /**
     * The service is used only as a started service; returning null means components cannot bind
     * to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Density is read once here and reused for every virtual display, including those created
        // during rotation.
        screenDensity = metrics.densityDpi;

        videoWidth = 540;
        videoHeight = 960;

        recorder = new MediaRecorder();
        logEntries = new HashMap<String, String>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system receives a null intent; in that case nothing is
        // done and START_STICKY is returned again.
        if (intent != null) {
            String status = intent.getStringExtra("status");
            if (status.equals("setup")) {
                wifiShare = intent.getBooleanExtra("isWifiShare", true);
                sessionName = intent.getStringExtra("name");
                log("Session name: " + sessionName);

                password = intent.getStringExtra("pass");

                soundOn = intent.getBooleanExtra("soundOn", false);
                showFace = intent.getBooleanExtra("showFace", false);
                showLogo = intent.getBooleanExtra("showLogo", false);
                saveSession = intent.getBooleanExtra("saveSession", false);
                // The MP4 recorder exists only when saving was requested; configureSaveRecorder
                // and onDestroy depend on this.
                if (saveSession) {
                    saveRecorder = new MediaRecorder();
                }

                startDelay = (intent.getIntExtra("startDelay", 0));

                // Replaces the 540x960 defaults with the resolution chosen in settings.
                readResolution();

                isPaid = SubscriptionPrefs.isSubscribed(this);

                videoBitRate = ScreenShareHelper.getVideoBitrate(this);
                videoFrameRate = ScreenShareHelper.getFrameRate(this);
                timeLimitMinutes = ScreenShareHelper.getMaxLength(this);

                if (showFace) {
                    faceSize = ScreenShareHelper.getFaceSize(this);
                }
                showNotification = ScreenShareHelper.isShowAppIcon(this);

                if (showLogo) {
                    logoConfig = ScreenShareHelper.loadLogoSettings(this);
                }


                clientNames = "";
                // In local mode the servers start right away during setup, so clients can connect
                // and be listed before capture begins.
                if (wifiShare) {
                    nsdManager = (NsdManager) (getApplication().getApplicationContext().getSystemService(Context.NSD_SERVICE));
                    // Obtain an instance of NsdManager.
                    createRegistrationListener();

                    clientSockets = new CopyOnWriteArrayList<Socket>();
                    audioSockets = new CopyOnWriteArrayList<Socket>();

                    // VideoServerThread registers the network service itself once it knows which
                    // port it received.
                    videoHostThread = new VideoServerThread();
                    videoHostThread.start();

                    // The audio server only runs with sound on; its port reaches clients inside
                    // the status packet sent after a successful video login.
                    if (soundOn) {
                        audioHostThread = new AudioServerThread();
                        audioHostThread.start();
                    }

                } else {
                    // Internet mode: the Firebase session is created now and remote files are
                    // flagged for cleanup.
                    DropboxHelper.markCleanupPending(getApplicationContext());

                    database = FirebaseDatabase.getInstance().getReference();
                    sessionKey = ScreenShareHelper.createSession(database, sessionName, password, soundOn);
                    // Each child under the session's users node adds or removes a display name;
                    // addClient gets a null socket here, so it only updates and broadcasts
                    // clientNames.
                    usersListener = database.child("sessions").child(sessionKey).child("users").addChildEventListener(new ChildEventListener() {
                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String prevChildKey) {
                            String userName = dataSnapshot.getValue(String.class);
                            addClient(null, userName);
                            log("loadSession:onChildAdded");
                        }

                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                            log("loadSession:onChildChanged: " + s);
                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {
                            log("loadSession:onChildRemoved");
                            String userName = dataSnapshot.getValue(String.class);
                            removeClient(userName);
                        }

                        @Override
                        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                            log("loadSession:onChildMoved: " + s);
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                            log("loadSession:onCancelled: " + error.getMessage());
                        }
                    });
                }
            } else if (status.equals("start")) {
                // "start" branch: stores the projection grant and starts the delay timer; all
                // capture work runs in the timer's onFinish on the main thread.
                resultCode = intent.getIntExtra("resultCode", 0);
                projectionData = intent.getParcelableExtra("data");

                // The base name is fixed before the timer so the video recorder, the audio
                // recorder and the sender threads all begin with the same base.
                fileBase = ScreenShareHelper.buildTimestampedName(sessionName);

                // Both the countdown and the tick interval are startDelay seconds, so onFinish
                // fires once after the delay; for example startDelay 3 gives 3000 ms, and 0
                // finishes at once.
                startTimer = new CountDownTimer(startDelay * 1000, startDelay * 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        showLoadingOverlay();
                        // The recorder is configured and prepared before the display is created,
                        // because createMainDisplay needs recorder.getSurface(), which a
                        // surface-source MediaRecorder provides only after prepare.
                        configureRecorder();
                        prepareRecorder();
                        if (saveSession) {
                            configureSaveRecorder();
                            prepareSaveRecorder();
                        }

                        if (soundOn) {
                            // Audio goes to its own file under the same base name (getVideoFile
                            // with false), which the audio sender or audio uploader later tails.
                            startAudioRecording(fileBase);
                        }

                        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                        projectionCallback = new ProjectionCallback();

                        projection = projectionManager.getMediaProjection(resultCode, projectionData);
                        // A null handler delivers the callback on the calling thread's looper;
                        // ProjectionCallback does nothing on stop.
                        projection.registerCallback(projectionCallback, null);
                        mainDisplay = createMainDisplay();

                        // The recorder starts only after the virtual display is attached to its
                        // surface.
                        recorder.start();
                        if (saveSession) {
                            // A second virtual display mirrors the screen into the MP4 recorder so
                            // the saved copy is independent of the streamed file.
                            saveDisplay = createSaveDisplay();
                            saveRecorder.start();
                        }

                        // Senders are started after recording begins; each waits one second before
                        // opening the file.
                        if (wifiShare) {
                            // Only this main sender gets hackEnabled true, so it alone may start
                            // or continue rotation among the socket senders.
                            videoSender = new VideoSenderThread(clientSockets, true);
                            videoSender.start();
                            if (soundOn) {
                                audioSender = new AudioSenderThread(audioSockets);
                                audioSender.start();
                            }
                        } else {
                            videoUploader = new DropboxUploadThread(false);
                            videoUploader.start();

                            if (soundOn) {
                                audioUploader = new DropboxUploadThread(true);
                                audioUploader.start();
                            }
                        }

                        if (showFace) {
                            faceLayout = new LinearLayout(SharingService.this);
                            // openFrontCamera may return null; the overlay is still added, but
                            // orientation is set only when a camera was opened.
                            camera = openFrontCamera();
                            WindowManager wm = (WindowManager) SharingService.this.getSystemService(WINDOW_SERVICE);

                            Display display = wm.getDefaultDisplay();
                            int displayRotation = display.getRotation();

                            if (camera != null) {
                                camera.setDisplayOrientation(computeOrientation(displayRotation));
                            }

                            previewView = new SurfaceView(SharingService.this);
                            previewView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                            previewHolder = previewView.getHolder();
                            previewHolder.addCallback(surfaceCallback);
                            previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

                            faceLayout.addView(previewView);

                            // Square overlay of faceSize pixels anchored top-right; not focusable
                            // and not touch-modal, so touches outside it reach the apps below.
                            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                    faceSize,
                                    faceSize,
                                    WindowManager.LayoutParams.TYPE_PHONE,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                                    PixelFormat.TRANSLUCENT);

                            params.gravity = Gravity.TOP | Gravity.RIGHT;

                            // Drag handler: on down and move it re-places the window so its centre
                            // sits under the finger. For a 200-pixel view touched at raw x 500, x
                            // becomes 500 - 100 = 400.
                            faceLayout.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    boolean ret = false;
                                    switch (motionEvent.getAction() | motionEvent.getActionMasked() | motionEvent.getActionIndex()) {
                                        case MotionEvent.ACTION_MOVE:
                                        case MotionEvent.ACTION_DOWN:
                                            ret = true;
                                            int width = view.getWidth();
                                            int height = view.getHeight();

                                            width = width / 2;
                                            height = height / 2;

                                            int xval = (int) motionEvent.getRawX();
                                            int yval = (int) motionEvent.getRawY();

                                            xval = xval - width;
                                            yval = yval - height;

                                            WindowManager.LayoutParams updatedParams = new WindowManager.LayoutParams(
                                                    faceSize,
                                                    faceSize,
                                                    xval,
                                                    yval,
                                                    WindowManager.LayoutParams.TYPE_PHONE,
                                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                                                    PixelFormat.TRANSLUCENT);
                                            // Gravity switches to TOP|LEFT here so xval and yval
                                            // are absolute offsets from the top-left corner,
                                            // unlike the initial TOP|RIGHT placement.
                                            updatedParams.gravity = Gravity.TOP | Gravity.LEFT;

                                            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(faceLayout, updatedParams);
                                            break;
                                    }
                                    return ret;
                                }
                            });

                            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(faceLayout, params);
                        }

                        // The logo type selects the content: 0 is text, 1 is an image file, -1
                        // disables the logo.
                        if ((logoConfig != null) && logoConfig.enabled && (logoConfig.type != -1)) {
                            logoLayout = new LinearLayout(SharingService.this);

                            int height = 0;
                            int width = 0;

                            if (logoConfig.type == 0) {
                                TextView logoTextView = new TextView(SharingService.this);
                                logoTextView.setText(logoConfig.text);
                                logoTextView.setTextSize(Integer.valueOf(logoConfig.textSize));
                                logoTextView.setTypeface(null, logoConfig.textStyle);

                                // Measuring with 0, 0 means both specs are UNSPECIFIED, giving the
                                // text's natural size, which then becomes the overlay window size.
                                logoTextView.measure(0, 0);
                                height = logoTextView.getMeasuredHeight();
                                width = logoTextView.getMeasuredWidth();

                                logoLayout.addView(logoTextView);

                            } else if (logoConfig.type == 1) {
                                File imgFile = new File(logoConfig.imagePath);
                                // When the image file is missing, width and height stay 0 and an
                                // empty layout is still added as a 0x0 window.
                                if (imgFile.exists()) {
                                    ImageView logoImageView = new ImageView(SharingService.this);
                                    Bitmap bitmapImage = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                    // The longer side is scaled down to maxSize, keeping the
                                    // aspect ratio; for example 800x400 with maxSize 200 gives
                                    // resBy 4 and a 200x100 bitmap, while smaller images keep
                                    // resBy 1.
                                    double resBy;
                                    if (bitmapImage.getHeight() > bitmapImage.getWidth()) {
                                        if (bitmapImage.getHeight() > logoConfig.maxSize) {
                                            resBy = (double) bitmapImage.getHeight() / logoConfig.maxSize;
                                        } else {
                                            resBy = 1;
                                        }
                                    } else {
                                        if (bitmapImage.getWidth() > logoConfig.maxSize) {
                                            resBy = (double) bitmapImage.getWidth() / logoConfig.maxSize;
                                        } else {
                                            resBy = 1;
                                        }
                                    }
                                    height = (int) (bitmapImage.getHeight() / resBy);
                                    width = (int) (bitmapImage.getWidth() / resBy);
                                    Bitmap bitmapImageScaled = Bitmap.createScaledBitmap(bitmapImage, width, height, false);
                                    logoImageView.setImageBitmap(bitmapImageScaled);

                                    logoLayout.addView(logoImageView);
                                }
                            }

                            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                    width,
                                    height,
                                    WindowManager.LayoutParams.TYPE_PHONE,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                                    PixelFormat.TRANSLUCENT);

                            params.gravity = Gravity.TOP | Gravity.RIGHT;
                            // Final copies of the measured size are captured by the drag listener,
                            // which re-uses them for every updated layout.
                            final int logoWidth = width;
                            final int logoHeight = height;

                            logoLayout.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    boolean ret = false;
                                    switch (motionEvent.getAction() | motionEvent.getActionMasked() | motionEvent.getActionIndex()) {
                                        case MotionEvent.ACTION_MOVE:
                                        case MotionEvent.ACTION_DOWN:
                                            ret = true;
                                            int width = view.getWidth();
                                            int height = view.getHeight();

                                            width = width / 2;
                                            height = height / 2;

                                            int xval = (int) motionEvent.getRawX();
                                            int yval = (int) motionEvent.getRawY();

                                            xval = xval - width;
                                            yval = yval - height;

                                            WindowManager.LayoutParams updatedParams = new WindowManager.LayoutParams(
                                                    logoWidth,
                                                    logoHeight,
                                                    xval,
                                                    yval,
                                                    WindowManager.LayoutParams.TYPE_PHONE,
                                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                                                    PixelFormat.TRANSLUCENT);
                                            updatedParams.gravity = Gravity.TOP | Gravity.LEFT;

                                            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(logoLayout, updatedParams);
                                            break;
                                    }
                                    return ret;
                                }
                            });

                            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(logoLayout, params);
                        }

                        // The service becomes a foreground service with notification id 5 only
                        // when this setting is on.
                        if (showNotification) {
                            Intent notificationIntent = new Intent(SharingService.this, MainActivity.class);
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            PendingIntent pendingIntent = PendingIntent.getActivity(SharingService.this, 0,
                                    notificationIntent, 0);

                            Notification notification = new Notification.Builder(SharingService.this)
                                    .setContentTitle("Recorder")
                                    .setContentText("Active recording running")
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentIntent(pendingIntent).build();

                            startForeground(5, notification);
                        }
                        if (timeLimitMinutes > 0) {
                            // The time limit counts down in one step; for example 30 minutes gives
                            // 1,800,000 ms, after which the UI is told to stop and the service
                            // ends itself.
                            awayTimer = new CountDownTimer(timeLimitMinutes * 60 * 1000, timeLimitMinutes * 60 * 1000) {
                                @Override
                                public void onTick(long l) {
                                }

                                @Override
                                public void onFinish() {
                                    Intent finishB = new Intent("ee.caltarel.screenshareoverwifi.BROADCAST").putExtra("ee.caltarel.screenshareoverwifi.STATUS", "stop");
                                    sendBroadcast(finishB);
                                    stopSelf();
                                }
                            };
                            awayTimer.start();
                        }
                    }
                };
                startTimer.start();

                // The free-usage timer runs only for unpaid internet sharing, and it starts right
                // after the "start" command rather than after the start delay.
                if (!wifiShare && !isPaid) {
                    int freeSecs = SubscriptionPrefs.getUsageTimeLeft(this);

                    // One extra second is added so the last tick still fires; each tick re-reads
                    // the stored seconds left and decrements it, never below 0. With 60 seconds
                    // left, onFinish runs after about 61 s.
                    freeTimer = new CountDownTimer(freeSecs * 1000 + 1000, 1000) {
                        @Override
                        public void onTick(long l) {
                            int freeSecs = SubscriptionPrefs.getUsageTimeLeft(SharingService.this);
                            if (freeSecs - 1 >= 0) {
                                SubscriptionPrefs.setUsageTimeLeft(SharingService.this, freeSecs - 1);
                            }
                        }

                        @Override
                        public void onFinish() {
                            Toast.makeText(SharingService.this, R.string.money_out_of_seconds, Toast.LENGTH_SHORT).show();

                            log("Finishing...out of free join/share seconds");
                            Intent finishB = new Intent("ee.caltarel.screenshareoverwifi.BROADCAST").putExtra("ee.caltarel.screenshareoverwifi.STATUS", "stop");
                            sendBroadcast(finishB);
                            stopSelf();
                        }
                    };
                    freeTimer.start();
                }
            } else if (status.equals("setup_away")) {
                // Ten-minute guard: if no "start" command has created startTimer by then, the UI
                // is told to stop and the service ends; otherwise the timer finishes silently.
                awayTimer = new CountDownTimer(10 * 60 * 1000, 10 * 60 * 1000) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        if (startTimer == null) {
                            log("Start timer is null, finishing in setup_away");
                            Intent finishB = new Intent("ee.caltarel.screenshareoverwifi.BROADCAST").putExtra("ee.caltarel.screenshareoverwifi.STATUS", "stop");
                            sendBroadcast(finishB);
                            stopSelf();
                        }
                    }
                };
                awayTimer.start();
            }
        }
        return START_STICKY;
    }

    /**
     * Adds a 100x100 blinking "..." overlay at the top-right once capture starts; the only place
     * it is removed is onDestroy.
     */
    private void showLoadingOverlay() {
        loadingLayout = new LinearLayout(SharingService.this);
        TextView loadingText = new TextView(SharingService.this);
        loadingText.setText("...");

        // The text fades from invisible to visible and back forever, each half taking 50 ms after
        // a 20 ms offset.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(50); //You can manage the blinking time with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        loadingText.startAnimation(anim);

        loadingLayout.addView(loadingText);

        final WindowManager.LayoutParams loadingParams = new WindowManager.LayoutParams(
                100,
                100,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        loadingParams.gravity = Gravity.TOP | Gravity.RIGHT;

        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(loadingLayout, loadingParams);
    }

    /**
     * Expects a "WxH" string; for example "720x1280" gives width 720 and height 1280.
     */
    private void readResolution() {
        String screenRes = ScreenShareHelper.getVideoResolution(this);
        String[] dims = screenRes.split("x");
        videoWidth = Integer.parseInt(dims[0]);
        videoHeight = Integer.parseInt(dims[1]);
    }

    /**
     * Records the microphone as AMR-WB into the audio file for the given base. If prepare fails,
     * the recorder is released and left null, so onDestroy skips stopping it.
     */
    private void startAudioRecording(String fileBase) {
        audioRecorder = new MediaRecorder();
        audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        audioRecorder.setAudioEncodingBitRate(256000);

        audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
        audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
        File file = ScreenShareHelper.getVideoFile(fileBase, false);
        audioRecorder.setOutputFile(file.getPath());
        try {
            audioRecorder.prepare();
        } catch (IOException e) {
            Log.e(ScreenShareHelper.statusTesting, "prepare() failed");
            audioRecorder.release();
            audioRecorder = null;
            return;
        }

        audioRecorder.start();
    }

    /**
     * Preview setup waits for surfaceChanged, the first point where the surface's real size is
     * known, and it re-runs on every size change.
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            initPreview(width, height);
            startPreview();
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    /**
     * Binds the camera to the preview surface on every call but chooses a preview size only once,
     * guarded by previewSizeSet.
     */
    private void initPreview(int width, int height) {
        if (camera != null && previewHolder.getSurface() != null) {
            try {
                camera.setPreviewDisplay(previewHolder);
            } catch (Throwable t) {
                Toast.makeText(SharingService.this, "Error on initPreview: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }

            if (!previewSizeSet) {
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size size = findPreviewSize(width, height, parameters);
                if (null != size) {
                    parameters.setPreviewSize(size.width, size.height);
                    camera.setParameters(parameters);
                    previewSizeSet = true;
                }
            }
        }
    }

    /**
     * Returns the supported size with the largest area that fits inside width by height, or null
     * if none fits. For a 700x700 surface and sizes 640x480, 320x240 and 1280x720, the result is
     * 640x480.
     */
    private Camera.Size findPreviewSize(int width, int height, Camera.Parameters parameters) {
        Camera.Size previewSize = null;
        // select the largest in the desired dimensions.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (null != previewSize) {
                    int resultArea = previewSize.width * previewSize.height;
                    int newArea = size.width * size.height;
                    if (newArea > resultArea)
                        previewSize = size;
                } else {
                    previewSize = size;
                }
            }
        }
        return previewSize;
    }

    /**
     * Preview starts only after a size was set; when findPreviewSize found nothing, previewSizeSet
     * stays false and no preview is started.
     */
    private void startPreview() {
        if (previewSizeSet && null != camera) {
            camera.startPreview();
            previewStarted = true;
        }
    }

    /**
     * Scans all cameras for front-facing ones and returns the one opened there, or null when no
     * front camera opens.
     */
    private Camera openFrontCamera() {
        Camera cam = null;
        CameraInfo cameraInfo = new CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();

        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    cam = Camera.open(camIdx);
                } catch (RuntimeException e) {
                    Log.e(ScreenShareHelper.statusTesting, "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }
        return cam;
    }

    /**
     * Maps the display rotation and the orientation mode from settings to a camera display
     * orientation in degrees; for example ROTATION_90 with landscape gives 270, and any unmatched
     * combination gives 0.
     */
    private int computeOrientation(int displayRotation) {
        int orientation = 90;
        int currentRotation = ScreenShareHelper.getOrientationMode(this);

        if (displayRotation == Surface.ROTATION_0 && currentRotation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = 90;
        } else if (displayRotation == Surface.ROTATION_0 && currentRotation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = 0;
        } else if (displayRotation == Surface.ROTATION_90 && currentRotation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = 0;
        } else if (displayRotation == Surface.ROTATION_90 && currentRotation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = 270;
        } else if (displayRotation == Surface.ROTATION_180 && currentRotation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = 90;
        } else if (displayRotation == Surface.ROTATION_180 && currentRotation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = 180;
        } else if (displayRotation == Surface.ROTATION_270 && currentRotation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = 180;
        } else if (displayRotation == Surface.ROTATION_270 && currentRotation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = 90;
        } else {
            orientation = 0;
        }

        return orientation;
    }

    /**
     * One rotation step. Exactly one of recorder and recorderClone is live: a replacement is built
     * on a new base name, a new virtual display is pointed at it and it is started before the old
     * recorder stops, so capture continues without a gap. The finished base name is then appended
     * to hackFiles. The first call takes the second branch, because recorder is still live.
     */
    private void startNewRecorder() {
        if (recorder == null) {
            log("PrepareAndStartNewMediaPlayerInstance: mMediaRecorder == null");
            recorder = new MediaRecorder();
            recorder.setVideoEncodingBitRate(videoBitRate);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.WEBM);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.VP8);
            recorder.setVideoFrameRate(videoFrameRate);
            recorder.setVideoSize(videoWidth, videoHeight);
            String oldFileBase = fileBase;
            fileBase = ScreenShareHelper.buildTimestampedName(sessionName);
            File file = ScreenShareHelper.getVideoFile(fileBase, true);
            recorder.setOutputFile(file.getPath());
            try {
                recorder.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Toast.makeText(SharingService.this, "IllegalStateException3: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(SharingService.this, "IOException3: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            // The old display is kept until the new one exists and is released last, so the
            // projection always has a display attached.
            VirtualDisplay oldDisplay = mainDisplay;
            mainDisplay = projection.createVirtualDisplay("MainActivity",
                    videoWidth, videoHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    recorder.getSurface(), null, null);
            recorder.start();
            if (recorderClone != null) {
                recorderClone.stop();
                recorderClone.release();
                recorderClone = null;
            }
            oldDisplay.release();
            // Appending only after the old recorder stopped means every name in hackFiles refers
            // to a finished file.
            hackFiles.add(oldFileBase);
        } else if (recorderClone == null) {
            log("PrepareAndStartNewMediaPlayerInstance: mMediaRecorderClone == null");
            recorderClone = new MediaRecorder();

            recorderClone.setVideoEncodingBitRate(videoBitRate);
            recorderClone.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorderClone.setOutputFormat(MediaRecorder.OutputFormat.WEBM);
            recorderClone.setVideoEncoder(MediaRecorder.VideoEncoder.VP8);
            recorderClone.setVideoFrameRate(videoFrameRate);
            recorderClone.setVideoSize(videoWidth, videoHeight);

            String oldFileBase = fileBase;
            fileBase = ScreenShareHelper.buildTimestampedName(sessionName);

            File file = ScreenShareHelper.getVideoFile(fileBase, true);
            recorderClone.setOutputFile(file.getPath());
            try {
                recorderClone.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Toast.makeText(SharingService.this, "IllegalStateException4: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(SharingService.this, "IOException4: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            VirtualDisplay oldDisplay = mainDisplay;
            mainDisplay = projection.createVirtualDisplay("MainActivity",
                    videoWidth, videoHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    recorderClone.getSurface(), null, null);

            log("mMediaRecorderClone.start() before");
            recorderClone.start();
            log("mMediaRecorderClone.start() after");
            if (recorder != null) {
                log("mMediaRecorder.stop()");
                recorder.stop();
                recorder.release();
                recorder = null;
            }
            oldDisplay.release();

            // Same bookkeeping as the other branch: the stopped recorder's base name becomes the
            // next entry senders may read in full.
            hackFiles.add(oldFileBase);
        }
    }

    /**
     * Builds the reply to a connecting client, either "Sound=on;SoundPort=N;" or "Sound=off;", or
     * an error text. It is UTF-32 encoded at 4 bytes per character into a fixed 1000-byte,
     * zero-padded packet, so "Sound=off;" fills 40 bytes followed by 960 zeros and headers over
     * 250 characters are cut off. With sound on, audioServerSocket must already exist.
     */
    private byte[] buildStatusPacket(boolean isAuthorized) {
        byte[] packet = null;
        String header = "";
        if (isAuthorized) {
            header = header + "Sound=" + (soundOn ? "on" : "off") + ";";
            if (soundOn) {
                header = header + "SoundPort=" + audioServerSocket.getLocalPort() + ";";
            }
        } else {
            header += "Error=Wrong password.;";
        }

        try {
            byte[] headerBytes = header.getBytes("UTF-32");
            packet = new byte[1000];

            for (int i = 0; i < packet.length; i++) {
                if (i < headerBytes.length) {
                    packet[i] = headerBytes[i];
                } else {
                    packet[i] = 0;
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return packet;
    }

    /**
     * Header written before each whole rotated file, giving its duration and exact byte size; for
     * example 5000, 123456, false gives "ChunkLengthInMs=5000;NextFileSize=123456;". It uses the
     * same 1000-byte UTF-32 layout as the status packet.
     */
    private byte[] buildChunkHeader(int chunkTime, int nextLength, boolean isLastFile) {
        String header = "ChunkLengthInMs=" + chunkTime + ";";

        header = header + "NextFileSize=" + nextLength + ";";
        if (isLastFile) {
            header = header + "IsLastFile=true;";
        }

        byte[] packet = null;
        try {
            byte[] headerBytes = header.getBytes("UTF-32");
            packet = new byte[1000];

            for (int i = 0; i < packet.length; i++) {
                if (i < headerBytes.length) {
                    packet[i] = headerBytes[i];
                } else {
                    packet[i] = 0;
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return packet;
    }

    /**
     * Requires a prepared recorder, because it takes the recorder's input surface.
     */
    private VirtualDisplay createMainDisplay() {
        return projection.createVirtualDisplay("MainActivity",
                videoWidth, videoHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                recorder.getSurface(), null, null);
    }

    private VirtualDisplay createSaveDisplay() {
        return projection.createVirtualDisplay("MainActivity",
                videoWidth, videoHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                saveRecorder.getSurface(), null, null);
    }

    /**
     * The setter order matters for MediaRecorder: the video source must be set before the output
     * format, and the format before the encoder, frame rate and size.
     */
    private void configureRecorder() {
        recorder.setVideoEncodingBitRate(videoBitRate);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.WEBM);

        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.VP8);

        recorder.setVideoFrameRate(videoFrameRate);
        recorder.setVideoSize(videoWidth, videoHeight);
        File file = ScreenShareHelper.getVideoFile(fileBase, true);
        recorder.setOutputFile(file.getPath());
    }

    /**
     * Configures the MP4/H.264 copy written to getMp4File for the same base; it uses the same
     * bitrate, frame rate and size as the streamed file.
     */
    private void configureSaveRecorder() {
        saveRecorder.setVideoEncodingBitRate(videoBitRate);
        saveRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        if (soundOn) {
        }

        saveRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        saveRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        if (soundOn) {
        }

        saveRecorder.setVideoFrameRate(videoFrameRate);
        saveRecorder.setVideoSize(videoWidth, videoHeight);
        File file = ScreenShareHelper.getMp4File(fileBase);
        saveRecorder.setOutputFile(file.getPath());
    }

    /**
     * Prepare errors are only shown as a toast and not rethrown, so the caller still goes on to
     * create the display and start recording.
     */
    private void prepareRecorder() {
        try {
            recorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Toast.makeText(SharingService.this, "IllegalStateException: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(SharingService.this, "IOException: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void prepareSaveRecorder() {
        try {
            saveRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Toast.makeText(SharingService.this, "IllegalStateException2: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(SharingService.this, "IOException2: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decodes a client's 1000-byte UTF-32 login header. The text is cut at its last ';' to drop
     * the zero padding, then split into key=value pairs at the last '='; for example
     * "Username=Ann;Password=x;" gives user Ann and password x. Text without any ';' yields no
     * pairs.
     */
    private ClientInfo parseClientHeader(byte[] buffer, int clientNumber) {
        ClientInfo ret = new ClientInfo();

        String rawData = null;
        rawData = new String(buffer, Charset.forName("UTF-32"));
        rawData = rawData.substring(0, Math.max(rawData.lastIndexOf(";"), 0));
        String[] params = rawData.split(";");

        for (String param : params) {
            if (param.lastIndexOf("=") < 0) {
                continue;
            }
            String key = param.substring(0, param.lastIndexOf("="));
            String value = param.substring(param.lastIndexOf("=") + 1, param.length());

            if (key.equals("Username")) {
                // A blank user name is replaced by the client's sequence number, for example
                // "Client 3".
                if (value.trim().isEmpty()) {
                    ret.userName = "Client " + clientNumber;
                } else {
                    ret.userName = value;
                }
            }

            if (key.equals("Password")) {
                ret.password = value;
            }
        }

        // With no session password every client is authorized; otherwise the received password
        // must match exactly, and a missing one never matches.
        if ((password != null) && !password.isEmpty()) {
            if (password.equals(ret.password)) {
                ret.authorized = true;
            } else {
                ret.authorized = false;
            }
        } else {
            ret.authorized = true;
        }

        return ret;
    }

    /**
     * Builds the advertised name as "ScreenShare", an asterisk when a password is set, an
     * underscore, then the session name; for example session "Room" with a password gives
     * "ScreenShare*_Room".
     */
    public String getServiceName() {
        String nsdName = "ScreenShare";

        if ((password != null) && !password.isEmpty()) {
            nsdName += "*";
        }

        nsdName += "_";
        nsdName += sessionName;

        return nsdName;
    }


    /**
     * Called by the video server thread with a real socket, or by the Firebase listener with null.
     * It always appends the name and broadcasts the list. Once recording has started in local
     * mode, the newcomer gets its own sender with rotation disabled, because the main sender
     * copied its output list only once, a second after it started.
     */
    public void addClient(Socket socket, String userName) {
        if (socket != null) {
            clientSockets.add(socket);
        }
        if (clientNames.length() == 0) {
            clientNames = userName;
        } else {
            clientNames += (";" + userName);
        }

        broadcast("ee.caltarel.screenshareoverwifi.PEOPLE", clientNames);

        if (projectionManager != null && wifiShare) {
            if (extraVideoSenders == null) {
                extraVideoSenders = new ArrayList<VideoSenderThread>();
            }

            List<Socket> sockets = new ArrayList<Socket>();
            sockets.add(socket);

            VideoSenderThread extraSender = new VideoSenderThread(sockets, false);
            extraSender.start();
            extraVideoSenders.add(extraSender);
        }
    }

    /**
     * Removes only the first entry equal to userName and rejoins the rest; for example "A;B;A"
     * minus A becomes "B;A". Sockets are left untouched.
     */
    private void removeClient(String userName) {
        boolean removedOne = false;

        String newStatus = "";

        if (clientNames != null && clientNames.length() > 0) {
            String[] current = clientNames.split("[;]");

            for (int i = 0; i < current.length; i++) {
                if (current[i].equals(userName) && !removedOne) {
                    removedOne = true;
                } else {
                    if (newStatus.length() == 0) {
                        newStatus = current[i];
                    } else {
                        newStatus += (";" + current[i]);
                    }
                }
            }
        }

        clientNames = newStatus;
        broadcast("ee.caltarel.screenshareoverwifi.PEOPLE", newStatus);
    }


    /**
     * An audio connection is accepted only from an IP address that already has an authorized video
     * socket; addresses are compared with InetAddress.equals.
     */
    private boolean isKnownClientAddress(Socket socket) {
        InetAddress peer = socket.getInetAddress();
        if (peer == null || clientSockets == null) {
            return false;
        }
        for (int i = 0; i < clientSockets.size(); i++) {
            Socket client = clientSockets.get(i);
            if (client != null && peer.equals(client.getInetAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called only from the audio server thread. After recording has started, each new audio socket
     * gets its own sender, for the same reason as the video case in addClient.
     */
    public void addAudioClient(Socket socket) {
        audioSockets.add(socket);

        if (projectionManager != null) {
            if (extraAudioSenders == null) {
                extraAudioSenders = new ArrayList<AudioSenderThread>();
            }


            List<Socket> sockets = new ArrayList<Socket>();
            sockets.add(socket);

            AudioSenderThread extraSender = new AudioSenderThread(sockets);
            extraSender.start();
            extraAudioSenders.add(extraSender);
        }
    }

    /**
     * All UI updates, such as the client list, the registered name and stop requests, go out on
     * this one broadcast action, keyed by the extra name.
     */
    public void broadcast(String key, String value) {
        sendBroadcast(new Intent("ee.caltarel.screenshareoverwifi.BROADCAST")
                .putExtra(key, value));
    }


    /**
     * Must run before registerService, which passes this listener. On success it broadcasts the
     * name actually registered, which service discovery may have changed to avoid a conflict.
     */
    public void createRegistrationListener() {

        registrationListener = new NsdManager.RegistrationListener() {

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                String nsdName = serviceInfo.getServiceName();
                broadcast("ee.caltarel.screenshareoverwifi.SHARE_NAME", nsdName);
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            }

        };
    }

    /**
     * Advertises the video port as a DNS-SD "_http._tcp." service under the given name.
     */
    public void registerService(int port, String nsdName) {
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setPort(port);
        serviceInfo.setServiceName(nsdName);
        serviceInfo.setServiceType("_http._tcp.");

        nsdManager.registerService(
                serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        log("onDestroy on service ! :(");

        if (startTimer != null) {
            startTimer.cancel();
        }
        if (awayTimer != null) {
            awayTimer.cancel();
        }

        // The main recorder is stopped only if a display was created; an IllegalStateException
        // from stop is logged rather than allowed to end teardown.
        if (mainDisplay != null) {
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    log("IllegalStateException when doing onDestroy: " + e.getMessage());
                }
                recorder = null;
            }
        }
        if (recorderClone != null) {
            recorderClone.stop();
            recorderClone = null;
        }


        if (saveDisplay != null) {
            saveRecorder.stop();
        }
        saveRecorder = null;

        if (projection != null) {
            projection.stop();
            projection = null;
        }

        running = false;

        if (audioRecorder != null) {
            audioRecorder.stop();
            audioRecorder.release();
            audioRecorder = null;
        }

        // wifiShare is null when no "setup" command ever arrived, so that case takes the internet
        // branch.
        if ((wifiShare != null) && wifiShare) {
            nsdManager.unregisterService(registrationListener);
            if (videoSender != null) {
                // Interrupting the senders wakes them from sleep, which makes them send their
                // remaining data and close their client streams.
                videoSender.interrupt();
                if (soundOn) {
                    audioSender.interrupt();
                }
            }
        } else {
            // Interrupting the uploaders makes them upload their last chunk and push the "finish"
            // marker; remote files are flagged and removed ten minutes later by SessionRefresher.
            if (videoUploader != null) {
                videoUploader.interrupt();
                if (soundOn) {
                    audioUploader.interrupt();
                }

                DropboxHelper.markCleanupPending(getApplicationContext());

                new SessionRefresher().start();
            }
            // The user listener is detached before the session is marked inactive, so later user
            // changes no longer alter clientNames.
            if (usersListener != null) {
                database.child("sessions").child(sessionKey).child("users").removeEventListener(usersListener);
            }
            ScreenShareHelper.markSessionInactive(database, sessionKey);
        }

        if (showFace) {
            if (faceLayout != null) {
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(faceLayout);
                faceLayout = null;
            }
            // The preview is stopped before the camera is released, and previewStarted is cleared
            // so a second teardown does not stop it again.
            if (previewStarted) {
                camera.stopPreview();
            }
            if (camera != null) {
                camera.release();
                camera = null;
                previewStarted = false;
            }
        }

        if ((logoConfig != null) && logoConfig.enabled && (logoConfig.type != -1)) {
            if (logoLayout != null) {
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(logoLayout);
                logoLayout = null;
            }
        }

        if (loadingLayout != null) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(loadingLayout);
            loadingLayout = null;
        }

        stopForeground(true);

        if (videoHostThread != null) {
            videoHostThread.interrupt();
        }
        if (audioHostThread != null) {
            audioHostThread.interrupt();
        }
        // accept() does not wake up on interrupt: closing the server sockets ends the threads
        try {
            if (videoServerSocket != null) {
                videoServerSocket.close();
            }
            if (audioServerSocket != null) {
                audioServerSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (extraVideoSenders != null) {
            for (VideoSenderThread sender : extraVideoSenders) {
                if (sender != null) {
                    sender.interrupt();
                }
            }
        }

        if (extraAudioSenders != null) {
            for (AudioSenderThread sender : extraAudioSenders) {
                if (sender != null) {
                    sender.interrupt();
                }
            }
        }

        // Recordings are deleted a minute later on a separate thread, so senders still reading
        // their final files after interruption have time to finish.
        new FileDeleter(fileBase).start();

        // The log push is wrapped in a catch-all so a database failure cannot escape onDestroy.
        try {
            if (ScreenShareHelper.isTrialActive()) {
                if (database == null) {
                    database = FirebaseDatabase.getInstance().getReference();
                }
                ScreenShareHelper.pushLog(database, logEntries);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
        }
    }

    /**
     * Picks a free port, advertises it, then accepts clients until accept throws after onDestroy
     * closes the socket. Each client's first read of up to 16384 bytes is treated as the login
     * header, of which the first 1000 bytes are parsed. A short read leaves zeros, which the
     * parser ignores.
     */
    private class VideoServerThread extends Thread {
        @Override
        public void run() {
            Socket socket = null;
            int clientNumber = 1;

            try {
                videoServerSocket = new ServerSocket(0);
                registerService(videoServerSocket.getLocalPort(), getServiceName());
                log("Waiting on port:" + videoServerSocket.getLocalPort());

                while (!Thread.currentThread().isInterrupted()) {
                    log("ServerSocket Created, awaiting connection");
                    socket = videoServerSocket.accept();

                    InputStream socketInputStream = socket.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(socketInputStream, 2048);
                    byte[] buffer = new byte[16384];
                    bis.read(buffer);

                    byte[] headers = Arrays.copyOfRange(buffer, 0, 1000);

                    ClientInfo connectionInfo = parseClientHeader(headers, clientNumber);

                    if (connectionInfo.authorized) {
                        String userName = "Client " + clientNumber;
                        if (connectionInfo.userName != null && !connectionInfo.userName.isEmpty()) {
                            userName = connectionInfo.userName;
                        }
                        // The client is added before the status reply is written; any extra sender
                        // started for it waits one second before its first write, so the reply
                        // goes out first.
                        addClient(socket, userName);
                        socket.getOutputStream().write(buildStatusPacket(true), 0, 1000);
                        // The counter advances only on successful logins, so rejected attempts do
                        // not consume a client number.
                        clientNumber++;
                        log("New client connected");
                    } else {
                        socket.getOutputStream().write(buildStatusPacket(false), 0, 1000);
                        socket.close();
                        log("Client failed to connect. Wrong password.");
                    }
                }
            } catch (IOException e) {
                Log.e(ScreenShareHelper.statusTesting, "Error creating ServerSocket: ", e);
                e.printStackTrace();
            }
            log("Closing HostThread");
        }
    }

    /**
     * Same accept loop as the video server but without service registration; clients learn this
     * port from the status packet and are admitted only from known video addresses.
     */
    private class AudioServerThread extends Thread {
        @Override
        public void run() {
            Socket socket = null;

            try {
                audioServerSocket = new ServerSocket(0);
                log("Audio waiting on port:" + audioServerSocket.getLocalPort());

                while (!Thread.currentThread().isInterrupted()) {
                    log("AudioSocket Created, awaiting audio connection");
                    socket = audioServerSocket.accept();
                    if (isKnownClientAddress(socket)) {
                        addAudioClient(socket);
                        log("Audio Connected.");
                    } else {
                        try {
                            socket.close();
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                        log("Audio connection from unknown client closed.");
                    }
                }
            } catch (IOException e) {
                Log.e(ScreenShareHelper.statusTesting, "Error creating AudioSocket: ", e);
                e.printStackTrace();
            }
            log("Closing HostAudioThread");
        }
    }

    /**
     * Tails the local video or audio file and uploads what it has read as numbered files,
     * publishing each link under the session. Every five seconds the buffered bytes become chunk
     * N. If no data arrives in time, video switches to uploading each whole rotated file as its
     * own chunk. A final "finish" marker is always pushed when the client is linked.
     */
    private class DropboxUploadThread extends Thread {
        DropboxAPI<AndroidAuthSession> dropboxClient
                = new DropboxAPI<>(DropboxHelper.createClient(
                getApplication().getApplicationContext()));

        Boolean isAudio;
        BufferedInputStream fileReader;
        File file;
        long startTime;

        public DropboxUploadThread(Boolean isAudio) {
            this.isAudio = isAudio;
            // The start time is taken at construction and reset at each rotation; it drives both
            // the rotation trigger and the five-second rotation interval.
            startTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            try {
                long creationTime = System.currentTimeMillis();

                log((isAudio ? "Audio:" : "Video") + "Starting run in DropboxUploadThread");
                if (dropboxClient.getSession().isLinked()) {
                    long lastTime = SystemClock.elapsedRealtime();
                    int uploadCounter = 0;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Waits a second so the recorder has created its output file before the file
                    // is opened.
                    Thread.sleep(1000);
                    int counter = 0;
                    int hackFileCounter = 0;
                    boolean interruptedEnd = false;

                    try {
                        file = ScreenShareHelper.getVideoFile(fileBase, !isAudio);

                        fileReader = new BufferedInputStream(new FileInputStream(file.getPath()));

                        // Bytes that must be waiting before a read is made: 20000 for video and
                        // 1000 for audio. Video that never reaches its threshold is what triggers
                        // rotation.
                        int minAvailableCount = 20000;
                        if (isAudio) {
                            minAvailableCount = 1000;
                        }

                        // True when the reader points at a whole rotated file that must be read in
                        // one go and uploaded as its own chunk.
                        boolean skipFilePosition = false;

                        try {
                            while (!Thread.currentThread().isInterrupted()) {
                                // Reads in streaming mode once enough bytes are waiting, and in
                                // rotation mode only when a rotated file has been selected; video
                                // in rotation mode never streams partial data.
                                if (((fileReader.available() >= minAvailableCount) && !(hackActive && !isAudio)) || skipFilePosition) {
                                    log((isAudio ? "Audio:" : "Video") + "Drop Available count=" + fileReader.available());
                                    byte[] dataToSend = new byte[fileReader.available()];
                                    int readFromFile = fileReader.read(dataToSend);
                                    counter += readFromFile;

                                    log((isAudio ? "Audio:" : "Video") + "Drop Sending: " + readFromFile);

                                    if (readFromFile != -1) {
                                        bos.write(dataToSend);
                                        if (skipFilePosition) {
                                            uploadCounter++;
                                            log("Starting to send hack data to Dropbox, length=" + bos.size());
                                            uploadChunk(uploadCounter, bos, isAudio, creationTime);
                                            bos = new ByteArrayOutputStream();
                                            hackFileCounter++;
                                            skipFilePosition = false;
                                        }
                                    }
                                    sleep(300);
                                } else {
                                    // Rotation starts once, and only for video, if more than five
                                    // seconds have passed and fewer than 20000 bytes have been
                                    // read in total. The "hack;5000" marker tells viewers that
                                    // five-second whole files follow.
                                    if (System.currentTimeMillis() - startTime > 5000) {
                                        if ((counter < minAvailableCount) && !hackActive && !isAudio) {
                                            log("Starting Dropbox hack solution");
                                            hackActive = true;
                                            hackFiles = new ArrayList<String>();
                                            startNewRecorder();
                                            startTime = System.currentTimeMillis();
                                            hackFileCounter = 0;
                                            uploadCounter++;
                                            ScreenShareHelper.pushSessionChunk(database, sessionKey, "ID_" + uploadCounter, "hack;" + 5000, isAudio);
                                            hackFileCounter = 0;
                                            skipFilePosition = true;
                                        }
                                    }
                                    // While rotation is active, a new recorder is started every
                                    // five seconds, each adding one finished file to hackFiles.
                                    if (hackActive && (System.currentTimeMillis() - startTime > 5000) && !isAudio) {
                                        startNewRecorder();
                                        startTime = System.currentTimeMillis();
                                    }
                                    // The next finished file not yet uploaded is selected and
                                    // marked to be read whole on the next pass.
                                    if (hackActive && (hackFiles.size() > hackFileCounter) && !skipFilePosition && !isAudio) {
                                        file = ScreenShareHelper.getVideoFile(hackFiles.get(hackFileCounter), true);
                                        skipFilePosition = true;
                                        sleep(100);
                                    }
                                    sleep(300);
                                    // The file is reopened to see its current size. In streaming
                                    // mode the reader skips the counter bytes already read, so
                                    // only new data is read; in rotation mode it reads from the
                                    // start of the selected file.
                                    FileInputStream bis = new FileInputStream(file.getPath());
                                    bis.getFD().sync();

                                    fileReader.close();
                                    fileReader = new BufferedInputStream(bis);
                                    log((isAudio ? "Audio:" : "Video") + "Reader available, possible file size: " + fileReader.available());
                                    if (!(hackActive && !isAudio)) {
                                        fileReader.skip(counter);
                                    }
                                    log((isAudio ? "Audio:" : "Video") + "Skipping");
                                }
                                log("" + SystemClock.elapsedRealtime() + " vs " + lastTime);
                                // Every five seconds, streaming-mode data is uploaded as the next
                                // chunk. Nothing is pushed until the first data exists; after that
                                // an interval with nothing buffered still pushes an "empty" entry
                                // so the chunk numbers stay continuous.
                                if ((SystemClock.elapsedRealtime() - lastTime) > 5000) {
                                    if (!(hackActive && !isAudio)) {
                                        if ((uploadCounter != 0) || (bos.size() != 0)) {
                                            log((isAudio ? "Audio:" : "Video") + "Starting to send data to Dropbox ");
                                            lastTime = SystemClock.elapsedRealtime();
                                            uploadCounter++;
                                            if (bos.size() > 1) {
                                                uploadChunk(uploadCounter, bos, isAudio, creationTime);
                                                bos = new ByteArrayOutputStream();
                                            } else {
                                                ScreenShareHelper.pushSessionChunk(database, sessionKey, "ID_" + uploadCounter, "empty", isAudio);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (InterruptedException e) {
                            interruptedEnd = true;
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    // the remaining data is only sent when a sleep was interrupted
                    if (interruptedEnd) {
                        // In streaming mode whatever is left in the file is read and uploaded as
                        // the last chunk.
                        if (!(hackActive && !isAudio)) {
                            log((isAudio ? "Audio:" : "Video") + "Sending interrupted end !");
                            if (fileReader.available() > 0) {
                                byte[] dataToSend = new byte[fileReader.available()];
                                int readFromFile = fileReader.read(dataToSend);

                                log((isAudio ? "Audio:" : "Video") + "Drop Sending: " + readFromFile);

                                if (readFromFile != -1) {
                                    bos.write(dataToSend);
                                }
                            }
                            uploadCounter++;
                            uploadChunk(uploadCounter, bos, isAudio, creationTime);
                        } else {
                            // In rotation mode the next pending finished file is uploaded, then
                            // the file still being written if it differs, so the last seconds are
                            // not lost.
                            if (hackFiles.size() > hackFileCounter) {
                                log((isAudio ? "Audio:" : "Video") + "Sending interrupted end vol 1 !");
                                file = ScreenShareHelper.getVideoFile(hackFiles.get(hackFileCounter), true);
                                uploadCounter++;
                                uploadRemainder(file, fileReader, isAudio, uploadCounter, bos, creationTime);
                            }
                            if (hackActive) {
                                File currentFile = ScreenShareHelper.getVideoFile(fileBase, true);
                                if (!file.getPath().equals(currentFile.getPath())) {
                                    uploadCounter++;
                                    log((isAudio ? "Audio:" : "Video") + "Sending interrupted end vol 2 !");
                                    uploadRemainder(currentFile, fileReader, isAudio, uploadCounter, bos, creationTime);
                                }
                            }
                        }
                    }

                    // The finish marker gets the next number, so viewers can tell the chunk
                    // sequence is complete.
                    uploadCounter++;
                    ScreenShareHelper.pushSessionChunk(database, sessionKey, "ID_" + uploadCounter, "finish", isAudio);
                } else {
                    log((isAudio ? "Audio:" : "Video") + "We are not linked to Dropbox :( !!!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Ending this thread stops the free-usage countdown; with sound on, both uploaders
            // reach this line.
            if (!wifiShare && !isPaid) {
                freeTimer.cancel();
            }
        }

        /**
         * Uploads the buffer as fileBase_N with .3gp for audio or .webm for video, overwriting any
         * file of that name, then asks for a direct media link and pushes it as ID_N. Video
         * entries append the milliseconds since the thread started; for example base s and N 3
         * give "s_3.webm" and "url;15000".
         */
        private void uploadChunk(int uploadCounter, ByteArrayOutputStream bos, boolean isAudio, long creationTime) throws IOException, DropboxException {
            long currentTime = System.currentTimeMillis();
            long timeForChunk = currentTime - creationTime;

            bos.flush();
            InputStream is = new ByteArrayInputStream(bos.toByteArray());
            String fullName = fileBase + "_" + uploadCounter + (isAudio ? ".3gp" : ".webm");

            DropboxAPI.UploadRequest response = dropboxClient.putFileOverwriteRequest(
                    fullName, is, bos.size(), new ProgressListener() {
                        @Override
                        public void onProgress(long l, long l1) {
                        }
                    });

            if (response != null) {
                log("Dropbox upload...");

                response.upload();

                try {
                    DropboxAPI.DropboxLink responseM = dropboxClient.media("/" + fullName, true);
                    ScreenShareHelper.pushSessionChunk(database, sessionKey, "ID_" + uploadCounter, isAudio ? responseM.url : responseM.url + ";" + timeForChunk, isAudio);
                    Log.i(ScreenShareHelper.statusTesting, "File direct path is: " + responseM.url);
                } catch (DropboxException e1) {
                    e1.printStackTrace();
                }
            }
        }

        /**
         * Reads the whole given file into the buffer, uploads it as one chunk and empties the
         * buffer for any following call.
         */
        private void uploadRemainder(File remainderFile, BufferedInputStream fileReader, Boolean isAudio, int uploadCounter, ByteArrayOutputStream bos, long creationTime) throws Exception {
            BufferedInputStream remainderReader = new BufferedInputStream(
                    new FileInputStream(remainderFile.getPath()));
            byte[] dataToSend = new byte[remainderReader.available()];

            int readFromFile = remainderReader.read(dataToSend);
            remainderReader.close();
            if (readFromFile != -1) {
                bos.write(dataToSend);
                uploadChunk(uploadCounter, bos, isAudio, creationTime);
                bos.reset();
            }
        }
    }

    /**
     * Streams the growing audio file to its sockets once per second. When no new bytes are
     * available it reopens the file and skips what was already sent. Output streams are collected
     * once, one second after start, so later sockets need their own sender.
     */
    private class AudioSenderThread extends Thread {
        BufferedInputStream fileReader;
        File file;
        List<Socket> clientAudioConnections;
        List<OutputStream> outputs;

        public AudioSenderThread(List<Socket> sockets) {
            clientAudioConnections = sockets;
            outputs = new ArrayList<OutputStream>();
        }

        @Override
        public void run() {
            try {
                int sendingLength;

                log("Starting run in ShareAudioFileThread, clientAudioConnections=" + clientAudioConnections.size());
                Thread.sleep(1000);
                for (Socket s : clientAudioConnections) {
                    outputs.add(s.getOutputStream());
                }

                try {
                    String localFileBase = fileBase;
                    // Under rotation the audio recorder keeps writing under the original base,
                    // which is also the first entry rotation appended to hackFiles, so that entry
                    // names the right audio file. If none exists yet, the thread waits 2.5 s
                    // before falling back to the base it saw at start.
                    if (hackActive) {
                        if (hackFiles.size() >= 1) {
                            file = ScreenShareHelper.getVideoFile(hackFiles.get(0), false);
                        } else {
                            sleep(2500);
                            if (hackFiles.size() >= 1) {
                                file = ScreenShareHelper.getVideoFile(hackFiles.get(0), false);
                            } else {
                                file = ScreenShareHelper.getVideoFile(localFileBase, false);
                            }
                        }
                    } else {
                        file = ScreenShareHelper.getVideoFile(fileBase, false);
                    }

                    fileReader = new BufferedInputStream(new FileInputStream(file.getPath()));

                    int fileLength = (int) file.length();
                    sendingLength = 0;
                    while (!Thread.currentThread().isInterrupted()) {
                        if (fileReader.available() > 0) {
                            log("Audio Available count=" + fileReader.available());
                            byte[] dataToSend = new byte[fileReader.available()];
                            int readFromFile = fileReader.read(dataToSend);
                            sendingLength += readFromFile;

                            if (readFromFile != -1) {
                                for (OutputStream os : outputs) {
                                    log("Sending audio: " + readFromFile);
                                    os.write(dataToSend, 0, readFromFile);
                                    os.flush();
                                }
                            }
                            sleep(1000);
                        } else {
                            sleep(1000);
                            FileInputStream bis = new FileInputStream(file.getPath());
                            bis.getFD().sync();
                            fileReader.close();
                            fileReader = new BufferedInputStream(bis);
                            log("Audio Reader available, possible file size: " + fileReader.available());

                            fileReader.skip(sendingLength);
                            log("Audio Skipping");
                        }
                    }

                    log("Audio Sending end !");
                } catch (FileNotFoundException e) {
                    log("FileNotFoundException: " + e.getMessage());
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    log("InterruptedException: " + e.getMessage());
                    // Restores the interrupt flag cleared by the caught exception before the
                    // client streams are closed below.
                    Thread.currentThread().interrupt();
                }

                for (OutputStream os : outputs) {
                    os.close();
                }
            } catch (Exception e) {
                log("Audio sender master exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Streams the video file to its sockets. In streaming mode it sends raw new bytes once 20000
     * are waiting. In rotation mode each finished file is preceded by a chunk header giving its
     * exact size. Only a sender built with hackEnabled may start or advance rotation, and later
     * senders follow it.
     */
    private class VideoSenderThread extends Thread {
        FileInputStream fileReader;
        File file;
        List<Socket> clientConnections;
        List<OutputStream> outputs;
        long lastHackTime;
        boolean hackEnabled;

        public VideoSenderThread(List<Socket> sockets, boolean hackEnabled) {
            clientConnections = sockets;
            outputs = new ArrayList<OutputStream>();
            lastHackTime = System.currentTimeMillis();
            this.hackEnabled = hackEnabled;
        }

        @Override
        public void run() {
            try {
                int sendingLength;
                // Set after a header is written, forcing the next pass to send the selected file's
                // body whatever its size.
                boolean sendingChunkHeader = false;
                int chunksCount = 0;

                log("Starting run in ShareFileThread, clientConnections=" + clientConnections.size());
                Thread.sleep(1000);
                for (Socket s : clientConnections) {
                    outputs.add(s.getOutputStream());
                }

                try {
                    String localFileBase = fileBase;
                    if (hackActive) {
                        if (hackFiles.size() >= 1) {
                            file = ScreenShareHelper.getVideoFile(hackFiles.get(0), true);
                        } else {
                            sleep(2500);
                            if (hackFiles.size() >= 1) {
                                file = ScreenShareHelper.getVideoFile(hackFiles.get(0), true);
                            } else {
                                file = ScreenShareHelper.getVideoFile(localFileBase, true);
                            }
                        }
                    } else {
                        file = ScreenShareHelper.getVideoFile(fileBase, true);
                    }

                    fileReader = new FileInputStream(file.getPath());

                    sendingLength = 0;

                    while (!Thread.currentThread().isInterrupted()) {
                        if (((fileReader.available() >= 20000) && !hackActive) || sendingChunkHeader) {
                            log("Available count=" + fileReader.available());
                            byte[] dataToSend = new byte[fileReader.available()];
                            int readFromFile = fileReader.read(dataToSend);
                            sendingLength += readFromFile;

                            if (readFromFile != -1) {
                                // A client whose write fails is dropped from this sender's list,
                                // while the others keep receiving data.
                                for (Iterator<OutputStream> it = outputs.iterator(); it.hasNext(); ) {
                                    OutputStream os = it.next();
                                    log("Sending video: " + readFromFile);
                                    try {
                                        os.write(dataToSend, 0, readFromFile);
                                        os.flush();
                                    } catch (Exception ex) {
                                        log("Stream threw exception, probably someone left vol 1.");
                                        it.remove();
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            // Counts bodies sent and indexes the next entry in hackFiles; it is
                            // reset to 0 when rotation starts, because that first body is
                            // hackFiles entry 0.
                            chunksCount++;
                            sleep(1000);
                            sendingChunkHeader = false;
                        } else {
                            // Rotation starts if, five seconds after this sender was created,
                            // fewer than 20000 bytes have been sent. A header with the
                            // now-finished first file's size goes out, and because skipping is
                            // disabled under rotation, that whole file is sent next as the body.
                            if (((System.currentTimeMillis() - lastHackTime) > 5000) && (sendingLength < 20000) && !hackActive && hackEnabled) {
                                log("Starting hack solution");
                                hackActive = true;
                                hackFiles = new ArrayList<String>();
                                startNewRecorder();
                                lastHackTime = System.currentTimeMillis();
                                chunksCount = 0;
                                for (Iterator<OutputStream> it = outputs.iterator(); it.hasNext(); ) {
                                    OutputStream os = it.next();
                                    try {
                                        os.write(buildChunkHeader(5000, (int) file.length(), false), 0, 1000);
                                        os.flush();

                                    } catch (Exception ex) {
                                        log("Stream threw exception, probably someone left vol 1.");
                                        it.remove();
                                        ex.printStackTrace();
                                    }
                                    sleep(100);
                                }

                                sendingChunkHeader = true;
                            }
                            // Each further five seconds the recorder is rotated again, producing
                            // the next finished file.
                            if (hackActive && ((System.currentTimeMillis() - lastHackTime) > 5000) && hackEnabled) {
                                startNewRecorder();
                                lastHackTime = System.currentTimeMillis();
                            }
                            sleep(1000);
                            // When a finished file not yet sent exists, its header is sent and the
                            // file becomes the reader's target for the next pass.
                            if ((hackActive && (hackFiles.size() > chunksCount)) && !sendingChunkHeader) {
                                file = ScreenShareHelper.getVideoFile(hackFiles.get(chunksCount), true);
                                for (Iterator<OutputStream> it = outputs.iterator(); it.hasNext(); ) {
                                    OutputStream os = it.next();
                                    try {
                                        os.write(buildChunkHeader(5000, (int) file.length(), false), 0, 1000);
                                        os.flush();

                                    } catch (Exception ex) {
                                        log("Stream threw exception, probably someone left vol 1.");
                                        it.remove();
                                        ex.printStackTrace();
                                    }
                                }
                                sleep(100);
                                sendingChunkHeader = true;
                            }


                            // The reopened stream has a fresh position; only streaming mode skips
                            // the bytes already sent.
                            FileInputStream bis = new FileInputStream(file.getPath());
                            bis.getFD().sync();
                            fileReader.close();
                            fileReader = bis;
                            log("Reader available, possible file size: " + fileReader.available() + " vs counter:" + sendingLength);
                            if (!hackActive) {
                                fileReader.skip(sendingLength);
                            }
                            log("Skipping");
                        }
                    }

                    log("Sending end !");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    log("FileNotFoundException: " + e.getMessage());
                } catch (InterruptedException e) {
                    log("FileCreator InterruptedException: " + e.getMessage());
                }

                // After interruption, the next pending finished file is sent, then the file still
                // being written, flagged as the last file, so receivers get the end of the
                // session.
                if (hackActive) {
                    if (hackFiles.size() > chunksCount) {
                        file = ScreenShareHelper.getVideoFile(hackFiles.get(chunksCount), true);
                        sendExtra(file, outputs, 5000, false);
                    }
                }
                if (hackActive) {
                    File currentFile = ScreenShareHelper.getVideoFile(fileBase, true);
                    if (!file.getPath().equals(currentFile.getPath())) {
                        sendExtra(currentFile, outputs, 5000, true);
                    }
                }

                for (OutputStream os : outputs) {
                    os.close();
                }

                log("Expected video sending finish !");
            } catch (Exception e) {
                log("Exception in FileCreator: " + e.getMessage());
                e.printStackTrace();
            }
        }

        /**
         * Reads the whole file, sends a header with the exact byte count read, pauses 100 ms, then
         * sends the body to every remaining output, dropping any that fail.
         */
        private void sendExtra(File extraFile, List<OutputStream> outs, int msLength, boolean isLastFile) throws Exception {
            FileInputStream freader = new FileInputStream(extraFile.getPath());
            if (freader.available() >= 0) {
                log("Extra Available count=" + freader.available());
                byte[] data = new byte[freader.available()];
                int lengthToExpect = freader.read(data);
                freader.close();
                log("Extra Sending video: " + lengthToExpect);

                if (lengthToExpect != -1) {
                    for (Iterator<OutputStream> it = outs.iterator(); it.hasNext(); ) {
                        OutputStream os = it.next();
                        try {
                            os.write(buildChunkHeader(msLength, lengthToExpect, isLastFile), 0, 1000);
                            os.flush();

                        } catch (Exception ex) {
                            log("Stream threw exception, probably someone left vol 1.");
                            it.remove();
                            ex.printStackTrace();
                        }
                    }
                    sleep(100);

                    for (Iterator<OutputStream> it = outs.iterator(); it.hasNext(); ) {
                        OutputStream os = it.next();
                        try {
                            os.write(data, 0, lengthToExpect);
                            os.flush();

                        } catch (Exception ex) {
                            log("Stream threw exception, probably someone left vol 1.");
                            it.remove();
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Waits one minute, then asks the helper to delete recordings for the given base; an interrupt
     * during the wait skips the deletion.
     */
    private class FileDeleter extends Thread {
        String path;

        public FileDeleter(String path) {
            this.path = path;
        }

        @Override
        public void run() {

            try {
                Thread.sleep(60 * 1000);
                ScreenShareHelper.deleteOldRecordings(path);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds a Dropbox client built at construction; ten minutes after teardown it deletes the
     * session's remote files.
     */
    private class SessionRefresher extends Thread {
        DropboxAPI<AndroidAuthSession> session
                = new DropboxAPI<>(DropboxHelper.createClient(
                getApplication().getApplicationContext()));

        public SessionRefresher() {
        }

        @Override
        public void run() {
            try {
                Thread.sleep(10 * 60 * 1000);
                DropboxHelper.deleteRemoteFiles(getApplication().getApplicationContext(), session);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Synchronized because the main thread and several worker threads log at once. The first 499
     * messages are kept under keys such as "007)", each followed by an unpadded time, so
     * 9:05:03.007 appears as "9:5:3.7".
     */
    private synchronized void log(String message) {
        if (logCounter < 500) {
            String counterName = String.format("%03d", logCounter) + ")";
            Calendar now = Calendar.getInstance();
            int hour = now.get(Calendar.HOUR_OF_DAY); // Note: zero based!
            int minute = now.get(Calendar.MINUTE);
            int second = now.get(Calendar.SECOND);
            int millis = now.get(Calendar.MILLISECOND);

            logEntries.put(counterName, "SharingS: " + message + "(" + hour + ":" + minute + ":" + second + "." + millis + ")");
            logCounter++;
        }
        Log.d(ScreenShareHelper.statusTesting, message);
    }
}
