/*
 * Plays a screen stream shared by a host on this device, getting it either straight from the host
 * over a socket or by downloading chunk URLs listed under a session in Firebase Realtime Database.
 * FileCreatorThread (socket) or DownloadThread (database) writes the received bytes into temp
 * files and adds each finished file's path to a shared list. PlayerThread waits for enough data,
 * starts the first MediaPlayer and then starts PauseThread. Once a second, PauseThread loads the
 * next finished file into the idle MediaPlayer and chains it, and it pauses or resumes playback
 * from a buffer estimate. The threads, the database listeners and the player callbacks share plain
 * fields such as lastFileReceived, videoFinished, currentFileIndex, useFirstPlayer and
 * secondPlayerInUse. The instance is retained, so startSession runs only once, and onDestroy tears
 * everything down only when the activity is not just changing configuration.
 */
package ee.caltarel.screenshare.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import ee.caltarel.screenshare.R;
import ee.caltarel.screenshare.Framework.ScreenShareHelper;
import ee.caltarel.screenshare.Framework.SubscriptionPrefs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinSessionFragment extends Fragment {
    /**
     * Number of files already handed to a player, counted in the shared file list; PauseThread
     * sets it to 1 because the first file is already in the first player. When it equals the list
     * size after lastFileReceived, playback is complete.
     */
    int currentFileIndex;
    /**
     * True while the first player holds the most recently loaded file. PauseThread flips it each
     * time it loads a file into the other player, and the completion listeners use it to tell
     * which player held the final file.
     */
    boolean useFirstPlayer;
    /**
     * Capped at 499 entries by log(); pushed to the database in onDestroy when
     * ScreenShareHelper.isTrialActive() is true.
     */
    HashMap<String, String> debugLog;

    /**
     * Set when a video stream ends as a single file (socket mode with no info blocks, or a
     * "finish" chunk before any "hack" chunk). PauseThread and the completion listeners then treat
     * playback as done.
     */
    boolean videoFinished;
    /**
     * Set by the audio DownloadThread on "finish"; after that the audio database listener ignores
     * further changes.
     */
    boolean audioFinished;

    /**
     * Set when the final file of a multi-file stream is known; read from the player callbacks and
     * PauseThread, hence volatile.
     */
    public volatile boolean lastFileReceived;
    private SurfaceHolder surfaceHolder;
    MediaPlayer player;
    MediaPlayer secondPlayer;
    SurfaceView videoView;
    TextView statusText;

    /**
     * Port for the separate audio socket, taken from the host's settings header in socket mode.
     */
    int soundPort;
    boolean wifiShare;
    /**
     * In database mode this comes from the fragment arguments; in socket mode parseSettings can
     * switch it on from the host header. It is never switched back off.
     */
    boolean soundOn = false;
    /**
     * Makes sure only the first created surface is handed to the first player; later the display
     * moves between players in the completion listeners.
     */
    boolean surfaceReady;
    boolean initialized = false;
    /**
     * Which of the two players currently drives the surface. The completion listeners and onPause
     * change it, and resume paths and updateVideoLayout read it to pick the right player.
     */
    boolean secondPlayerInUse;
    boolean hasSubscription;

    String currentFileName;
    /**
     * Map from "ID_n" keys to encoded chunk values. The same instance is passed to DownloadThread,
     * so entries added by the listener are seen by the running download loop.
     */
    Map<String, String> videoChunks;
    Map<String, String> audioChunks;
    String sessionKey;
    String joinerName;
    String sessionId;

    /**
     * Thread references are kept so onDestroy can interrupt them; only the ones for the active
     * mode are ever created.
     */
    FileCreatorThread fileCreator;
    AudioFileCreatorThread audioCreator;
    PlayerThread playerThread;
    PauseThread pauseThread;
    DownloadThread videoDownloader;
    DownloadThread audioDownloader;
    private ConnectionReceiver connectionReceiver;

    DatabaseReference database;
    DatabaseReference videoChunksRef;
    DatabaseReference audioChunksRef;

    private FirebaseAnalytics analytics;

    /**
     * Starts at 1; log() stops recording into debugLog once it reaches 500 but still writes to the
     * Android log.
     */
    int logCounter = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_join_session, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps players, threads and flags across configuration changes. This is why
        // onActivityCreated checks for null players and initialized, and why onDestroy checks
        // isChangingConfigurations.
        setRetainInstance(true);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.setCurrentScreen(getActivity(), "JoinSessionFragment", null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        log("Setting surface size");
        updateVideoLayout();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up again on every call because after a rotation the activity has a new view
        // hierarchy while the fields survive.
        videoView = (SurfaceView) getActivity().findViewById(R.id.surfaceVideo);

        // Players are created once and reused after recreation, so playback state survives
        // rotation.
        if (player == null) {
            player = new MediaPlayer();
            secondPlayer = new MediaPlayer();
        }

        surfaceHolder = videoView.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Only the first surfaceCreated call attaches the first player; after a rotation
                // the new holder is not attached here.
                if (!surfaceReady) {
                    player.setDisplay(holder);
                    surfaceReady = true;
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });

        statusText = (TextView) getActivity().findViewById(R.id.statusInfo);
        // Guards against starting a second session when the retained fragment is re-attached to a
        // new activity.
        if (!initialized) {
            statusText.setText(R.string.status_waiting_host);
            debugLog = new HashMap<>();
            startSession();
        }
    }

    /**
     * Reads the fragment arguments and starts either the socket pipeline (FileCreatorThread plus
     * PlayerThread) or the database pipeline, in which DownloadThread and PlayerThread start on
     * the first chunk list. It must run once per fragment instance.
     */
    private void startSession() {
        initialized = true;
        connectionReceiver = new ConnectionReceiver();
        // Registered before any worker starts because FileCreatorThread reports wrong credentials
        // or connection failures through this broadcast; onDestroy unregisters it.
        getActivity().registerReceiver(connectionReceiver, new IntentFilter("connection"));

        // Base name shared by the first video file and the audio file; onDestroy also passes it to
        // deleteOldRecordings.
        currentFileName = ScreenShareHelper.buildTimestampedName("temp");
        log("File name: " + currentFileName);

        Bundle args = getArguments();
        // A missing argument defaults to socket mode.
        wifiShare = args.getBoolean("isWifiShare", true);
        hasSubscription = args.getBoolean("hasSubscription", false);

        if (wifiShare) {
            String sessionName = args.getString("sessionName");
            String sessionHost = args.getString("sessionHost");
            String sessionPort = args.getString("sessionPort");
            String name = args.getString("joinerName");
            String pass = args.getString("joinerPass");
            log("Joining session: " + sessionName);
            // A null or non-numeric port makes Integer.parseInt throw here, before any thread
            // starts.
            fileCreator = new FileCreatorThread(getActivity(), currentFileName, sessionHost, Integer.parseInt(sessionPort), name, pass);
            fileCreator.start();

            // videoDownloader is still null in socket mode; PlayerThread uses the fileCreator
            // branch whenever fileCreator is non-null.
            playerThread = new PlayerThread(fileCreator, videoDownloader, currentFileName);
            playerThread.start();
        } else {
            joinerName = args.getString("joinerName");
            sessionKey = args.getString("sessionKey");
            soundOn = args.getBoolean("soundOn", false);

            database = FirebaseDatabase.getInstance().getReference();
            // The returned id is kept so onDestroy can remove this user from the session again.
            sessionId = ScreenShareHelper.addUser(database, sessionKey, joinerName);

            // the first chunk list starts the download and player threads, later lists only add new chunks
            videoChunksRef = database.child("sessions").child(sessionKey).child("sessionChunks");
            ValueEventListener listener = new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    log("Video onDataChange");
                    if (!videoFinished) {
                        // The first non-null snapshot becomes the shared map and starts the
                        // threads. A null snapshot leaves videoChunks null so the next change
                        // tries again.
                        if (videoChunks == null) {
                            videoChunks = (HashMap<String, String>) dataSnapshot.getValue();
                            if (videoChunks != null) {
                                videoDownloader = new DownloadThread((HashMap<String, String>) videoChunks, currentFileName, true);
                                videoDownloader.start();
                                playerThread = new PlayerThread(fileCreator, videoDownloader, currentFileName);
                                playerThread.start();
                            }
                        } else {
                            // Later snapshots only add keys not already present; values for
                            // existing keys are never overwritten, and removed keys stay in the
                            // map.
                            if (videoChunks.size() > 0) {
                                HashMap<String, String> data = (HashMap<String, String>) dataSnapshot.getValue();
                                if (data != null) {
                                    for (Map.Entry<String, String> entry : data.entrySet()) {
                                        String id = entry.getKey();
                                        String value = entry.getValue();
                                        if (!videoChunks.containsKey(id)) {
                                            videoChunks.put(id, value);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    log("Database error: " + databaseError.getMessage());
                }
            };
            // Firebase calls a value listener once with the current data and again on every
            // change, so chunks already listed when joining are picked up at once.
            videoChunksRef.addValueEventListener(listener);

            // Audio has no player thread of its own here; PlayerThread later opens the audio file
            // by the same base name.
            if (soundOn) {
                audioChunksRef = database.child("sessions").child(sessionKey).child("sessionChunksAudio");
                ValueEventListener audioListener = new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        log("Audio onDataChange");
                        if (!audioFinished) {
                            if (audioChunks == null) {
                                audioChunks = (HashMap<String, String>) dataSnapshot.getValue();
                                if (audioChunks != null) {
                                    // Passing false makes DownloadThread write into the audio path
                                    // of the same base name and skip the runtime and
                                    // file-splitting logic.
                                    audioDownloader = new DownloadThread((HashMap<String, String>) audioChunks, currentFileName, false);
                                    audioDownloader.start();
                                }
                            } else {
                                if (audioChunks.size() > 0) {
                                    HashMap<String, String> data = (HashMap<String, String>) dataSnapshot.getValue();
                                    if (data != null) {
                                        for (Map.Entry<String, String> entry : data.entrySet()) {
                                            String id = entry.getKey();
                                            String value = entry.getValue();
                                            if (!audioChunks.containsKey(id)) {
                                                audioChunks.put(id, value);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        log("Audio Database error: " + databaseError.getMessage());
                    }
                };
                audioChunksRef.addValueEventListener(audioListener);
            }
        }
    }

    /**
     * Synchronized because the worker threads, database callbacks and UI callbacks all log. The
     * key is the zero-padded counter, e.g. counter 7 gives "007)". The time fields are not padded,
     * so 9:05:03.042 appears as 9:5:3.42.
     */
    private synchronized void log(String value) {
        if (logCounter < 500) {
            String prefix = "JoinSF: ";
            String niceLogCounter = String.format("%03d", logCounter);
            Calendar now = Calendar.getInstance();
            int hours = now.get(Calendar.HOUR_OF_DAY);
            int minutes = now.get(Calendar.MINUTE);
            int seconds = now.get(Calendar.SECOND);
            int millis = now.get(Calendar.MILLISECOND);

            debugLog.put(niceLogCounter + ")", prefix + value + "(" + hours + ":" + minutes + ":" + seconds + "." + millis + ")");
            logCounter++;
        }
        Log.d(ScreenShareHelper.statusTesting, value);
    }

    /**
     * Posts to the UI thread because it is called from MediaPlayer completion callbacks and worker
     * threads.
     */
    private void showFinished() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(R.string.status_success_finish);
            }
        });
    }

    /**
     * Fits the current player's video into the screen area below the action bar and status bar
     * while keeping the aspect ratio, and scales by whichever dimension is the tighter fit. It
     * needs a prepared player for the video size, and it applies the new size on the UI thread
     * because PlayerThread calls it from a worker thread.
     */
    private void updateVideoLayout() {
        int videoWidth;
        if (!secondPlayerInUse) {
            videoWidth = player.getVideoWidth();
        } else {
            videoWidth = secondPlayer.getVideoWidth();
        }

        int videoHeight;
        if (!secondPlayerInUse) {
            videoHeight = player.getVideoHeight();
        } else {
            videoHeight = secondPlayer.getVideoHeight();
        }

        int actionBarHeight = getActionBarHeight();
        int statusBarHeight = getStatusBarHeight();

        // Uses the full display metrics from the system resources, minus both bars, as the
        // available height.
        int height = Resources.getSystem().getDisplayMetrics().heightPixels - actionBarHeight - statusBarHeight;
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;

        int widthWithCorrectAspectRatio;
        int heightWithCorrectAspectRatio;

        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();

        log("videoWidth=" + videoWidth + ", videoHeight=" + videoHeight + ", width=" + width + ", height=" + height);
        // Example: video 1280x720 in a 1080x1689 area gives 1.185 against 0.426, so the width is
        // the limit. The height becomes 720/1.185 ≈ 607 and the width comes out at about 1080,
        // since the cast truncates.
        if (((double) videoWidth) / width > ((double) videoHeight) / height) {
            heightWithCorrectAspectRatio = (int) (videoHeight / (((double) videoWidth) / width));
            log("1");
            widthWithCorrectAspectRatio = (int) (videoWidth / (((double) videoWidth) / width));
        } else {
            // Height-bound case: the height becomes the available height and the width scales by
            // the same factor, e.g. 720x1280 in 1080x1689 gives about 950x1689.
            heightWithCorrectAspectRatio = (int) (videoHeight / (((double) videoHeight) / height));
            log("2");
            widthWithCorrectAspectRatio = (int) (videoWidth / (((double) videoHeight) / height));
        }
        log("widthWithCorrectAspectRatio=" + widthWithCorrectAspectRatio);
        log("heightWithCorrectAspectRatio=" + heightWithCorrectAspectRatio);
        layoutParams.width = widthWithCorrectAspectRatio;
        layoutParams.height = heightWithCorrectAspectRatio;

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                videoView.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Returns 0 when the theme does not resolve actionBarSize.
     */
    private int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Uses the top of the window's visible frame as the status bar height.
     */
    private int getStatusBarHeight() {
        Rect rectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        return statusBarHeight;
    }

    /**
     * Like the other status helpers, posts to the UI thread because PlayerThread and PauseThread
     * call it.
     */
    private void showBuffering() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(R.string.status_buffering);
            }
        });
    }

    private void showError() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(R.string.status_error);
            }
        });
    }

    private void clearStatus() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText("");
            }
        });
    }

    /**
     * Receives the socket stream. It sends a 1000-byte credentials block and reads a 1000-byte
     * settings header. Then it either writes one continuous stream into a single file or, after
     * 1000-byte info blocks, writes a sequence of exactly sized files. Each finished file path
     * goes into completedFiles for PauseThread, and the flags below tell PlayerThread when to
     * start.
     */
    private class FileCreatorThread extends Thread {

        InputStream socketInput = null;
        String fileName;
        String host;
        Integer port;
        /**
         * Set after the first payload bytes are written; PlayerThread waits on it before starting.
         */
        public volatile boolean dataReceived;
        public volatile boolean headerReceived;
        /**
         * Becomes true at the first info block and switches the thread, PlayerThread and the
         * completion listeners into multi-file mode.
         */
        public volatile boolean hasChunkInfo;
        public volatile boolean credentialsOk;
        /**
         * Synchronized list of finished file paths. PlayerThread passes this same list to
         * PauseThread, which reads entries as they are appended.
         */
        public volatile List<String> completedFiles;
        /**
         * Defaults to 4800 until the first info block replaces it.
         */
        public volatile int chunkLengthMs;
        /**
         * Stays -1 until an info block gives the byte size of the file that follows.
         */
        public volatile int nextFileSize;
        public HashMap<String, Integer> chunkInfo;
        /**
         * Set once at least 35000 bytes have been written in total; PlayerThread waits for it
         * before preparing the video.
         */
        public volatile boolean bufferReady;
        String username;
        String password;
        Context context;
        /**
         * Created in the constructor, so it posts to the looper of the thread that builds this
         * object, the UI thread from startSession.
         */
        private Handler handler;

        public FileCreatorThread(Context context, String fileName, String host, Integer port, String username, String password) {
            this.fileName = fileName;
            this.host = host;
            this.port = port;
            this.username = username;
            this.password = password;
            this.context = context;
            handler = new Handler();
            hasChunkInfo = false;
            completedFiles = Collections.synchronizedList(new ArrayList<String>());
            chunkLengthMs = 4800;
            nextFileSize = -1;
        }

        @Override
        public void run() {
            try {
                // "rws" makes each write reach the device synchronously. If a size fails, the next
                // smaller one is tried; if all three fail, the thread still continues with
                // whatever length the file has.
                RandomAccessFile dst = new RandomAccessFile(ScreenShareHelper.getVideoFile(fileName, true), "rws");
                try {
                    dst.setLength(getMaxFileLength()); //3 GB
                } catch (Exception e) {
                    log("Error during dst.setLength: " + e.getMessage());
                    log("Setting lower (2 GB) file size...");
                    try {
                        dst.setLength(getLowerFileLength()); //2GB
                    } catch (Exception e2) {
                        log("New file length settings also failed: " + e2.getMessage());

                        try {
                            dst.setLength(getMinimalFileLength()); //100 M
                        }
                        catch (Exception e3) {
                            log("Drop.New file length settings also vol 2 failed: " + e3.getMessage());
                        }
                    }

                }
                // Writing always starts at offset 0; the preallocated tail is cut later by
                // setLength.
                dst.seek(0);

                try {
                    Socket s = new Socket(host, port);

                    // Always exactly 1000 bytes, the fixed block size this exchange uses in both
                    // directions.
                    byte[] bytes = encodeCredentials(username, password);
                    OutputStream os = s.getOutputStream();
                    os.write(bytes, 0, 1000);

                    socketInput = s.getInputStream();
                    long totalLength = 0L;
                    int totalReceivedBytes = 0;
                    int bytesReceived = 0;
                    boolean lastFile = false;
                    // 1,638,400 bytes; reads are never larger, and later buffers are shrunk to fit
                    // the current file.
                    final int maxBufferSize = 1024 * 1600;
                    byte[] buffer = new byte[maxBufferSize]; //1600 KiB
                    // The interrupt flag is checked only after a read returns, so a blocked read
                    // is not ended by interrupt() alone; Thread.interrupted() also clears the
                    // flag.
                    while ((bytesReceived = socketInput.read(buffer)) != -1 && !Thread.interrupted()) {
                        log("Reading bytes; " + bytesReceived);
                        if (bytesReceived == 0) {
                            Thread.sleep(100);
                            continue;
                        }

                        // the first block carries the host's settings or an error
                        if (!headerReceived) {
                            // The header is taken from the first 1000 bytes of the first non-empty
                            // read.
                            byte[] header = Arrays.copyOfRange(buffer, 0, 1000);
                            credentialsOk = parseSettings(header);
                            // On an Error key, the broadcast and interrupt() are posted to the UI
                            // thread. interrupt() here is this thread's own method, so the loop
                            // stops after its next read.
                            if (!credentialsOk) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent("connection");
                                        intent.putExtra("message", "wrong credentials");
                                        context.sendBroadcast(intent);
                                        interrupt();
                                    }
                                });
                                continue;
                            }

                            // Depends on parseSettings having just set soundOn and soundPort from
                            // the header, so the audio socket is opened only after a good header.
                            if (soundOn) {
                                audioCreator = new AudioFileCreatorThread(fileName, host, soundPort);
                                audioCreator.start();
                            }

                            headerReceived = true;
                            continue;
                        }

                        // a 1000-byte block at the start of a file describes the next file
                        if (bytesReceived == 1000 && totalReceivedBytes == 0) {
                            byte[] infoBlock = Arrays.copyOfRange(buffer, 0, 1000);
                            chunkInfo = parseChunkInfo(infoBlock);
                            // If the block lacks ChunkLengthInMs or NextFileSize, unboxing the
                            // missing value throws; the catch below then broadcasts "connect
                            // failed".
                            chunkLengthMs = chunkInfo.get("ChunkLengthInMs");
                            nextFileSize = chunkInfo.get("NextFileSize");
                            if (nextFileSize < 0) {
                                throw new IOException("Invalid next file size: " + nextFileSize);
                            }
                            if (chunkInfo.containsKey("IsLastFile")) {
                                // parseChunkInfo stores IsLastFile as 1 or 0, so equals(1)
                                // compares boxed Integers.
                                if (chunkInfo.get("IsLastFile").equals(1)) {
                                    lastFileReceived = true;
                                    lastFile = true;
                                }
                            }

                            // Caps the next read at the file's size so one read never spans two
                            // files, e.g. NextFileSize 500000 gives a 500000-byte buffer.
                            buffer = new byte[Math.min(nextFileSize, maxBufferSize)];
                            hasChunkInfo = true;
                            continue;
                        }

                        // totalReceivedBytes counts only the current file; totalLength counts the
                        // whole session and drives bufferReady and the final trim in single-file
                        // mode.
                        totalReceivedBytes += bytesReceived;
                        totalLength += bytesReceived;
                        dst.write(buffer, 0, bytesReceived);
                        // PauseThread reads this timestamp to measure how long the stream has been
                        // silent.
                        ScreenShareHelper.setLastDataArrival(getActivity(), System.currentTimeMillis());

                        dataReceived = true;
                        if (totalLength >= 35000) {
                            bufferReady = true;
                        }
                        // With the buffer sized to the remaining bytes, a file can end only
                        // exactly at NextFileSize, never past it.
                        if (hasChunkInfo && totalReceivedBytes == nextFileSize) {
                            if (completedFiles.size() == 0) {
                                // Only the first file was preallocated, so only it needs trimming;
                                // at this point totalLength equals its size. Later files are
                                // opened without setLength and hold only what was written.
                                dst.setLength(totalLength);
                            }

                            // The path is built before fileName is replaced below, so the finished
                            // file is recorded and not the new one.
                            completedFiles.add(ScreenShareHelper.getVideoFile(fileName, true).getPath());
                            if (lastFile) {
                                lastFileReceived = true;
                            }

                            // After the last file no new file is opened, and the loop keeps
                            // reading until the host closes the stream.
                            if (!lastFileReceived) {
                                log("Creating new file, last file bytes count=" + totalReceivedBytes);
                                fileName = ScreenShareHelper.buildTimestampedName("temp");
                                dst.close();
                                dst = new RandomAccessFile(ScreenShareHelper.getVideoFile(fileName, true), "rws");
                                totalReceivedBytes = 0;

                                buffer = new byte[1000];
                            }
                        } else if (hasChunkInfo) {
                            // Example: NextFileSize 500000 with 300000 received gives a
                            // 200000-byte buffer, so the file's last read stops exactly at its
                            // end.
                            buffer = new byte[Math.min(nextFileSize - totalReceivedBytes, maxBufferSize)];
                        }
                    }

                    // With no info block, the whole stream went into one preallocated file; it is
                    // trimmed to the bytes written and marked finished for PauseThread.
                    if (!hasChunkInfo) {
                        dst.setLength(totalLength);
                        videoFinished = true;
                    }
                    log("Total length: " + totalLength + ", vs file length: " + dst.length());

                    log("Socket close");
                    s.close();
                    dst.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    log("FileCreatorThread Exception:" + e.getMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent("connection");
                            intent.putExtra("message", "connect failed");
                            context.sendBroadcast(intent);
                            interrupt();
                        }
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
                log("IOException Exception:" + e.getMessage());
            }
        }
    }

    /**
     * Decimal sizes: 3,000,000,000 bytes here, 2,000,000,000 and 100,000,000 in the two helpers
     * below.
     */
    private long getMaxFileLength() {
        return 3000L * 1000000L;
    }

    private long getLowerFileLength() {
        return 2000L * 1000000L;
    }

    private long getMinimalFileLength() {
        return 100L * 1000000L;
    }

    /**
     * Copies a raw audio stream from the host's sound port into the audio file of the same base
     * name. It sends no credentials and reads no headers. It is started only by FileCreatorThread
     * after a header that turned sound on.
     */
    private class AudioFileCreatorThread extends Thread {

        InputStream socketInput = null;
        String fileName;
        String host;
        Integer port;
        BufferedInputStream bufferedInput;

        public AudioFileCreatorThread(String fileName, String host, Integer port) {
            this.fileName = fileName;
            this.host = host;
            this.port = port;
        }

        @Override
        public void run() {
            try {
                RandomAccessFile dst = new RandomAccessFile(ScreenShareHelper.getVideoFile(fileName, false), "rw");
                // The audio file is preallocated to 100 MB and not trimmed afterwards.
                dst.setLength(getMinimalFileLength());
                dst.seek(0);

                try {
                    Socket s = new Socket(host, port);

                    socketInput = s.getInputStream();
                    bufferedInput = new BufferedInputStream(socketInput, 2048);

                    int bytesReceived = 0;
                    byte[] buffer = new byte[1024 * 16];
                    // As in the video thread, an interrupt is seen only after a read returns.
                    while ((bytesReceived = bufferedInput.read(buffer)) != -1 && !Thread.interrupted()) {
                        log("Reading audio bytes; " + bytesReceived);
                        if (bytesReceived == 0) {
                            Thread.sleep(100);
                            continue;
                        }

                        dst.write(buffer, 0, bytesReceived);
                    }
                    log("Audio Socket close");
                    s.close();
                    dst.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    log("AudioFileCreatorThread Exception: " + e.getMessage());
                }
            } catch (IOException e) {
                e.printStackTrace();
                log("AudioFileCreatorThread IOException: " + e.getMessage());
            }
        }
    }

    /**
     * Builds "Username=...;Password=...;" in UTF-32, four bytes per character, and zero-pads it to
     * exactly 1000 bytes. Example: user "a" and password "b" give 22 characters, so 88 bytes
     * followed by 912 zeros. Text longer than 250 characters is cut at byte 1000, and the result
     * is null if the charset is missing.
     */
    private byte[] encodeCredentials(String username, String password) {
        byte[] result = null;
        String s = "Username=" + username + ";";
        s += "Password=" + password + ";";
        try {
            byte[] bytes = s.getBytes("UTF-32");

            result = new byte[1000];
            for (int i = 0; i < result.length; i++) {
                byte b;
                if (i < bytes.length) {
                    b = bytes[i];
                } else {
                    b = 0;
                }
                result[i] = b;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Decodes the 1000-byte header as UTF-32 and cuts it at the last ';', which drops the zero
     * padding. It then splits the text into key=value pairs. Example: "Sound=on;SoundPort=5001;"
     * sets soundOn and soundPort=5001 and returns true; any Error key returns false at once.
     */
    private boolean parseSettings(byte[] header) {
        boolean result = true;
        String s = new String(header, Charset.forName("UTF-32"));
        log("Read settings from another side: " + s);

        int semicolonAtTheEnd = s.lastIndexOf(";");
        // With no ';' in the text, lastIndexOf gives -1 and substring throws, which the caller's
        // catch turns into "connect failed".
        s = s.substring(0, semicolonAtTheEnd);

        String[] keysWithValues = s.split(";");
        for (String keyWithValue : keysWithValues) {
            // Splits at the last '=', so a value cannot contain '='. A pair with no '=' throws the
            // same way as a missing ';'.
            String key = keyWithValue.substring(0, keyWithValue.lastIndexOf("="));
            String value = keyWithValue.substring(keyWithValue.lastIndexOf("=") + 1, keyWithValue.length());

            log("Setting key=" + key + ", value=" + value);

            // A Sound value other than "on" leaves soundOn as it was.
            if (key.equals("Sound") && value.equals("on")) {
                soundOn = true;
            }

            if (key.equals("SoundPort")) {
                soundPort = Integer.parseInt(value);
            }

            if (key.equals("Error")) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Parses an info block in the same format as the settings header and keeps only three keys.
     * Example: "ChunkLengthInMs=4800;NextFileSize=512000;IsLastFile=false;" gives {4800, 512000,
     * 0}. Unknown keys are ignored, and a non-numeric number value throws from parseInt.
     */
    private HashMap<String, Integer> parseChunkInfo(byte[] infoBlock) {
        HashMap<String, Integer> result = new HashMap<>();
        String s = new String(infoBlock, Charset.forName("UTF-32"));
        log("Read settings from another side: " + s);

        int semicolonAtTheEnd = s.lastIndexOf(";");
        s = s.substring(0, semicolonAtTheEnd);

        String[] keysWithValues = s.split(";");
        for (String keyWithValue : keysWithValues) {
            String key = keyWithValue.substring(0, keyWithValue.lastIndexOf("="));
            String value = keyWithValue.substring(keyWithValue.lastIndexOf("=") + 1, keyWithValue.length());

            log("Setting key=" + key + ", value=" + value);

            if (key.equals("ChunkLengthInMs")) {
                int intValue = Integer.parseInt(value);
                result.put("ChunkLengthInMs", intValue);
            } else if (key.equals("NextFileSize")) {
                int intValue = Integer.parseInt(value);
                result.put("NextFileSize", intValue);
            } else if (key.equals("IsLastFile")) {
                // Only the exact text "true" gives 1; anything else gives 0.
                int enumValue = value.equals("true") ? 1 : 0;
                result.put("IsLastFile", enumValue);
            }
        }

        return result;
    }

    /**
     * Starts playback once. It waits for the first data, prepares audio within a 4-second budget
     * and, in socket mode, waits for 35000 bytes. It then prepares and starts the first player on
     * the session's first file and installs completion listeners that hand the surface to the
     * other player. PauseThread takes over from there.
     */
    private class PlayerThread extends Thread {

        FileCreatorThread fileCreator;
        DownloadThread downloader;
        MediaPlayer audioPlayer;
        String sessionFileName;

        public PlayerThread(FileCreatorThread fileCreator, DownloadThread downloader, String sessionFileName) {
            this.fileCreator = fileCreator;
            this.downloader = downloader;
            this.sessionFileName = sessionFileName;
        }

        @Override
        public void run() {
            try {
                // Budget in ms for audio preparation; it is later passed to PauseThread as its
                // initial buffer estimate.
                long audioPrepareTime = 4000L;
                // fileCreator is only set in socket mode, so null means database mode, which waits
                // for downloader.ready instead.
                if (fileCreator != null) {
                    while (!fileCreator.dataReceived) {
                        try {
                            log("Sleeping wifi..." + 1000 + " ms");
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                } else {
                    while (!downloader.ready) {
                        try {
                            log("Sleeping drop..." + 1000 + " ms");
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                log("Sleep over, starting to prepare audio.");
                boolean audioPrepared = false;

                showBuffering();
                if (!Thread.interrupted()) {
                    try {

                        File audioFile = ScreenShareHelper.getVideoFile(sessionFileName, false);
                        long audioStartTime = System.currentTimeMillis();
                        if (soundOn) {
                            audioPlayer = new MediaPlayer();
                            audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                    log("Audio MediaPlayer error, what=" + what + ", extra=" + extra);
                                    return false;
                                }
                            });

                            // The audio file is only prepared here if it already has more than
                            // 5000 bytes; otherwise it is prepared just before audio starts.
                            if (audioFile.length() > 5000) {
                                audioPlayer.setDataSource(audioFile.getPath());
                                audioPlayer.prepare();
                                audioPrepared = true;
                            } else {
                                log("Audio file has too few bytes, not preparing here: " + audioFile.length());
                            }
                        }

                        long audioEndTime = System.currentTimeMillis();
                        long diff = audioEndTime - audioStartTime;
                        log("Diff: " + diff);
                        // Example: preparing took 1500 ms, so the thread sleeps 2500 ms more. If
                        // it took 5000 ms there is no sleep and the budget becomes 5000, which
                        // PauseThread then counts as buffered time.
                        long audioSleepTime = audioPrepareTime - diff;
                        log("Audio over, additional sleep:" + audioSleepTime);

                        if (audioSleepTime > 0) {
                            Thread.sleep(audioSleepTime);
                        } else {
                            audioPrepareTime = diff;
                        }

                        File file = ScreenShareHelper.getVideoFile(sessionFileName, true);
                        if (fileCreator != null) {
                            // Only socket mode waits for bufferReady; database mode relies on
                            // downloader.ready from the wait above.
                            while (!fileCreator.bufferReady && !Thread.interrupted()) {
                                log("File length < 35000, having extra sleep");
                                Thread.sleep(1000);
                            }
                        }

                        log("Let's start playing");
                        clearStatus();
                        // The first player always gets the session's first video file, which is
                        // still being written; PauseThread begins at index 1 for that reason.
                        player.setDataSource(file.getPath());
                        player.prepare();
                        // Called after prepare so the player reports the real video size.
                        updateVideoLayout();
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                log("mp.setOnCompletionListener, isHackUsed=" + (fileCreator != null ? fileCreator.hasChunkInfo: downloader.hackReceived)
                                        + ",currentHackFilesInUse=" + currentFileIndex
                                        + ", hackFiles Size=" + (fileCreator != null ? fileCreator.completedFiles.size() : downloader.fileList.size()));

                                // The first player finished. If it held the final file (all files
                                // handed out and useFirstPlayer still true) or the single-file
                                // stream has ended, the finished status is shown. Otherwise, in
                                // multi-file mode, the surface moves to the second player, which
                                // setNextMediaPlayer has already chained to start.
                                if ((lastFileReceived && currentFileIndex == (fileCreator != null ? fileCreator.completedFiles.size() : downloader.fileList.size()) && useFirstPlayer) || videoFinished) {
                                    showFinished();
                                } else if (fileCreator != null ? fileCreator.hasChunkInfo: downloader.hackReceived) {
                                    log("secondVideoPlayerInUse = true;");
                                    secondPlayerInUse = true;
                                    player.setDisplay(null);
                                    secondPlayer.setDisplay(surfaceHolder);
                                }
                            }
                        });
                        secondPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                log("mp2.setOnCompletionListener, isHackUsed=" + (fileCreator != null ? fileCreator.hasChunkInfo: downloader.hackReceived)
                                        + ",currentHackFilesInUse=" + currentFileIndex
                                        + ", hackFiles Size=" + (fileCreator != null ? fileCreator.completedFiles.size() : downloader.fileList.size()));
                                // Mirror of the first listener: the final file counts as finished
                                // when the second player held it, meaning useFirstPlayer is false.
                                if ((lastFileReceived && currentFileIndex == (fileCreator != null ? fileCreator.completedFiles.size() : downloader.fileList.size()) && !useFirstPlayer) || videoFinished) {
                                    showFinished();
                                } else if (fileCreator != null ? fileCreator.hasChunkInfo: downloader.hackReceived) {
                                    log("secondVideoPlayerInUse = false;");
                                    secondPlayerInUse = false;
                                    secondPlayer.setDisplay(null);
                                    player.setDisplay(surfaceHolder);
                                }
                            }
                        });

                        // Gets the same list object the producer keeps appending to, so
                        // PauseThread sees new files without copying. audioPlayer is null when
                        // sound is off.
                        pauseThread = new PauseThread(audioPlayer, hasSubscription, audioPrepareTime, (fileCreator != null) ? fileCreator.completedFiles : downloader.fileList);
                        pauseThread.start();

                        player.start();
                        log("Let's start playing audio file");
                        if (soundOn) {
                            try {
                                // Late preparation covers the case where the audio file was too
                                // small earlier; any audio failure is only printed, and video
                                // keeps playing.
                                if (!audioPrepared) {
                                    audioPlayer.setDataSource(audioFile.getPath());
                                    audioPlayer.prepare();
                                }
                                audioPlayer.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (InterruptedException e) {
                        // Reached when a sleep in the preparation steps is interrupted; it stops
                        // audio that is already playing.
                        log("Player InterruptedException: " + e.getMessage());
                        if (audioPlayer != null && audioPlayer.isPlaying()) {
                            audioPlayer.stop();
                        }
                    }
                }
            } catch (Exception e) {
                // Catches setDataSource and prepare failures among others; no error status is
                // shown from here.
                log("Player Exception: " + e.getMessage());
                if (audioPlayer != null && audioPlayer.isPlaying()) {
                    audioPlayer.stop();
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs once a second after playback starts. It ends playback with an error status after too
     * many ticks with no player playing, and loads each newly finished file into the idle player.
     * It also uses up usage time for unsubscribed database viewers and pauses or resumes both
     * players and audio from a buffer estimate. It keeps running until the stream's end is
     * reached, it is interrupted, or an error status is shown.
     */
    private class PauseThread extends Thread {

        long startTime;
        long pausedTotal;
        /**
         * Minimum buffer in ms; it starts at ScreenShareHelper.checkIntervalMillis and may be
         * raised once by 3000 in socket mode.
         */
        long minBuffer;
        MediaPlayer audioPlayer;
        boolean subscribed;
        /**
         * Estimated buffered playback in ms. It starts at the audio preparation time and grows by
         * time spent paused.
         */
        long bufferedMs;
        long pauseStartTime;
        List<String> fileList;

        public PauseThread(MediaPlayer audioPlayer, boolean subscribed, long bufferedMs, List<String> fileList) {
            this.audioPlayer = audioPlayer;
            this.subscribed = subscribed;
            this.bufferedMs = bufferedMs;
            // startTime and pausedTotal are only used in database mode, where playing time is
            // measured against the downloaded runtime.
            if (!wifiShare) {
                startTime = System.currentTimeMillis();
                pausedTotal = 0;
            }
            minBuffer = ScreenShareHelper.checkIntervalMillis;

            this.fileList = fileList;
            // Index 1 because file 0 is already in the first player, which is why useFirstPlayer
            // starts true.
            currentFileIndex = 1;
            useFirstPlayer = true;
        }

        @Override
        public void run() {
            try {
                int notPlaying = 0;
                boolean wasPlaying = true;
                // Stops on interrupt, at the end of a single-file stream, or when the last file is
                // known and every listed file has been handed to a player.
                while (!Thread.interrupted() && !videoFinished && !(lastFileReceived && currentFileIndex == fileList.size())) {
                    log("Inside pause thread...");
                    if (player.isPlaying() || secondPlayer.isPlaying()) {
                        log("Inside pause thread, playing");
                        notPlaying = 0;
                    } else {
                        log("Inside pause thread, not playing");
                        notPlaying++;
                    }
                    // More than 15 idle ticks in a row in socket mode, or 30 in database mode,
                    // shows an error and ends the loop. Ticks spent paused for buffering also
                    // count, since no player is playing then.
                    if (wifiShare && notPlaying > 15) {
                        showError();
                        break;
                    } else if (!wifiShare && notPlaying > 30) {
                        showError();
                        break;
                    }

                    // the two players take turns: the idle one gets the next file and is chained after the playing one
                    if (currentFileIndex < fileList.size()) {
                        // The first player is playing and holds the latest file, so the next file
                        // is prepared on the second player and chained to start when the first
                        // completes.
                        if (player.isPlaying() && useFirstPlayer) {
                            secondPlayer.reset();
                            secondPlayer.setDataSource(fileList.get(currentFileIndex));
                            secondPlayer.prepare();
                            // setNextMediaPlayer needs the next player already prepared, hence
                            // reset, setDataSource and prepare first.
                            player.setNextMediaPlayer(secondPlayer);
                            currentFileIndex++;
                            log("1. Increasing currentHackFilesInUse: " + currentFileIndex);
                            useFirstPlayer = false;
                        } else if (!secondPlayer.isPlaying() && wasPlaying && secondPlayerInUse && useFirstPlayer) {
                            secondPlayer.reset();
                            secondPlayer.setDataSource(fileList.get(currentFileIndex));
                            secondPlayer.prepare();
                            secondPlayer.start();
                            currentFileIndex++;
                            log("2. Increasing currentHackFilesInUse second: " + currentFileIndex);
                            useFirstPlayer = false;
                        } else if (secondPlayer.isPlaying() && !useFirstPlayer) {
                            player.reset();
                            player.setDataSource(fileList.get(currentFileIndex));
                            player.prepare();
                            secondPlayer.setNextMediaPlayer(player);
                            currentFileIndex++;
                            log("3. Increasing currentHackFilesInUse: " + currentFileIndex);
                            useFirstPlayer = true;
                        } else if (!player.isPlaying() && wasPlaying && !secondPlayerInUse && !useFirstPlayer) {
                            player.reset();
                            player.setDataSource(fileList.get(currentFileIndex));
                            player.prepare();
                            player.start();
                            currentFileIndex++;
                            log("4. Increasing currentHackFilesInUse: " + currentFileIndex);
                            useFirstPlayer = true;
                        }
                    }

                    Thread.sleep(1000L);

                    // Unsubscribed viewers in database mode use up one unit of stored usage time
                    // per tick with playback active. When the count reaches exactly 0, the active
                    // player and audio pause and the out-of-time status is shown.
                    if (!subscribed && !wifiShare) {
                        if (player.isPlaying() || secondPlayer.isPlaying()) {
                            int timeLeft = SubscriptionPrefs.getUsageTimeLeft(getActivity());
                            timeLeft--;
                            SubscriptionPrefs.setUsageTimeLeft(getActivity(), timeLeft);

                            if (timeLeft == 0) {
                                if (player.isPlaying()) {
                                    player.pause();
                                } else if (secondPlayer.isPlaying()) {
                                    secondPlayer.pause();
                                }
                                if (audioPlayer != null) {
                                    audioPlayer.pause();
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        statusText.setText(R.string.status_out_of_time);
                                    }
                                });
                            }
                        }
                    }

                    if (wifiShare) {
                        long currentTime = System.currentTimeMillis();
                        long lastDataArrival = ScreenShareHelper.getLastDataArrival(getActivity());
                        log(currentTime + " vs " + lastDataArrival + " vs " + bufferedMs);
                        // If no data has arrived for more than 2.5 s while minBuffer is still at
                        // its base, minBuffer is raised by 3000 ms; this happens at most once.
                        if ((lastDataArrival - currentTime) < -2500L && minBuffer == ScreenShareHelper.checkIntervalMillis) {
                            minBuffer = ScreenShareHelper.checkIntervalMillis + 3000L;
                            log("Increasing video buffer");
                        }
                        // The estimate is the buffered time minus the age of the last data.
                        // Example: bufferedMs 4000 and last data 1500 ms ago gives 2500, which
                        // pauses playback if minBuffer is larger. No pause happens once the last
                        // file is known.
                        if (((lastDataArrival - currentTime) + bufferedMs < minBuffer) && !lastFileReceived) {
                            if (wasPlaying) {
                                log("Wifi: Buffer less than min, pausing...");
                                pauseStartTime = System.currentTimeMillis();
                                if (player.isPlaying()) {
                                    player.pause();
                                }
                                if (secondPlayer.isPlaying()) {
                                    secondPlayer.pause();
                                }
                                if (audioPlayer != null) {
                                    audioPlayer.pause();
                                }
                                showBuffering();
                                wasPlaying = false;
                            } else {
                                // While paused, each tick adds the elapsed pause to bufferedMs,
                                // but the data age grows by the same amount. So the estimate rises
                                // only when new data resets lastDataArrival.
                                bufferedMs += (currentTime - pauseStartTime);
                                pauseStartTime = System.currentTimeMillis();
                            }
                        } else if (!wasPlaying) {
                            log("Wifi: Buffer ok now, starting to play again...");
                            // The last pause interval is counted before resuming, and only the
                            // player that owns the surface is restarted.
                            bufferedMs += (currentTime - pauseStartTime);
                            if (player != null) {
                                if (!secondPlayerInUse) {
                                    player.start();
                                } else {
                                    secondPlayer.start();
                                }
                            }
                            if (audioPlayer != null) {
                                audioPlayer.start();
                            }

                            clearStatus();
                            wasPlaying = true;
                            continue;
                        }
                    } else {
                        // Database mode compares the runtime stored by the video DownloadThread
                        // with the time actually played. Example: runtime 20000, started 18000 ms
                        // ago with 2000 ms paused gives 16000 played and a difference of 4000.
                        // Playback pauses if that is below checkIntervalMillis.
                        long runtime = ScreenShareHelper.getVideoRuntime(getActivity());
                        long currentTime = System.currentTimeMillis();
                        long difference = runtime - ((currentTime - startTime) - pausedTotal);
                        if (difference < ScreenShareHelper.checkIntervalMillis) {
                            if (wasPlaying) {
                                log("Internet: Buffer less than min, pausing...");
                                pauseStartTime = System.currentTimeMillis();
                                if (player.isPlaying()) {
                                    player.pause();
                                }
                                if (secondPlayer.isPlaying()) {
                                    secondPlayer.pause();
                                }
                                if (audioPlayer != null) {
                                    audioPlayer.pause();
                                }
                                showBuffering();
                                wasPlaying = false;
                            }
                        } else if (!wasPlaying) {
                            // The pause is added to pausedTotal so the time played excludes time
                            // spent buffering.
                            pausedTotal += (currentTime - pauseStartTime);
                            log("Internet: Buffer ok now, starting to play again...");
                            if (player != null) {
                                if (!secondPlayerInUse) {
                                    player.start();
                                } else {
                                    secondPlayer.start();
                                }
                            }
                            if (audioPlayer != null) {
                                audioPlayer.start();
                            }

                            clearStatus();
                            wasPlaying = true;
                        }
                    }
                }
                log("Pause thread ending.");
                // When the loop ends because the stream is complete and playback was not paused,
                // the current player and audio are started again so the rest plays out.
                if (videoFinished || lastFileReceived) {
                    if (wasPlaying) {
                        if (player != null) {
                            log("Start finally");
                            if (!secondPlayerInUse) {
                                player.start();
                            } else {
                                secondPlayer.start();
                            }
                        }
                        if (audioPlayer != null) {
                            audioPlayer.start();
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                log("InterruptedException inside pause thread: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                log("Exception inside pause thread: " + e.getMessage());
            }
        }
    }

    /**
     * Works through the shared chunk map in key order ID_1, ID_2, …, and polls once a second for
     * keys not yet present. It downloads each chunk URL and appends the bytes to the current file.
     * "empty" values are skipped, a value starting with "hack" switches to one file per chunk, and
     * "finish" ends the thread. The same class handles video and audio, chosen by isVideo.
     */
    private class DownloadThread extends Thread {

        /**
         * Read by PlayerThread, which waits for it before starting playback in database mode.
         */
        public volatile boolean ready;
        /**
         * Finished file paths in one-file-per-chunk mode; PlayerThread passes this list to
         * PauseThread.
         */
        public volatile List<String> fileList;
        HashMap<String, String> chunks;
        String fileName;
        int chunkIndex;
        /**
         * Set by a chunk whose value starts with "hack". It makes each later video chunk its own
         * file and changes how "finish" and ready are handled.
         */
        boolean hackReceived = false;
        Boolean isVideo;

        public DownloadThread(HashMap<String, String> chunks, String fileName, Boolean isVideo) {
            this.chunks = chunks;
            this.fileName = fileName;
            chunkIndex = 1;
            ready = false;
            this.isVideo = isVideo;
            fileList = Collections.synchronizedList(new ArrayList<String>());
        }

        @Override
        public void run() {
            try {
                long runtime = 0L;
                RandomAccessFile dst = new RandomAccessFile(ScreenShareHelper.getVideoFile(fileName, isVideo), "rw");
                // Video preallocation tries the same three sizes as the socket thread; audio
                // always gets 100 MB.
                if (isVideo) {
                    try {
                        dst.setLength(getMaxFileLength());
                    } catch (Exception e) {
                        log("Drop.Error during dst.setLength: " + e.getMessage());
                        log("Drop.Setting lower (2 GB) file size...");
                        try {
                            dst.setLength(getLowerFileLength()); //2GB
                        } catch (Exception e2) {
                            log("Drop.New file length settings also failed: " + e2.getMessage());

                            try {
                                dst.setLength(getMinimalFileLength());
                            }
                            catch (Exception e3) {
                                log("Drop.New file length settings also vol 2 failed: " + e3.getMessage());
                            }
                        }
                    }
                } else {
                    dst.setLength(getMinimalFileLength());
                }


                dst.seek(0);
                while (!Thread.currentThread().isInterrupted()) {

                    // A key that is not there yet means that chunk is not listed; the loop sleeps
                    // and retries the same index, and the database listener adds keys to this same
                    // map.
                    if (chunks.containsKey("ID_" + chunkIndex)) {
                        log("Downloading: ID_" + chunkIndex);
                    } else {
                        log("Sleeping....");
                        Thread.sleep(1000L);
                        continue;
                    }
                    String urlForChunk = chunks.get("ID_" + chunkIndex);
                    // Only real chunk values are passed through ScreenShareHelper.decrypt. A video
                    // value holds "url;runtime", e.g. "u;12000" gives URL u and runtime 12000,
                    // while an audio value is the URL alone.
                    if (!urlForChunk.equals("empty") && !urlForChunk.equals("finish") && !urlForChunk.startsWith("hack")) {
                        urlForChunk = ScreenShareHelper.decrypt(urlForChunk);
                        String url;
                        if (isVideo) {
                            url = urlForChunk.split(";")[0];
                            runtime = Long.valueOf(urlForChunk.split(";")[1]);
                        } else {
                            url = urlForChunk;
                        }
                        URL u = new URL(url);
                        log("Step 1");
                        HttpURLConnection c = (HttpURLConnection) u.openConnection();
                        log("Step 2");
                        c.setRequestMethod("GET");
                        log("Step 3");
                        c.setDoInput(true);
                        log("Step 4");
                        c.connect();
                        log("Step 5:" + c.getResponseMessage());
                        InputStream inputStream = c.getInputStream();
                        log("Step 6");
                        byte[] buffer = new byte[1024];
                        int bytesRead = 0;
                        int totalLength = 0;
                        // Copies the whole response into the current file at its write position;
                        // totalLength counts only this chunk.
                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                            dst.write(buffer, 0, bytesRead);
                            totalLength += bytesRead;
                        }
                        inputStream.close();
                        c.disconnect();
                        // In one-file-per-chunk mode the file is trimmed to this chunk's bytes,
                        // listed for PauseThread, and replaced by a fresh file. Otherwise all
                        // chunks append to the one preallocated file.
                        if (isVideo) {
                            if (hackReceived) {
                                dst.setLength(totalLength);
                                fileList.add(ScreenShareHelper.getVideoFile(fileName, true).getPath());
                                fileName = ScreenShareHelper.buildTimestampedName("temp");
                                dst.close();
                                dst = new RandomAccessFile(ScreenShareHelper.getVideoFile(fileName, isVideo), "rw");
                            }
                            // Stores the latest chunk's runtime for PauseThread's database-mode
                            // buffer check.
                            ScreenShareHelper.setVideoRuntime(getActivity(), runtime);
                        }
                    } else {
                        // After a "hack" chunk, "finish" sets lastFileReceived so PauseThread
                        // plays out the listed files; otherwise it marks the single file finished.
                        if (urlForChunk.equals("finish") && isVideo) {
                            log("Finish received !!!");
                            if (hackReceived) {
                                lastFileReceived = true;
                            } else {
                                videoFinished = true;
                            }
                            break;
                        } else if (urlForChunk.equals("finish") && !isVideo) {
                            audioFinished = true;
                            break;
                        } else if (urlForChunk.startsWith("hack")) {
                            hackReceived = true;
                        }
                    }
                    log("Step 7");
                    chunkIndex++;
                    // Example: ID_1 is "hack" and ID_2 is the first file. After ID_1 chunkIndex is
                    // 2, so ready stays false; after ID_2 it is 3, so ready is set. Without
                    // "hack", ready is set after the first chunk.
                    if (!hackReceived || chunkIndex > 2) {
                        ready = true;
                    }
                }
                dst.close();
            } catch (Exception e) {
                log("Error happened: " + e.getMessage());
                // An interrupt from onDestroy ends the thread without showing an error; any other
                // failure shows the error status.
                if (!(e instanceof InterruptedException)) {
                    showError();
                }
            }
        }
    }

    /**
     * Handles the "connection" broadcasts from FileCreatorThread by showing a dialog whose OK
     * button leaves the screen through onBackPressed. A "share end" message causes no action.
     */
    private class ConnectionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("connection")) {
                if (intent.getStringExtra("message").equals("wrong credentials")) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                    builder1.setMessage(R.string.dialog_wrong_pass)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    getActivity().onBackPressed();
                                }
                            });
                    builder1.create();
                    builder1.show();
                } else if (intent.getStringExtra("message").equals("connect failed")) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                    builder1.setMessage(R.string.dialog_connection_failed)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    getActivity().onBackPressed();
                                }
                            });
                    builder1.create();
                    builder1.show();
                } else if (intent.getStringExtra("message").equals("share end")) {

                }
            }
        }
    }

    @Override
    public void onResume() {
        log("onResume()");

        if (secondPlayerInUse) {
            secondPlayer.start();
        } else {
            player.start();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        if (player.isPlaying()) {
            player.pause();
            secondPlayerInUse = false;
        }
        if (secondPlayer.isPlaying()) {
            secondPlayer.pause();
            secondPlayerInUse = true;
        }
        player.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (player.isPlaying()) {
            player.stop();
        }
        if (secondPlayer.isPlaying()) {
            secondPlayer.stop();
        }
        super.onDestroy();
        log("Destroy");
        // Order: interrupt the workers, release the audio and video players, unregister the
        // receiver, remove this user from the database session, delete recordings for the base
        // name, and push the debug log.
        if (!getActivity().isChangingConfigurations()) {
            if (pauseThread != null) {
                pauseThread.interrupt();
            }
            if (fileCreator != null) {
                fileCreator.interrupt();
            }
            if (audioCreator != null) {
                audioCreator.interrupt();
            }
            if (playerThread != null) {
                playerThread.interrupt();
                if (playerThread.audioPlayer != null) {
                    playerThread.audioPlayer.release();
                }
            }
            player.release();
            secondPlayer.release();
            getActivity().unregisterReceiver(connectionReceiver);
            if (videoDownloader != null) {
                videoDownloader.interrupt();
            }
            if (audioDownloader != null) {
                audioDownloader.interrupt();
            }

            if (!wifiShare) {
                ScreenShareHelper.removeUser(database, sessionKey, sessionId);
            }

            ScreenShareHelper.deleteOldRecordings(currentFileName);

            try {
                if (ScreenShareHelper.isTrialActive()) {
                    // In socket mode no database reference exists yet, so one is fetched just for
                    // pushing the log.
                    if (database == null) {
                        database = FirebaseDatabase.getInstance().getReference();
                    }
                    ScreenShareHelper.pushLog(database, debugLog);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
