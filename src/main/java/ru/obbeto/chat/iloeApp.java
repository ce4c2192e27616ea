/*
 * Drives the whole chat screen as one activity: showScreen swaps between start, permission, clock,
 * offline, waiting and chat layouts, while handleMessage decodes each JSON message from the
 * ChatHelper connection into screen changes, new message rows, downloads or launches of other
 * activities. Text, photo, video and audio messages become rows tagged with a MessageTag in the
 * chatcontent list. Playback, recording and downloads share the fields playingView, playingPath,
 * loadingTarget, the pending fields, timerTasks, the recorder and the player. onCreate must run
 * first: it picks the theme before setContentView, reads saved preferences, starts the sensor
 * check and chooses the first screen. A connect goes from ConnectTo or goPrivate through
 * tryConnect, which waits on the sensor result, to connectToPeer, whose listener feeds
 * handleMessage. onActivityResult picks up after the camera, video, player, settings and call
 * activities, and onDestroy cancels pending work and shuts ChatHelper down.
 */
package ru.obbeto.chat;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obbeto.chat.sensor.CompositeSensor;
import ru.obbeto.chat.sensor.SampleCollector;
import ru.obbeto.chat.sensor.SensorCallback;

public class iloeApp extends AppCompatActivity {
    /**
     * Request codes. PERMISSION_CALLBACK_CONSTANT goes to requestPermissions and is checked in
     * onRequestPermissionsResult. The rest go to startActivityForResult and choose the branch in
     * onActivityResult, so all the values must stay distinct.
     */
    final static int PERMISSION_CALLBACK_CONSTANT = 12;
    final static int CAPTURE_PHOTO_CALLBACK = 281;
    final static int CAPTURE_VIDEO_CALLBACK = 282;
    final static int VIDEOPLAYER_CALLBACK = 283;
    final static int SETTING_CALLBACK = 284;
    final static int TIME_CALLBACK = 285;
    final static int DESTROY_CALLBACK = 286;

    float swipeStartX;
    ImageView captchaImage;
    EditText captchaInput;
    TextView statusText;
    /**
     * Filled in onCreate from Build.VERSION.SDK_INT. hasAllPermissions checks runtime permissions
     * only on Marshmallow and later, so below that it reports every permission as held.
     */
    int sdkVersion;
    /**
     * Built by connectToPeer. It is handed back to ChatHelper.setListener when an activity started
     * from case 15 of handleMessage returns; ChatHelper.suspend ran before that launch.
     */
    private ChatHelper.HelperListener sessionListener;
    /**
     * Wall-clock start of the current recording; finishRecording subtracts it to get
     * recordDuration in milliseconds.
     */
    private long recordStartTime;
    /**
     * Set by onRequestPermissionsResult when no denied permission can still show a rationale.
     * While it is true, the permission button opens the app's system settings page instead of
     * asking again.
     */
    private boolean permanentlyDenied;
    /**
     * The device id from ChatHelper with ChatHelper.getSuffix appended, passed as the second
     * argument of ChatHelper.connect.
     */
    private String endpoint;
    Context appContext;
    SharedPreferences prefs;
    /**
     * Accent colour for the send and attach buttons, the progress bars and this device's own
     * bubbles. onCreate takes it from the night or day resource colour, then replaces it with any
     * value saved under "color".
     */
    int themeColor;
    File recordFile;
    /**
     * Length of the last recording in milliseconds. sendAuRec divides by 1000 with truncation, so
     * 2999 ms is reported as 2 seconds.
     */
    long recordDuration;
    /**
     * ConnectTo and goPrivate set this so a second tap during a connect returns early. goPrivate
     * clears it again when the entered key is empty.
     */
    boolean connecting = false;
    private PopupMenu popupMenu = null;
    boolean nightMode = false;
    /**
     * Cleared when a recording starts, and turned into the wave string by sendAuRec through
     * ChatHelper.buildWave and encodeWave.
     */
    List<Integer> amplitudes = new ArrayList<>();
    /**
     * Countdown tasks tied to message views. ViewTimerTask.stop removes a task from this list, so
     * a loop that calls stop must either leave right after it or walk the list backwards.
     */
    List<ViewTimerTask> timerTasks = new ArrayList<>();
    /**
     * A cancelled java.util.Timer rejects new schedules, so updateTypingState replaces it with a
     * new Timer after each cancel. setWaitState and cancelPendingWork only cancel it.
     */
    Timer idleTimer = new Timer();
    /**
     * Holds the last value sent in the "s" field of an "l" 0 query. 0 is idle; 3, 4, 5, 6, 7 and
     * 10 are set by photo capture, video capture, recording, the player on a downloaded video, a
     * video download and the player on a local video. The VIDEOPLAYER_CALLBACK branch reads it to
     * decide whether to discard the played video.
     */
    int waitState = 0;
    boolean canSend = true;
    /**
     * The live MediaRecorder between sendMSG and stopRecording, which releases it and sets it back
     * to null.
     */
    MediaRecorder recorder = null;
    /**
     * Player for the audio row being played; startAudioPlayback creates it and clearPlayback
     * releases it.
     */
    private MediaPlayer player = null;
    /**
     * Runs RecordingTickTask every 100 ms while recording; finishRecording and clearPlayback
     * cancel it.
     */
    Timer recordTimer = null;
    /**
     * Assigned only after prepare succeeds. clearPlayback deletes this file, so an audio file is
     * removed as soon as another playback starts or pending work is cancelled.
     */
    String playingPath = null;
    /**
     * Audio row whose playback was last started; clearPlayback replaces it with the auBoom
     * deletion text.
     */
    View playingView = null;
    /**
     * Video row while its download runs. clearPlayback marks it deleted with the viBoom text if
     * the download is interrupted; onDownloaded clears it on success.
     */
    private View loadingTarget = null;
    /**
     * Download started by playAudio or playVideo for playback; clearPlayback cancels it.
     */
    private FileDownloadTask downloadTask = null;
    /**
     * Download started by handleMessage for an incoming photo or video thumbnail;
     * cancelPendingWork cancels it.
     */
    FileDownloadTask receiveTask = null;
    TransferListener transferTask = null;
    BitmapLoadTask captchaLoadTask = null;
    File videoFile = null;
    File thumbFile = null;
    File photoFile = null;
    /**
     * playVideo records the video row, the played file and a second temporary file here. The
     * VIDEOPLAYER_CALLBACK branch of onActivityResult settles them when the player returns.
     */
    private View pendingView = null;
    private String pendingPath = null;
    private String pendingTemp = null;
    /**
     * A non-null value selects private-key mode. handleMessage derives noKey from it, the join
     * query carries it instead of the room id, and it picks the chat menu and the screen shown on
     * leaving.
     */
    String secretKey = null;
    /**
     * Captcha dialog. Case 12 of handleMessage reloads its image only while it is showing, and
     * dismissDialogs closes it.
     */
    AlertDialog captchaDialog = null;
    /**
     * This order fixes the permissionGranted layout: index 0 for the camera, index 1 for the
     * microphone.
     */
    private final String[] permissions = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
    /**
     * Both start as true. hasAllPermissions and onRequestPermissionsResult refresh them, and the
     * intro flipper indexes this array by page.
     */
    private boolean[] permissionGranted = {true, true};
    boolean termsAgreed = false;

    /**
     * Starts true and is replaced by the compass feature check only when onCreate's package test
     * passes. While it is true, connects go through tryConnect and wait for the sensor result.
     */
    private boolean hasCompass = true;
    /**
     * Filled from the sensor's onDone result; tryConnect connects only when a reading arrived and
     * this is false.
     */
    private boolean shakeEnabled = true;

    /**
     * sensorsReady comes from onReady and gotReading from onDone. pendingRetry asks onDone to call
     * tryConnect again, and retryCount counts tryConnect's delayed retries.
     */
    private boolean sensorsReady = false;
    private boolean gotReading = false;
    private boolean pendingRetry = false;
    private boolean usingSecretKey = false;
    private boolean isGenderMode = false;
    private int retryCount = 0;

    /**
     * expand reads and flips detailsCollapsed. firstTimeHint makes maybeShowHint act once unless
     * it is forced.
     */
    boolean detailsCollapsed = true;
    boolean firstTimeHint = true;

    /**
     * Plays a file through a new MediaPlayer for the audio row item. The prepared and completion
     * listeners take over timing and cleanup. On IOException the method only prints the trace and
     * leaves playingPath unset.
     */
    private void startAudioPlayback(View item, String path, boolean remote) {
        View lengthView = item.findViewById(R.id.leng);
        if (lengthView == null)
            return;

        // The cast unboxes the tag of the leng view, so the row builder must have stored the
        // length in seconds there as an Integer.
        int lengthSec = (int) lengthView.getTag();
        TextView tv = (TextView) lengthView;
        player = new MediaPlayer();

        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The listeners are attached before setDataSource and the synchronous prepare, so they
            // are in place when the player reaches those states.
            player.setOnCompletionListener(new PlaybackCompletionListener2(this, path, item));
            player.setOnPreparedListener(new AudioPreparedListener(this, remote, item, lengthSec, tv));
            player.setDataSource(path);
            player.prepare();
            // Recorded only after prepare succeeds, so clearPlayback deletes the file only when
            // prepare went through.
            playingPath = path;

            // stop timer
            for (int i = 0; i < timerTasks.size(); i++) {
                // The first countdown task bound to this row is stopped and the method returns at
                // once. stop removes the task from timerTasks, so continuing the loop would skip
                // an entry.
                ViewTimerTask vtt = timerTasks.get(i);
                if (vtt.isForView(item)) {
                    vtt.stop();
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every file in the app's files directory whose name contains the
     * ChatHelper.getValue(1) prefix, the one mediaFileFor puts at the front of each name. Each
     * match is wiped through ChatHelper.wipe before it is deleted. Nothing happens while a
     * permission is missing, and a null directory or listing is skipped.
     */
    private void deleteTempFiles() {
        if (hasAllPermissions()==false)
            return;
        // clear temporary media files
        String pref = ChatHelper.getValue(1);
        File[] innerFiles;
        File root = getFilesDir();
        if (root!=null) {
            innerFiles = root.listFiles();
            if (innerFiles!=null) {
                for (File anInnerFile : innerFiles) {
                    String name = anInnerFile.getName();
                    // The test uses contains, not startsWith, so the prefix may appear anywhere in
                    // a name.
                    if (name.contains(pref)) {
                        ChatHelper.wipe(anInnerFile);
                        anInnerFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Adds an audio message on the UI thread. Received audio (handleMessage type 6, i=3) passes
     * remote true and the download key as url. A local recording passes false and an empty url.
     */
    final void addAudioMessage(final String path, final String file, final int seconds, final boolean remote, final String url) {
        // Posting through runOnUiThread lets handleMessage and the recorder panel call this from
        // any thread.
        runOnUiThread(new AudioMessageTask(this, remote, file, seconds, path, url));
    }

    /**
     * The first argument is the remote name or the local video path. Whatever the parameter names
     * say, the second argument is the thumbnail path in both callers, and the fourth is the
     * download key for a received video or empty for a captured one.
     */
    private void addVideoMessage(final String path, final String url, final boolean remote, final String file){
        runOnUiThread(new VideoMessageAdder(this, remote, path, url, file));
    }

    /**
     * Wait state 6 marks a downloaded video and 10 a local one; the player's return arrives as
     * VIDEOPLAYER_CALLBACK.
     */
    private void openVideoPlayer(String path, boolean remote) {
        setWaitState(remote ? 6 : 10);

        Intent intent = new Intent(this,iloePlay.class);

        intent.putExtra("url", path);
        startActivityForResult(intent, VIDEOPLAYER_CALLBACK);
    }

    /**
     * Adds a photo message on the UI thread. Photos from the peer pass incoming true, and a photo
     * taken here passes false.
     */
    final void addPhotoMessage(final String path, final boolean incoming) {
        runOnUiThread(new PhotoMessageAdder(this, incoming, path));
    }

    /**
     * Adds a text message on the UI thread. Decrypted peer text passes incoming true, and text sent
     * from sendMSG passes false.
     */
    final void addTextMessage(final String msg, final boolean incoming) {
        runOnUiThread(new TextMessageTask(this, incoming, msg));
    }

    // sends the typing state and resets it after a pause
    final void updateTypingState(final int state) {
        // Sends the state only when it changes, and rearms a 2500 ms timer that sends 0. Three
        // calls with 1 within 2.5 s produce one send of 1, then one send of 0 2.5 s after the last
        // call. The reset runs on the Timer's thread.
        idleTimer.cancel();
        idleTimer = new Timer();
        if (waitState != state) {
            waitState = state;
            ChatHelper.send(ChatHelper.buildQuery(new String[] {"l", "s"}, new String[] {"0", String.valueOf(state)}));
        }
        idleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                waitState = 0;
                ChatHelper.send(ChatHelper.buildQuery(new String[] {"l", "s"}, new String[] {"0", "0"}));
            }
        }, 2500L);
    }

    // handles a JSON message from the server
    final void handleMessage(String message) {
        // noKey is 1 without a secret key and 0 with one. It is sent as the "p" field of the join
        // query and chooses between the search and wait screens.
        int noKey;
        if (secretKey == null) {
            noKey = 1;
        } else {
            noKey = 0;
        }
        try {
            JSONObject object = new JSONObject(message);
            // "s" selects the message kind. Fields are read with getString and parsed, so a
            // missing field raises JSONException, which the catch at the end turns into a printed
            // trace.
            int type = Integer.parseInt(object.getString("s"));
            Intent intent = null;
            switch (type) {
                case 0:
                    switch (Integer.parseInt(object.getString("a"))) {
                        case 0: {
                            // Join query: "l" 3, the room id or the secret key as "g", the session
                            // id as "v", and noKey as "p". connectToPeer builds the same shape.
                            String room = noKey == 1 ? String.valueOf(ChatHelper.getRoomId()) : secretKey;
                            ChatHelper.send(ChatHelper.buildQuery(new String[] {"l", "g", "v", "p"},
                                    new String[] {"3", room, ChatHelper.getSessionId(), String.valueOf(noKey)}));
                            return;
                        }
                        case 1: {
                            String first = object.getString("i");
                            String second = object.getString("f");
                            // Only the presence of "o" is passed on, as the third argument of
                            // setKeys.
                            boolean hasOption = object.has("o");
                            String firstKey = ChatHelper.decrypt(ChatHelper.getExchangeKey(), first);
                            String secondKey = ChatHelper.decrypt(ChatHelper.getExchangeKey(), second);
                            // Both values must decrypt with the exchange key; otherwise the
                            // message is dropped and the chat state stays as it was.
                            if (firstKey != null && secondKey != null) {
                                ChatHelper.setChatState(2);
                                ChatHelper.finishHandshake();
                                ChatHelper.setKeys(firstKey, secondKey, hasOption);
                                runOnUiThread(new ChatLayoutSetup(this));
                            }
                            return;
                        }
                        case 2: {
                            int peerState = Integer.parseInt(object.getString("i"));
                            // Peer state 0 means the peer left, in chat state 1 or 2. Peer state 1
                            // updates the ready text only in state 1, and 2 refreshes the room
                            // only in state 2. finishHandshake runs afterwards whatever the
                            // branch.
                            switch (ChatHelper.getChatState()) {
                                case 1:
                                    if (peerState == 0) {
                                        peerLeft(noKey);
                                    } else if (peerState == 1) {
                                        runOnUiThread(new ReadyTextUpdater(this, noKey));
                                    }
                                    break;
                                case 2:
                                    if (peerState == 0) {
                                        peerLeft(noKey);
                                    } else if (peerState == 2) {
                                        runOnUiThread(new RoomUpdateTask(this));
                                    }
                                    break;
                                default:
                                    break;
                            }
                            ChatHelper.finishHandshake();
                            return;
                        }
                        case 3:
                            // Replies with an "l" 1 query carrying "s" 6.
                            ChatHelper.send(ChatHelper.buildQuery(new String[] {"l", "s"}, new String[] {"1", "6"}));
                            return;
                        default:
                            return;
                    }
                case 1:
                    ChatHelper.handleServiceMessage(object, appContext);
                    return;
                // Moves to chat state 1. Without a key it shows the search screen, animated; with
                // one it shows the wait screen, not animated.
                case 2:
                    ChatHelper.setChatState(1);
                    showScreen(noKey == 1 ? 13 : 12, noKey == 1, true, null);
                    return;
                // The text is decrypted with the session key; a null result drops the message
                // without showing anything.
                case 4: {
                    String text = ChatHelper.decrypt(ChatHelper.getSessionKey(), object.getString("m"));
                    if (text != null) {
                        addTextMessage(text, true);
                    }
                    return;
                }
                case 5:
                    switch (Integer.parseInt(object.getString("a"))) {
                        // "a" 0 clears the status line, and 1 to 10 each pick one of the act
                        // strings; other values are ignored.
                        case 0:
                            showStatusMessage("");
                            return;
                        case 1:
                            showStatusMessage(resolveText(R.string.act01));
                            return;
                        case 2:
                            showStatusMessage(resolveText(R.string.act02));
                            return;
                        case 3:
                            showStatusMessage(resolveText(R.string.act03));
                            return;
                        case 4:
                            showStatusMessage(resolveText(R.string.act04));
                            return;
                        case 5:
                            showStatusMessage(resolveText(R.string.act05));
                            return;
                        case 6:
                            showStatusMessage(resolveText(R.string.act06));
                            return;
                        case 7:
                            showStatusMessage(resolveText(R.string.act07));
                            return;
                        case 8:
                            showStatusMessage(resolveText(R.string.act08));
                            return;
                        case 9:
                            showStatusMessage(resolveText(R.string.act09));
                            return;
                        case 10:
                            showStatusMessage(resolveText(R.string.act10));
                            return;
                        default:
                            return;
                    }
                case 6:
                    // "i" is 1 for a photo, 2 for a video and 3 for audio. The download task is
                    // kept in receiveTask so cancelPendingWork can cancel it.
                    switch (Integer.parseInt(object.getString("i"))) {
                        // The photo is downloaded to a mediaFileFor(4) file using key "h" and
                        // decrypted with the session key into a new photo file. The downloaded
                        // file is deleted before the row is added, and progress reaches the UI
                        // through ProgressUpdateTask.
                        case 1: {
                            String remoteName = object.getString("r");
                            String key = object.getString("h");
                            File loading = mediaFileFor(4);
                            // The address is ChatHelper.getValue(4) formatted with getValue(5) and
                            // with the remote name formatted by getValue(12); playAudio and
                            // playVideo build theirs the same way.
                            String downloadURL = String.format(ChatHelper.getValue(4), ChatHelper.getValue(5),
                                    String.format(ChatHelper.getValue(12), remoteName));
                            receiveTask = new FileDownloadTask(downloadURL, loading.getAbsolutePath(), key,
                                    new FileDownloadTask.DownloadCallback() {
                                        @Override
                                        public void onDownloaded(String filePath, String fileId) {
                                            File photo = mediaFileFor(1);
                                            ChatHelper.decryptFile(ChatHelper.getSessionKey(), fileId, filePath, photo.getAbsolutePath());
                                            ChatHelper.deleteFile(filePath);
                                            addPhotoMessage(photo.getAbsolutePath(), true);
                                        }

                                        @Override
                                        public void onProgress(int total) {
                                            runOnUiThread(new ProgressUpdateTask(iloeApp.this, total));
                                        }
                                    });
                            receiveTask.execute(new String[0]);
                            return;
                        }
                        case 2: {
                            // Field "b" gives the size checked with ChatHelper.hasSpace. Without
                            // room a toast is posted and nothing is downloaded.
                            if (!ChatHelper.hasSpace(Long.parseLong(object.getString("b")))) {
                                runOnUiThread(new ShowNoSpaceToast(this));
                                return;
                            }
                            final String remoteName = object.getString("r");
                            final String key = object.getString("h");
                            // Only the thumbnail is fetched now: it is stored under the remote
                            // name plus "t" and decrypted with key "p". "r" and "h" go into the
                            // row so playVideo can fetch the video later.
                            String thumbKey = object.getString("p");
                            File loading = mediaFileFor(4);
                            String downloadURL = String.format(ChatHelper.getValue(4), ChatHelper.getValue(5),
                                    String.format(ChatHelper.getValue(12), remoteName + "t"));
                            receiveTask = new FileDownloadTask(downloadURL, loading.getAbsolutePath(), thumbKey,
                                    new FileDownloadTask.DownloadCallback() {
                                        @Override
                                        public void onDownloaded(String filePath, String fileId) {
                                            File thumb = mediaFileFor(1);
                                            ChatHelper.decryptFile(ChatHelper.getSessionKey(), fileId, filePath, thumb.getAbsolutePath());
                                            ChatHelper.deleteFile(filePath);
                                            addVideoMessage(remoteName, thumb.getAbsolutePath(), true, key);
                                        }

                                        @Override
                                        public void onProgress(int total) {
                                        }
                                    });
                            receiveTask.execute(new String[0]);
                            return;
                        }
                        // Audio is not fetched here. The name "r", wave "p", length "v" in seconds
                        // and key "h" go into the row, and playAudio downloads on tap.
                        case 3:
                            addAudioMessage(object.getString("r"), object.getString("p"), object.getInt("v"), true,
                                    object.getString("h"));
                            return;
                        default:
                            return;
                    }
                case 9:
                    peerLeft(noKey);
                    return;
                // Without a key the client rejoins at once with the same join query. With a key it
                // returns to the main screen showing pNotReady.
                case 10:
                    if (noKey == 1) {
                        dismissDialogs();
                        ChatHelper.send(ChatHelper.buildQuery(new String[] {"l", "g", "v", "p"},
                                new String[] {"3", String.valueOf(ChatHelper.getRoomId()), ChatHelper.getSessionId(), "1"}));
                        return;
                    }
                    showScreen(10, true, true, resolveText(R.string.pNotReady));
                    return;
                case 12:
                    // Captcha messages are handled only without a secret key. "i" 1 loads the
                    // image; 2 shows the bot screen in chat state 0; 3 reloads the image with the
                    // decline text while the dialog shows; 4 closes the dialogs and rejoins.
                    if (noKey == 1) {
                        switch (Integer.parseInt(object.getString("i"))) {
                            case 1: {
                                String imageURL = String.format(ChatHelper.getValue(4), ChatHelper.getValue(5),
                                        String.format(ChatHelper.getValue(8), object.getString("r")));
                                captchaLoadTask = new BitmapLoadTask(new CaptchaImageCallback(this));
                                captchaLoadTask.execute(new String[] {imageURL});
                                break;
                            }
                            case 2:
                                dismissDialogs();
                                ChatHelper.setChatState(0);
                                showScreen(11, true, true, resolveText(R.string.botRequest));
                                return;
                            case 3:
                                // A case-3 message with no visible dialog falls through the break
                                // and is ignored.
                                if (captchaDialog != null && captchaDialog.isShowing()) {
                                    runOnUiThread(new DeclineTextUpdater(this));
                                    String imageURL = String.format(ChatHelper.getValue(4), ChatHelper.getValue(5),
                                            String.format(ChatHelper.getValue(8), object.getString("r")));
                                    captchaLoadTask = new BitmapLoadTask(new CaptchaImageCallbackAlt(this));
                                    captchaLoadTask.execute(new String[] {imageURL});
                                    return;
                                }
                                break;
                            case 4:
                                dismissDialogs();
                                ChatHelper.send(ChatHelper.buildQuery(new String[] {"l", "g", "v", "p"},
                                        new String[] {"3", String.valueOf(ChatHelper.getRoomId()), ChatHelper.getSessionId(), "1"}));
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                case 13:
                    if (noKey == 1) {
                        runOnUiThread(new BotDialogRunnable(this));
                    }
                    return;
                case 15: {
                    vibrate();
                    runOnUiThread(new SecretPanelHider(this));
                    runOnUiThread(new ResetStateWithInputTask(this));
                    // "t" above 0 marks the launch as an invitation. The reconnect info from "e"
                    // is stored even when "a" names no known activity.
                    boolean invited = Integer.parseInt(object.getString("t")) > 0;
                    ChatHelper.setReconnectInfo(object.getString("e"));
                    // "a" 1 opens iloeTalk and 2 opens iloeWatch. 3 and 4 open iloeCast with extra
                    // "d" false or true, and 5 opens iloeCam with "d" true.
                    switch (Integer.parseInt(object.getString("a"))) {
                        case 1:
                            intent = new Intent(this, iloeTalk.class);
                            break;
                        case 2:
                            intent = new Intent(this, iloeWatch.class);
                            break;
                        case 3:
                            intent = new Intent(this, iloeCast.class);
                            intent.putExtra("d", false);
                            break;
                        case 4:
                            intent = new Intent(this, iloeCast.class);
                            intent.putExtra("d", true);
                            break;
                        case 5:
                            intent = new Intent(this, iloeCam.class);
                            intent.putExtra("d", true);
                            break;
                        default:
                            break;
                    }
                    if (intent != null) {
                        // ChatHelper is suspended before the launch; the DESTROY_CALLBACK branch
                        // of onActivityResult restores chat state 2 and the listener.
                        ChatHelper.suspend(appContext);
                        intent.putExtra("i", invited);
                        startActivityForResult(intent, DESTROY_CALLBACK);
                    }
                    return;
                }
                case 16: {
                    vibrate();
                    runOnUiThread(new SecretButtonsResetTask(this));
                    // Index 0 of the array is skipped. Entry i sets the visibility of secret
                    // button i through ButtonVisibilitySetter.
                    JSONArray array = new JSONArray(object.getString("t"));
                    for (int i = 1; i < array.length(); i++) {
                        int value = Integer.parseInt(array.getString(i));
                        runOnUiThread(new ButtonVisibilitySetter(this, i, value));
                    }
                    return;
                }
                case 17:
                    runOnUiThread(new LockHider(this));
                    return;
                // Codes 21, 22 and 31 drop the session id and show screens 8, 16 and 15; code 32
                // only drops it.
                case 21:
                    ChatHelper.setSessionId(null);
                    showScreen(8, false, false, null);
                    return;
                case 22:
                    ChatHelper.setSessionId(null);
                    showScreen(16, false, false, null);
                    return;
                case 31:
                    ChatHelper.setSessionId(null);
                    showScreen(15, false, false, null);
                    return;
                case 32:
                    ChatHelper.setSessionId(null);
                    return;
                default:
                    return;
            }
        } catch (JSONException e) {
            // Parsing problems end handling here; steps already taken for the message are not
            // undone.
            e.printStackTrace();
        }
    }

    /**
     * Chat state goes to 0 before the screen change. The exit screen is 11 without a key and 10
     * with one, showing pLeave.
     */
    final void peerLeft(int noKey) {
        ChatHelper.setChatState(0);
        showScreen(noKey == 1 ? 11 : 10, true, true, resolveText(R.string.pLeave));
    }

    /**
     * Maps a MessageTag type to the inner view that carries the bubble background: 1 text, 2
     * photo, 3 video, 4 audio. Any other type yields 0, which finds no view, and
     * appendChatMessage's catch then leaves the row unchanged.
     */
    private static int messageViewId(int messageType) {
        switch (messageType) {
            case 1:
                return R.id.msg;
            case 2:
                return R.id.iloePhoto;
            case 3:
                return R.id.iloeVideo;
            case 4:
                return R.id.audioT;
            default:
                return 0;
        }
    }

    /**
     * The emulator check comes first and shows screen 6. Next comes the device clock: before the
     * year and month in the test, the clock screen 3 shows. After that, screen 7 shows when
     * offline, the start screen 5 with all permissions, and permission screen 4 without.
     * Calendar.MONTH counts from 0, hence the plus one.
     */
    private void checkAgeAndTerms() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        month += 1;

        if (ChatHelper.isEmulator()) {
            showScreen(6, false,false, null);
            return;
        }

        // A later year passes outright. The year named in the test passes only from month 9, so
        // month 8 of that year still shows the clock screen.
        if (year>=2018 && (year!=2018 || month>=9)) {
            if (!ChatHelper.isOnline(appContext)) {
                showScreen(7, false,false, null);
                return;
            }
            if (hasAllPermissions()) {
                showScreen(5, true, false, null);
            } else {
                showScreen(4, true, false, null);
            }
        } else {
            showScreen(3, true, false, null);
        }
    }

    /**
     * Shows the notCam toast and returns true when the device reports no camera feature.
     * captureImage and captureVideo then return before changing any state.
     */
    private boolean lacksCamera() {
        boolean camera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (!camera) {
            Toast.makeText(this, resolveText(R.string.notCam),Toast.LENGTH_SHORT).show();
        }
        return !camera;
    }

    /**
     * Nulling the field makes later calls no-ops. sendMSG calls this before it creates a new
     * recorder, so an old one is not left open.
     */
    private void stopRecording() {
        if (this.recorder != null) {
            try {
                this.recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A recording too short to stop, or one that never started, is released all the same.
            this.recorder.release();
            this.recorder = null;
        }
    }

    /**
     * Throws away the current recording: deletes recordFile, clears and hides the recording panel,
     * re-enables the text field and sends wait state 0. When the panel is missing from the layout
     * it returns before the last three steps.
     */
    private void resetAudioRecorder() {
        if (this.recordFile != null) {
            ChatHelper.deleteFile(this.recordFile.getAbsolutePath());
        }

        RelativeLayout rl = findViewById(R.id.audioRec);
        if (rl == null)
            return;
        rl.removeAllViews();
        rl.setVisibility(View.GONE);

        EditText msgText = findViewById(R.id.msgText);
        if (msgText!=null) msgText.setEnabled(true);

        setWaitState(0);
    }

    /**
     * The duration is measured first, so the stop steps are not counted in it. The tick timer is
     * cancelled before stopRecording releases the recorder, and the panel then switches to the
     * send layout.
     */
    final void finishRecording() {
        this.recordDuration = System.currentTimeMillis() - this.recordStartTime;
        // stop timer
        if (this.recordTimer != null) {
            this.recordTimer.cancel();
            this.recordTimer = null;
        }
        stopRecording();

        RelativeLayout rl = findViewById(R.id.audioRec);
        if (rl != null) {
            rl.removeAllViews();
            View sendAu = getLayoutInflater().inflate(R.layout.micrecsend, rl, false);
            rl.addView(sendAu);
        }
    }

    private void connectToPeer() {
        // Already connected: only the join query is sent. "p" is 1 without a secret key.
        if (ChatHelper.isConnected()) {
            // When ChatHelper is already connected, no new connection or listener is built; only
            // the join query for the current room or key is sent.
            ChatHelper.send(ChatHelper.buildQuery(new String[] {"l", "g", "v", "p"},
                    new String[] {"3",
                            String.valueOf(usingSecretKey ? secretKey : ChatHelper.getRoomId()),
                            ChatHelper.getSessionId(),
                            String.valueOf(!usingSecretKey ? 1 : 0) }));
            return;
        }
        TextView readyTV = findViewById(R.id.ready);
        if (readyTV != null)
            readyTV.setText(resolveText(R.string.connecting));

        // The connection address is ChatHelper.getValue(4) formatted with values 7 and 11.
        String address = String.format(ChatHelper.getValue(4), ChatHelper.getValue(7), ChatHelper.getValue(11));
        // No listener or connection is created once the activity is finishing.
        if (!isFinishing()) {
            sessionListener = new ReconnectTask(this) {
                @Override
                public void onEstablishSuccess(String successArg) {
                    runOnUiThread(new HideRetryLayoutRunnable(iloeApp.this));
                }

                @Override
                public void onEstablishFail(String reason) {
                    // A failed connect leaves private-key mode and returns to the main screen with
                    // the reason as its text.
                    secretKey = null;
                    showScreen(10, true, true, reason);
                }

                @Override
                public void onMessageReceived(String msg) {
                    handleMessage(msg);
                }
            };
            ChatHelper.connect(address, endpoint, sessionListener);
        }
    }

    /**
     * Returns true when both camera and microphone are granted, and stores each result in
     * permissionGranted as a side effect. Below Marshmallow it returns true without touching the
     * array.
     */
    private boolean hasAllPermissions() {
        boolean res = true;
        if (sdkVersion >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                boolean granted = ActivityCompat.checkSelfPermission(this, permission) ==
                        PackageManager.PERMISSION_GRANTED;
                if (!granted)
                    res = false;
                switch (permission) {
                    case "android.permission.CAMERA":
                        permissionGranted[0] = granted;
                        break;
                    case "android.permission.RECORD_AUDIO":
                        permissionGranted[1] = granted;
                        break;
                    default:
                        break;
                }
            }
        }
        return res;
    }

    /**
     * Start button handler. The offline check comes before the button is disabled, so an offline
     * tap leaves it usable. The buttons are disabled before the connecting guard, so a repeated
     * tap also leaves them disabled. The gender button turns on gender mode, and female or male
     * sets gender 1 or 0 on ChatHelper.
     */
    public void ConnectTo(View connectBtn) {
        if (!ChatHelper.isOnline(appContext)) {
            showScreen(7, false, false, null);
            return;
        }
        connectBtn.setClickable(false);
        connectBtn.setEnabled(false);
        View moreStart = findViewById(R.id.moreStart);
        if (moreStart != null) {
            moreStart.setClickable(false);
        }
        if (connecting)
            return;
        connecting = true;
        // Clears any key from an earlier session, so the join query sends the room id.
        secretKey = null;
        int id = connectBtn.getId();
        isGenderMode = id == R.id.gender;
        if (id == R.id.female) {
            ChatHelper.setGender(1);
        } else if (id == R.id.male) {
            ChatHelper.setGender(0);
        }
        usingSecretKey = false;
        // With a compass the connect waits on the sensor result through tryConnect; without one it
        // goes straight to connectToPeer.
        if (hasCompass) {
            tryConnect();
            return;
        }
        connectToPeer();
    }

    /**
     * Resolves a theme attribute, following references, and returns the raw data word; for a
     * colour attribute that is the colour value.
     */
    final int resolveThemeColor(int attr) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    /**
     * Maps a screen id to its layout and posts LayoutSwapper on the UI thread, so it can be called
     * from any thread, as handleMessage does. Ids 1, 9 and any unlisted value give layout 0. The
     * animated, reverse and text arguments are passed on unchanged, as when peerLeft hands over
     * pLeave.
     */
    final void showScreen(int screenId, boolean animated, boolean reverse, String text) {
        int id;
        switch (screenId) {
            case 2:
                id = R.layout.iloeroom;
                break;
            case 3:
                id = R.layout.iloetime;
                break;
            case 4:
                id = R.layout.iloepermissions;
                break;
            case 5:
                id = R.layout.iloestart;
                break;
            case 6:
                id = R.layout.iloemula;
                break;
            case 7:
                id = R.layout.iloeinet;
                break;
            case 8:
                id = R.layout.iloeup;
                break;
            case 10:
                id = R.layout.iloetomain;
                break;
            case 11:
                id = R.layout.iloequit;
                break;
            case 12:
                id = R.layout.iloewait;
                break;
            case 13:
                id = R.layout.iloesearch;
                break;
            case 14:
                id = R.layout.iloerules;
                break;
            case 15:
                id = R.layout.iloenotsu;
                break;
            case 16:
                id = R.layout.iloeofficial;
                break;
            default:
                id = 0;
                break;
        }
        runOnUiThread(new LayoutSwapper(this, screenId, reverse, id, text, animated));
    }

    /**
     * Three dots start dots01 at offsets of 0, 400 and 800 ms, and each switches to dots02 when
     * its first animation ends, giving a staggered pulse. The load view must contain the loading,
     * loading2 and loading3 images.
     */
    final void startLoadingAnimation(View load) {
        // three dots animation
        final ImageView imageView = load.findViewById(R.id.loading);

        // load dot01
        Animation anim01 = AnimationUtils.loadAnimation(appContext, R.anim.dots01);
        imageView.startAnimation(anim01);
        anim01.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // load dot02
                Animation anim02 = AnimationUtils.loadAnimation(appContext, R.anim.dots02);
                imageView.startAnimation(anim02);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        final ImageView imageView2 = load.findViewById(R.id.loading2);
        anim01 = AnimationUtils.loadAnimation(appContext, R.anim.dots01);
        anim01.setStartOffset(400);
        imageView2.startAnimation(anim01);
        anim01.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // load dot02
                Animation anim02 = AnimationUtils.loadAnimation(appContext, R.anim.dots02);
                imageView2.startAnimation(anim02);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        final ImageView imageView3 = load.findViewById(R.id.loading3);
        anim01 = AnimationUtils.loadAnimation(appContext, R.anim.dots01);
        anim01.setStartOffset(800);
        imageView3.startAnimation(anim01);
        anim01.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // load dot02
                Animation anim02 = AnimationUtils.loadAnimation(appContext, R.anim.dots02);
                imageView3.startAnimation(anim02);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    // adds a message view to the chat
    final void appendChatMessage(final View msgViewItem, final LinearLayout contentView, final boolean incoming, final int msgType) {
        // A row without a time view is not added at all.
        TextView time = msgViewItem.findViewById(R.id.time);
        if (time==null) return;

        // set time and show
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.MINUTE);
        int hours = now.get(Calendar.HOUR_OF_DAY);
        // timeForm receives hours and minutes. The resulting text is also stored in the row's
        // MessageTag, to compare with the next row.
        String timeText = String.format(getResources().getString(R.string.timeForm), hours, minutes);
        time.setText(timeText);

        // Grouping compares with the last row only. The same direction shrinks that row's bottom
        // margin to 2 dp, and the same time text as well hides the new row's time.
        int count = contentView.getChildCount();
        if (count>0) {
            // update margin
            View previousItem = contentView.getChildAt(count-1); // previous added message
            // Every row added here gets a MessageTag, so the cast holds for rows built by this
            // method.
            final MessageTag tag = (MessageTag) previousItem.getTag();
            if (tag.incoming==incoming) {
                if (tag.time.equals(timeText)) {
                    time.setVisibility(View.INVISIBLE);
                }
                // update margin between
                int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                        getResources().getDisplayMetrics());
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) previousItem.getLayoutParams();
                p.setMargins(0, 0, 0, margin);
                previousItem.setLayoutParams(p);
            }
            // update background between
            if (incoming==true && tag.incoming==true) {

                // Two incoming rows in a row give the earlier one the joined bubble, looked up by
                // name, with the night variant in night mode.
                String drawableName;
                if (nightMode)
                    drawableName = "msgbothnaughty";
                else
                    drawableName = "msgboth";

                final int resID = getResources().getIdentifier(drawableName, "drawable", getPackageName());
                final Drawable drawable = ContextCompat.getDrawable(appContext, resID);
                try {
                    View thisType = previousItem.findViewById(messageViewId(tag.type));
                    // setBackground may replace the padding with the drawable's own, so the
                    // padding is read first and put back afterwards.
                    int bottom = thisType.getPaddingBottom();
                    int top = thisType.getPaddingTop();
                    int right = thisType.getPaddingRight();
                    int left = thisType.getPaddingLeft();
                    thisType.setBackground(drawable);
                    thisType.setPadding(left, top, right, bottom);

                    View image = previousItem.findViewById(R.id.imageT);
                    image.setTag(1);
                    // Photo and video rows also get 1 dp of bottom padding on their container and
                    // a redraw of its first child. Any failure in this block leaves the earlier
                    // row unchanged.
                    if (tag.type==2 || tag.type==3) {
                        LinearLayout lay = previousItem.findViewById(messageViewId(tag.type));
                        lay.getChildAt(0).invalidate();
                        int padd = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                                getResources().getDisplayMetrics());
                        previousItem.findViewById(messageViewId(tag.type)).setPadding(0,0,0,padd);
                    }
                } catch (Throwable e) {
                    // the previous message keeps its look
                }
            }

            // remove old text messages
            if (count>24) {
                // Runs once more than 24 rows exist before the new one is added. Text rows from
                // index count - 25 down to 0 are removed, while media rows stay; with 30 rows,
                // indices 5 to 0 are checked. Walking backwards keeps the lower, still-unchecked
                // indices in place as rows are removed.
                for (int i = count - 25; i >= 0; i--) {
                    View pr = contentView.getChildAt(i);
                    MessageTag ptag = (MessageTag) pr.getTag();
                    if (ptag.type==1) {
                        ViewGroup prVG = (ViewGroup) pr.getParent();
                        prVG.removeView(pr);
                    }
                }
            }
        }

        // The tag is set before addView so the next call and applyThemeColor can read it.
        msgViewItem.setTag(new MessageTag(msgType, incoming, timeText));
        contentView.addView(msgViewItem); // add message

        // scroll down
        final ScrollView scrollView = findViewById(R.id.scrollmsg);
        // Posted so the scroll happens after the new row has been laid out.
        if (scrollView!=null)  scrollView.post(new Runnable()
        {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    final void markMessageDeleted(View message, String text) {
        // Replaces a media row's content with a deletion note. The row holding the MessageTag is
        // two levels above the frame, or three when the second level has no tag.
        FrameLayout alg = (FrameLayout) message.getParent();
        if (alg == null)
            return;

        alg.removeAllViews();
        LinearLayout grand0 = (LinearLayout) alg.getParent().getParent();
        if (grand0 ==null) return;

        if (grand0.getTag()==null) {
            grand0 = (LinearLayout) alg.getParent().getParent().getParent();
        }
        if (grand0 ==null) return;
        MessageTag tag = (MessageTag) grand0.getTag();
        // Type 1 makes later grouping and recolouring treat the row as text, and lets the pruning
        // in appendChatMessage remove it.
        tag.type = 1;
        grand0.setTag(tag);

        alg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        View msgDelV = null;
        if (tag.incoming==true) {
            final LinearLayout layNP = findViewById(R.id.chatcontent);
            if (layNP == null)
                return;
            // The row is joined when another incoming row follows it, the same rule
            // appendChatMessage applies when adding.
            int layNPindex = layNP.indexOfChild(grand0);
            // The joined layout is used when the next row is also incoming, matching the background
            // logic in appendChatMessage.
            boolean both = layNP.getChildCount() > layNPindex + 1 && ((MessageTag) layNP.getChildAt(layNPindex + 1).getTag()).incoming;
            msgDelV = getLayoutInflater().inflate(both ? R.layout.msgdelyourboth : R.layout.msgdelyour, alg, false);
            TextView msg = msgDelV.findViewById(R.id.msg);
            if (msg==null) return;
            msg.setText(String.valueOf(text));
        } else {
            msgDelV = getLayoutInflater().inflate(R.layout.msgdelmy, alg, false);
            TextView msg = msgDelV.findViewById(R.id.msg);
            if (msg==null) return;
            msg.setText(String.valueOf(text));

            // textcolor
            int textColor = ContextCompat.getColor(this, R.color.colorWhite);
            int color = themeColor;
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            // Luma uses weights 0.299, 0.587 and 0.114; when 1 - luma/255 is below 0.2 the text
            // turns dark. White (255,255,255) gives 0 and dark text, while pure red (255,0,0)
            // gives about 0.70 and keeps white text.
            double y = 0.299 * red + 0.587 * green + 0.114 * blue;
            double yy = y / 255;
            double value = 1 - yy;
            if (value < 0.2) {
                textColor = ContextCompat.getColor(this, R.color.colorDark);
            }
            msg.setTextColor(textColor);

            // change bg
            LayerDrawable bgDrawable = (LayerDrawable) msg.getBackground();
            // The outgoing bubble is a layer list whose shape_id layer takes the theme colour.
            GradientDrawable shape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.shape_id);
            shape.setColor(themeColor);
        }
        alg.addView(msgDelV);
    }

    /**
     * A null color picks random channels. The color is saved under "color" before the views are
     * recolored. textColor starts as the white text color and switches to dark for light themes,
     * using the same luma test as markMessageDeleted.
     */
    final void applyThemeColor(String newColor) {
        int textColor = ContextCompat.getColor(this, R.color.colorWhite);
        int red = 255; int green = 255; int blue = 255;
        if (null != newColor) {
            int color = Color.parseColor(newColor);
            red = Color.red(color);
            green = Color.green(color);
            blue = Color.blue(color);
        } else {
            red = ChatHelper.randomInt(255); green = ChatHelper.randomInt(255); blue = ChatHelper.randomInt(255);
        }
        // The dark-text switch trips once luma exceeds 204. A grey of 200,200,200 gives 1 -
        // 200/255, about 0.216, and keeps white text.
        double y = 0.299*red + 0.587*green + 0.114*blue;
        double yy = y/255;
        double value = 1 - yy;
        if (value<0.2)
            textColor = ContextCompat.getColor(this, R.color.colorDark);

        // Color.rgb rebuilds the colour from the three channels, so a parsed colour with
        // transparency ends up opaque.
        themeColor = Color.rgb(red, green, blue);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("color", themeColor);
        editor.apply();

        ((ImageView)findViewById(R.id.sendbtn)).setColorFilter(themeColor);
        ((ImageView)findViewById(R.id.attachBtn)).setColorFilter(themeColor);
        // The send and attach buttons just above are used without a null check, so the chat layout
        // must be showing. The progress bar and the other buttons are skipped when absent.
        ProgressBar progressBar = findViewById(R.id.progressBar);
        if (progressBar!=null) {
            Drawable bar = progressBar.getProgressDrawable();
            bar.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        int[] imageViews = new int[] {R.id.videoMsg, R.id.photoMsg, R.id.iloeCallButton, R.id.iloeTalkButton, R.id.iloeCastButton, R.id.iloeLockButton, R.id.iloeWatchButton};
        for (int imV: imageViews) {
            ImageView imageView = findViewById(imV);
            if (imageView!=null)
                imageView.setColorFilter(themeColor);
        }

        final LinearLayout chatContent = findViewById(R.id.chatcontent);
        if (chatContent == null)
            return;
        // Among outgoing rows, text bubbles (type 1) and audio rows (type 4) are recoloured; photo
        // and video rows keep their look.
        int count = chatContent.getChildCount();
        for (int i = 0; i<count; i++) {
            View itemView = chatContent.getChildAt(i);
            MessageTag tag = (MessageTag)itemView.getTag();
            if (tag.incoming == true) // recolor only messages sent from this device
                continue;
            switch (tag.type) {
                case 1:
                    TextView textView = itemView.findViewById(R.id.msg);
                    if (textView == null)
                        continue;
                    textView.setTextColor(textColor);
                    LayerDrawable bgDrawable = (LayerDrawable) textView.getBackground();
                    GradientDrawable shape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.shape_id);
                    if (null!=shape)
                        shape.setColor(themeColor);
                    break;
                case 4:
                    TextView leng = itemView.findViewById(R.id.leng);
                    if (null!=leng) {
                        leng.setTextColor(textColor);
                        LinearLayout audioT = itemView.findViewById(R.id.audioT);
                        if (null!=audioT) {
                            LayerDrawable layerDrawable = (LayerDrawable) audioT.getBackground();
                            GradientDrawable shape2 = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.shape_id);
                            if (shape2!=null) {
                                shape2.setColor(themeColor);

                                View blink = itemView.findViewById(R.id.blink);
                                if (blink != null) {
                                    blink.setBackgroundColor(themeColor);
                                    // The blink overlay gets the theme colour at alpha 210 of 255.
                                    blink.getBackground().setAlpha(210);
                                    LinearLayout wave = itemView.findViewById(R.id.wave);
                                    if (wave!=null) {
                                        AudioTag wAudioTag = (AudioTag) wave.getTag();
                                        // Wave bars are repainted only when the stored tint
                                        // differs, and the tint is updated afterwards, so repeated
                                        // calls with the same text colour leave the bars alone.
                                        if (wAudioTag.tint!=textColor){

                                            int count2 = wave.getChildCount();
                                            for (int a = 0; a < count2; a++) {
                                                View ww = wave.getChildAt(a);
                                                if (ww == null)
                                                    continue;
                                                ww.setBackgroundColor(textColor);
                                            }
                                            wAudioTag.tint = textColor;
                                        }
                                    }

                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Decodes an image file scaled toward two thirds of the screen's shorter side. The first pass
     * with inJustDecodeBounds only reads the size into options, which calculateInSampleSize then
     * uses. On a 1080 by 1920 screen the target is 720 pixels.
     */
    final void loadScaledImage(String path, ImageView targetImage) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        int targetSize = Math.min(dm.widthPixels, dm.heightPixels)*2/3;
        options.inSampleSize = ChatHelper.calculateInSampleSize(options, targetSize, targetSize);
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(path, options);
        targetImage.setImageBitmap(bitmap);

    }

    /**
     * Without force it acts once per activity instance; with force it always clears the status
     * line.
     */
    final void maybeShowHint(boolean force) {
        if (!force) {
            if (!firstTimeHint) return;
            firstTimeHint = false;
        }
        showStatusMessage("");
    }

    /**
     * Unlike updateTypingState, this sends even when t equals the current state, and it arms no
     * reset timer. The cancelled idleTimer is replaced on the next updateTypingState call.
     */
    final void setWaitState(final int t) {
        idleTimer.cancel();
        waitState = t;
        ChatHelper.send(ChatHelper.buildQuery(new String[] {"l", "s"}, new String[] {"0", String.valueOf(t)}));
    }

    /**
     * Posted on the UI thread so handleMessage can call it from any thread.
     */
    final void showStatusMessage(final String msg) {
        runOnUiThread(new StatusUpdateTask(this, msg));
    }

    final String resolveText(int id) {
        return getResources().getString(id);
    }

    // The captcha prompt warns in the decline colour; a Latin answer shows in the theme colour.
    static int getCaptchaColor(iloeApp app) {
        return ContextCompat.getColor(app, R.color.colorDecline);
    }

    /**
     * Returns the current accent colour; getCaptchaColor above returns the fixed decline colour.
     */
    static int getEnglishColor(iloeApp app) {
        return app.themeColor;
    }

    /**
     * Sets wait state 3, hides the keyboard and starts iloeImg with the target File under extra
     * "p". The path comes from mediaFileFor(1), and onActivityResult either adds the photo or
     * deletes the file.
     */
    public void captureImage(View captureImage) {
        if (lacksCamera()) {
            return;
        }
        setWaitState(3);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
            }
        });
        Intent intent = new Intent(this, iloeImg.class);

        photoFile = mediaFileFor(1);

        intent.putExtra("p", photoFile);
        startActivityForResult(intent, CAPTURE_PHOTO_CALLBACK);
    }

    /**
     * Same flow as captureImage, with wait state 4. iloeVideo gets a video file as "v" and a
     * thumbnail file as "t", both named by mediaFileFor before launch.
     */
    public void captureVideo(View captureVideo) {
        if (lacksCamera()) {
            return;
        }
        setWaitState(4);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
            }
        });
        Intent intent = new Intent(this, iloeVideo.class);
        videoFile = mediaFileFor(2);
        thumbFile = mediaFileFor(1);
        intent.putExtra("v", videoFile);
        intent.putExtra("t", thumbFile);
        startActivityForResult(intent, CAPTURE_VIDEO_CALLBACK);
    }

    public void closeAuRec(View closeAuRec) {
        resetAudioRecorder();
    }

    /**
     * Sends the "l" 4 leave query and sets chat state 0 before the screen change. With a secret
     * key the exit screen is 10, otherwise 11.
     */
    public void closeTo(View closeTo) {
        closeTo.setClickable(false);
        closeTo.setEnabled(false);
        ChatHelper.setChatState(0);
        ChatHelper.send(ChatHelper.buildQuery(new String[] {"l"}, new String[] {"4"}));
        showScreen(secretKey != null ? 10 : 11, true, true, resolveText(R.string.uLeave));
    }

    /**
     * Colour grid handler. The clicked view is a FrameLayout in a GridLayout whose second child is
     * the check mark; every check is hidden, then the clicked one is shown. The view's tag holds
     * the colour string handed to applyThemeColor.
     */
    public void colorPick(View clickedColor) {

        GridLayout colorGrid = (GridLayout)clickedColor.getParent();
        if (null==colorGrid) return;
        // grid owner
        int chC = colorGrid.getChildCount();
        FrameLayout flParent;
        // remove check from params of grid items
        ImageView imageView;
        for (int i = 0; i<chC; i++) {
            flParent = (FrameLayout)colorGrid.getChildAt(i);
            if (flParent==null || flParent.getChildCount()<2) continue;
            imageView = (ImageView)flParent.getChildAt(1);
            if (null==imageView) continue;
            imageView.setVisibility(View.GONE);
        }
        // add check to clicked
        flParent = (FrameLayout)clickedColor;
        if (flParent.getChildCount()>1){
            imageView = (ImageView)flParent.getChildAt(1);
            if (null!=imageView) {
                imageView.setVisibility(View.VISIBLE);
            }
        }

        applyThemeColor(String.valueOf(clickedColor.getTag()));
    }

    /**
     * Names a file in the app's files directory from the getValue(1) prefix and 15 random
     * characters from ChatHelper.randomString. Type 1 adds suffix getValue(2) and type 2 adds
     * getValue(3); type 4, used for encrypted downloads, and any other value add none. The prefix
     * lets deleteTempFiles find every such file; the file itself is not created here.
     */
    final File mediaFileFor(final int mediaType) {
        File mediaStorageDir = getFilesDir();
        String timeStamp = ChatHelper.randomString(15);
        String fileSuffix = ChatHelper.getValue(1) + timeStamp;
        if (mediaType == 1){
            fileSuffix += ChatHelper.getValue(2);
        }else if(mediaType == 2){
            fileSuffix += ChatHelper.getValue(3);
        }
        return new File(mediaStorageDir, fileSuffix);
    }

    /**
     * detailsCollapsed true means the photo and video buttons are currently hidden. The next tap
     * shows them and rotates the expander 45 degrees.
     */
    public void expand(View expander) {

        // The photo and video buttons are shown and hidden through their parent layouts, and the
        // expander rotates over 100 ms.
        ImageView videoMsg = findViewById(R.id.videoMsg);
        LinearLayout alg = (LinearLayout) videoMsg.getParent();
        if (null == alg)
            return;

        ImageView photoMsg = findViewById(R.id.photoMsg);
        LinearLayout prhg = (LinearLayout) photoMsg.getParent();
        if (null == prhg)
            return;

        if (detailsCollapsed) {
            expander.animate().rotation(45).setDuration(100);

            alg.setVisibility(View.VISIBLE);
            prhg.setVisibility(View.VISIBLE);

            detailsCollapsed = false;
        } else {
            expander.animate().rotation(0).setDuration(100);

            alg.setVisibility(View.GONE);
            prhg.setVisibility(View.GONE);

            detailsCollapsed = true;
        }
    }

    final void cancelPendingWork() {
        // Stops everything tied to the current chat: the typing timer, playback, downloads,
        // countdowns, recording and temporary files.
        idleTimer.cancel();
        // clear playing
        playingView = null;
        // The playing and loading references are cleared before clearPlayback, so it neither marks
        // those rows deleted nor deletes the playing file itself; deleteTempFiles at the end
        // handles the files.
        loadingTarget = null;
        playingPath = null;
        clearPlayback();
        // stop upload operations
        if (receiveTask!=null) {
            try {
                // The field is nulled only after cancel returns without throwing.
                receiveTask.cancel(true);
                receiveTask = null;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if (transferTask!=null) {
            try {
                transferTask.cancel(true);
                transferTask = null;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if (captchaLoadTask!=null) {
            try {
                captchaLoadTask.cancel(true);
                captchaLoadTask = null;
            }catch (Exception e){
                e.printStackTrace();
            }
        }


        // Backwards, because stop() removes each task from the list.
        for (int i = timerTasks.size() - 1; i >= 0; i--) {
            ViewTimerTask vtt = timerTasks.get(i);
            vtt.stop();
        }
        // The recorder is stopped and released before the temporary files, which include the
        // recording, are deleted.
        stopRecording();
        deleteTempFiles();
    }

    /**
     * Hides the soft keyboard using the decor view's window token; does nothing when there is no
     * window or decor view.
     */
    final void hideKeyboard() {
        if (getWindow()==null || getWindow().getDecorView()==null) return;
        View view = iloeApp.this.getWindow().getDecorView();
        InputMethodManager inputManager = (InputMethodManager) iloeApp.this.getSystemService(INPUT_METHOD_SERVICE);
        if (inputManager != null)
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Private-key connect. Like ConnectTo, it checks the network before disabling the button. The
     * trimmed key must not be empty; an empty one shows enterKeyD, re-enables the button and
     * clears the connecting guard.
     */
    public void goPrivate(View goBtn) {
        if (!ChatHelper.isOnline(appContext)) {
            showScreen(7, false,false, null);
            return;
        }
        goBtn.setClickable(false);
        goBtn.setEnabled(false);
        if (connecting)
            return; // already connecting
        connecting = true;

        // get key
        EditText keyET = findViewById(R.id.skey);
        if (keyET ==null)
            return;

        isGenderMode = false;
        usingSecretKey = true;

        // secretKey is set before the empty check, so an empty entry leaves it as an empty string
        // rather than null.
        secretKey = keyET.getText().toString().trim();
        if (secretKey.equals("")){
            Toast.makeText(this, resolveText(R.string.enterKeyD), Toast.LENGTH_SHORT).show();
            goBtn.setClickable(true);
            goBtn.setEnabled(true);
            connecting = false;
            return;
        }
        if (hasCompass) {
            tryConnect();
        } else {
            connectToPeer();
        }
    }

    /**
     * Ends media playback and loading. It cancels the playback download, deletes the pending temp
     * file, marks a half-loaded video deleted, releases the player, cancels the record timer,
     * deletes the played file and marks the played audio row deleted. playAudio, playVideo and
     * sendMSG call this first, so starting a new playback or recording disposes of the last played
     * audio message.
     */
    final void clearPlayback() {
        // stop downloading media
        if (downloadTask!=null) {
            try {
                downloadTask.cancel(true);
                downloadTask = null;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // pendingTemp is the second file recorded by playVideo. It is deleted here as well as in
        // the player's result branch.
        if (pendingTemp!=null) {
            ChatHelper.deleteFile(pendingTemp);
            pendingTemp = null;
        }

        // mark the loading video message as deleted
        if (loadingTarget!=null) {
            markMessageDeleted(loadingTarget, resolveText(R.string.viBoom));
            loadingTarget = null;
        }

        // stop playing
        if (player!=null) {
            try {
                player.release();
                player = null;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (playingPath!=null) {
            ChatHelper.deleteFile(playingPath);
            playingPath = null;
        }
        if (playingView!=null) {
            markMessageDeleted(playingView, resolveText(R.string.auBoom));
            playingView = null;
        }
    }

    /**
     * A short 50 ms vibration, used by handleMessage cases 15 and 16 and by the DESTROY_CALLBACK
     * result.
     */
    final void vibrate() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v!=null) {
            v.vibrate(50);
        }
    }

    /**
     * Saves the agreement under its preference key, then runs the clock and network checks.
     * onCreate reads the same key on later starts.
     */
    public void iAgreeTerms(View iAgree) {
        iAgree.setClickable(false);
        iAgree.setEnabled(false);
        termsAgreed = true;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("agreeTerms050818", termsAgreed);
        editor.apply();

        checkAgeAndTerms();
    }

    /**
     * Retry button of the offline screen. Online goes to the start or permission screen; offline
     * does nothing.
     */
    public void iloeInternet(View internet) {
        if (ChatHelper.isOnline(appContext)) {
            if (hasAllPermissions()) {
                showScreen(5, true, false, null);
                return;
            }
            showScreen(4, true, false, null);
        }
    }

    /**
     * The button stays disabled until onRequestPermissionsResult or the SETTING_CALLBACK result
     * enables it again.
     */
    public void iloePerm(View permission) {
        permission.setClickable(false);
        permission.setEnabled(false);

        if (permanentlyDenied == true) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + getPackageName());
            intent.setData(uri);
            startActivityForResult(intent, SETTING_CALLBACK);
            return;
        }
        ActivityCompat.requestPermissions(iloeApp.this, permissions, PERMISSION_CALLBACK_CONSTANT);
    }

    /**
     * Opens the system date settings; the TIME_CALLBACK branch repeats the clock test on return.
     */
    public void iloeTime(View year) {
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        startActivityForResult(intent, TIME_CALLBACK);
    }

    /**
     * Opens getValue(9) followed by getValue(0), the value onCreate compares with the package
     * name. When no activity handles it, getValue(10) with the same value is opened instead.
     */
    public void iloeUpdate(View update) {
        String api = ChatHelper.getValue(0);
        try {
            Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(ChatHelper.getValue(9) + api));
            startActivity(goMarket);
        } catch (ActivityNotFoundException e) {
            // no market app, open the alternative link
            Intent goAlternative = new Intent(Intent.ACTION_VIEW, Uri.parse(ChatHelper.getValue(10) + api));
            startActivity(goAlternative);
        }
    }

    // closes the popup menu and the captcha dialog
    final void dismissDialogs() {
        // The popup reference is kept after dismiss, so a later call dismisses it again; the catch
        // absorbs any error from that.
        if (popupMenu != null) {
            try {
                popupMenu.dismiss();
            } catch (Throwable e) {
                // popup is already gone
            }
        }
        // The keyboard is hidden with the captcha field's window token before dismiss, while the
        // field still has one.
        if (captchaDialog != null && captchaDialog.isShowing()) {
            EditText textCaptcha = captchaDialog.findViewById(R.id.textCaptcha);
            if (textCaptcha != null) {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (keyboard != null) {
                    keyboard.hideSoftInputFromWindow(textCaptcha.getWindowToken(), 0);
                }
            }
            captchaDialog.dismiss();
        }
    }

    /**
     * Waits on the sensor result before connecting, and outside gender mode updates the ready text
     * first. With a reading and no shake it connects; a shake, or no reading after the third try,
     * shows screen 15. While the sensors are ready but have not reported, pendingRetry makes
     * onDone call back here.
     */
    final void tryConnect() {
        if (isGenderMode==false) {
            runOnUiThread(new ReadyTextUpdater(iloeApp.this, usingSecretKey ? 0 : 1));
        }
        if (gotReading) {
            if (!shakeEnabled) {
                connectToPeer();
                return;
            }
        } else {
            if (sensorsReady) {
                // wait for the sensor reading
                pendingRetry = true;
                return;
            }
            // Each call made before any reading or readiness counts one try. Tries 1 and 2
            // reschedule themselves after 2000 ms through a Handler on the calling thread, and try
            // 3 falls through to screen 15. retryCount is not reset anywhere in this class, so
            // later connects see the earlier count.
            retryCount++;
            if (retryCount < 3) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tryConnect();
                    }
                }, 2000);
                return;
            }
        }
        showScreen(15, false, false, null);
    }

    /**
     * Sends the user to the home screen; the activity itself keeps running.
     */
    final void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Keeps the PopupMenu in popupMenu so dismissDialogs can close it. The chat menu file depends
     * on whether a secret key is set, and the start menu goes to ThemeMenuListener.
     */
    public void menuClick(View moreBtn) {
        if (moreBtn==null) return;
        switch (moreBtn.getId()){
            case R.id.moreChat:
                popupMenu = new PopupMenu(this, moreBtn);
                int menuId = secretKey != null ? R.menu.prchat : R.menu.muchat;
                popupMenu.inflate(menuId);
                popupMenu.setOnMenuItemClickListener(new OptionsMenuListener(this));
                popupMenu.show();
                break;
            case R.id.moreStart:
                popupMenu = new PopupMenu(this, moreBtn);
                popupMenu.inflate(R.menu.mustart);
                popupMenu.setOnMenuItemClickListener(new ThemeMenuListener(iloeApp.this));
                popupMenu.show();
                break;
            default:
                break;
        }
    }

    /**
     * Handles the return from each activity this class starts for a result; the request code picks
     * the branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CAPTURE_PHOTO_CALLBACK: {
                setWaitState(0);
                // RESULT_OK adds the photo to the chat and RESULT_CANCELED deletes the prepared
                // file; any other result code leaves the file in place.
                if (resultCode == RESULT_OK) {
                    addPhotoMessage(photoFile.getAbsolutePath(), false);
                }  else if (resultCode == RESULT_CANCELED){
                    if (photoFile!=null) {
                        ChatHelper.deleteFile(photoFile.getAbsolutePath());
                        photoFile = null;
                    }
                }
                break;
            }
            case CAPTURE_VIDEO_CALLBACK: {
                setWaitState(0);
                if (resultCode == RESULT_OK) {
                    // Space is checked for the video and thumbnail together. Without room, both
                    // files are deleted and a toast is shown.
                    long required = videoFile.length() + thumbFile.length();
                    if (ChatHelper.hasSpace(required)){
                        // add message
                        addVideoMessage(videoFile.getAbsolutePath(), thumbFile.getAbsolutePath(), false, "");

                    } else {
                        Toast.makeText(appContext, resolveText(R.string.noSpace), Toast.LENGTH_SHORT).show();

                        // clear
                        if (videoFile !=null) {
                            ChatHelper.deleteFile(videoFile.getAbsolutePath());
                            videoFile = null;
                        }

                        if (thumbFile!=null){
                            ChatHelper.deleteFile(thumbFile.getAbsolutePath());
                            thumbFile = null;
                        }
                    }
                }  else if (resultCode == RESULT_CANCELED){
                    if (videoFile!=null) {
                        ChatHelper.deleteFile(videoFile.getAbsolutePath());
                        videoFile = null;
                    }
                    if (thumbFile!=null) {
                        ChatHelper.deleteFile(thumbFile.getAbsolutePath());
                        thumbFile = null;
                    }
                }
                break;
            }
            case VIDEOPLAYER_CALLBACK: {
                // If waitState is already back at 0, the pending fields are only forgotten.
                // Otherwise the video row becomes the viBoom note and both files are deleted, so a
                // video is watched once.
                if (waitState==0){
                    pendingPath = null;
                    pendingView = null;
                    pendingTemp = null;
                    return;
                }

                setWaitState(0);
                if (pendingView !=null) {
                    markMessageDeleted(pendingView , resolveText(R.string.viBoom));
                    pendingView = null;
                }
                if (pendingPath!=null) {
                    ChatHelper.deleteFile(pendingPath);
                    pendingPath = null;
                }
                if (pendingTemp!=null) {
                    ChatHelper.deleteFile(pendingTemp);
                    pendingTemp = null;
                }
                break;
            }
            case DESTROY_CALLBACK:
                vibrate();
                runOnUiThread(new SecretPanelShower(this));

                // Chat state 2 is restored before the quit code is read. "quit" 1 shows pLeave on
                // screen 11 or 10 depending on the key. "quit" 2 ends the session and, when a
                // session id existed, shows screen 10 with closeConnect. The listener is restored
                // in every case.
                ChatHelper.setChatState(2);
                if (resultCode == RESULT_OK) {
                    if (data!=null) {
                        int quit = data.getIntExtra("quit", 0);
                        if (quit==1) {
                            ChatHelper.setChatState(0);
                            if (secretKey == null) {
                                showScreen(11, true, true, resolveText(R.string.pLeave));
                            } else {
                                showScreen(10, true, true, resolveText(R.string.pLeave));
                            }
                        } else {
                            if (quit==2) {
                                ChatHelper.setChatState(0);
                                secretKey = null;
                                if (ChatHelper.getSessionId()!=null) {
                                    ChatHelper.setSessionId(null);
                                    showScreen(10, true, true, resolveText(R.string.closeConnect));
                                }
                            }
                        }
                    }
                }
                ChatHelper.setListener(sessionListener);
                break;
            case TIME_CALLBACK: {
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                month += 1;
                // The same clock test as checkAgeAndTerms, without the emulator check. While the
                // clock is still too early, the current date is written into the year view in dd
                // MM yyyy form.
                if (year>=2018 && (year!=2018 || month>=9)) {
                    if (!ChatHelper.isOnline(appContext)) {
                        showScreen(7, false,false, null);
                        return;
                    }
                    if (hasAllPermissions()) {
                        showScreen(5, true, false, null);
                    } else {
                        showScreen(4, true, false, null);
                    }
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd MM yyyy", Locale.ENGLISH);
                    String dt = sdf.format(c.getTime());
                    String time = String.format(getResources().getString(R.string.timeTravel), dt);
                    ((TextView) findViewById(R.id.year)).setText(time);
                }
                break;
            }

            // The app settings page returns here. With all permissions held it moves to the start
            // screen; otherwise the permission button is enabled again.
            case SETTING_CALLBACK: {
                if (hasAllPermissions()) {
                    showScreen(5, true, false, null);
                } else {
                    TextView permissionsText = findViewById(R.id.permissions);
                    if (null!=permissionsText) {
                        permissionsText.setClickable(true);
                        permissionsText.setEnabled(true);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * In landscape the description block is hidden and in portrait it is shown again, but only
     * once the terms have been agreed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (termsAgreed) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                LinearLayout desc = findViewById(R.id.iloeDesc);
                if (null != desc)
                    desc.setVisibility(View.GONE);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                LinearLayout desc = findViewById(R.id.iloeDesc);
                if (null != desc)
                    desc.setVisibility(View.VISIBLE);
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Window flags are set first, then preferences and theme, and the layout only after setTheme
     * so it inflates with the chosen style.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        prefs = getSharedPreferences("iloeSettings", Context.MODE_PRIVATE);
        if (prefs.contains("night")) {
            nightMode = prefs.getBoolean("night", nightMode);
        } else {
            // Without a saved choice, night mode covers hours 20 through 5: 20:00 gives night and
            // 06:00 gives day.
            int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if ( (hours > 19) || (hours < 6)) {
                nightMode = true;
            }
        }

        if (nightMode)
            setTheme(R.style.iloeNaughty);
        else
            setTheme(R.style.iloePassion);

        Uri data = getIntent().getData();
        if (data!=null) {
            String path = data.getPath();
            // A link whose path is /privacy shows only the terms layout and returns before
            // appContext, themeColor or any chat state is set.
            if (path.equals("/privacy")) {
                setContentView(R.layout.iloeterms);
                return;
            }
        }

        setContentView(R.layout.main);
        // Temporary media left by an earlier run is removed at start-up.
        deleteTempFiles();

        themeColor = ContextCompat.getColor(this, (nightMode ? R.color.colorIconsNaughty : R.color.colorIcons));
        appContext = getApplicationContext();
        if (prefs.contains("color")) {
            themeColor = prefs.getInt("color", themeColor);
        }

        sdkVersion = Build.VERSION.SDK_INT;

        ChatHelper.setChatState(0);
        // Chat state starts at 0 for every new activity instance.
        endpoint = ChatHelper.getDeviceId(appContext) + ChatHelper.getSuffix();

        // The app starts normally only when the package name equals ChatHelper.getValue(0) and
        // ChatHelper.isModified returns false. Otherwise screen 16 shows, and neither the sensors
        // nor the terms check run.
        if (appContext.getPackageName().equals(ChatHelper.getValue(0)) && !ChatHelper.isModified(appContext)) {
            hasCompass = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
            if (hasCompass) {
                // The SampleCollector takes its interval, window size and classifier from a
                // default Options object; CompositeSensor reports back through the callbacks
                // below.
                SampleCollector.Options options = new SampleCollector.Options();
                SampleCollector shakeSensor = new SampleCollector(options.intervalMs, options.windowSize, options.classifier);
                SensorCallback sensorCallback = new SensorCallback() {
                    @Override
                    public void onReady() {
                        // Each callback returns early once the activity is finishing, so late
                        // sensor results do not touch a closing activity.
                        if (isFinishing())
                            return;
                        sensorsReady = true;
                    }

                    @Override
                    public void onDone(boolean hasShake) {
                        if (isFinishing())
                            return;
                        shakeEnabled = hasShake;
                        gotReading = true;
                        // A connect that was waiting on the reading resumes here.
                        if (pendingRetry)
                            tryConnect();
                    }

                    @Override
                    public void onFail() {
                        if (isFinishing())
                            return;
                        Toast.makeText(appContext, resolveText(R.string.failGetMag), Toast.LENGTH_SHORT).show();
                    }
                };
                CompositeSensor combined = new CompositeSensor(shakeSensor);
                combined.start(appContext, sensorCallback);
            }
            // Terms agreed on an earlier run skip the rules screen 14 and go straight to the clock
            // and network checks.
            if (prefs.contains("agreeTerms050818")) {
                termsAgreed = prefs.getBoolean("agreeTerms050818", false);
            }
            if (termsAgreed) {
                checkAgeAndTerms();
                return;
            }
            showScreen(14, false,false, null);
            return;
        }
        showScreen(16, false,false, null);
    }

    /**
     * super.onDestroy runs first. Pending work is then cancelled, the session id cleared, and
     * ChatHelper released and shut down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelPendingWork();

        ChatHelper.setSessionId(null);
        ChatHelper.release();
        ChatHelper.shutdown();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results of the request made in iloePerm; other request codes are ignored.
        if (requestCode != PERMISSION_CALLBACK_CONSTANT)
            return;

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            // Anything but PERMISSION_DENIED counts as granted, and the matching granted and
            // denied icons are swapped; other permissions in the result are skipped.
            boolean granted = grantResults[i] != PackageManager.PERMISSION_DENIED;
            int grantedResourceId;
            int deniedResourceId;
            switch (permission) {
                case "android.permission.CAMERA":
                    permissionGranted[0] = granted;
                    grantedResourceId = R.id.camgrant;
                    deniedResourceId = R.id.camden;
                    break;
                case "android.permission.RECORD_AUDIO":
                    permissionGranted[1] = granted;
                    grantedResourceId = R.id.micgrant;
                    deniedResourceId = R.id.micden;
                    break;
                default:
                    continue;
            }
            if (granted) {
                findViewById(deniedResourceId).setVisibility(View.INVISIBLE);
                findViewById(grantedResourceId).setVisibility(View.VISIBLE);
            } else {
                findViewById(deniedResourceId).setVisibility(View.VISIBLE);
                findViewById(grantedResourceId).setVisibility(View.INVISIBLE);
            }
        }
        // With both granted it goes straight to the start screen.
        if (permissionGranted[0] && permissionGranted[1]) {
            showScreen(5, true, false, null);
            return;
        }
        // Assumed permanent until some denied permission still allows a rationale;
        // shouldShowRequestPermissionRationale returns false once the user has chosen not to be
        // asked again.
        permanentlyDenied = true;

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (!permissionGranted[i] && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                    && ("android.permission.CAMERA".equals(permission) || "android.permission.RECORD_AUDIO".equals(permission))) {
                permanentlyDenied = false;
            }
        }

        // move the intro flipper on when the shown permission is granted
        ViewFlipper startFlip = findViewById(R.id.startFlip);
        if (startFlip != null) {

            // The checked radio button's position is the flipper page index and also the
            // permissionGranted index. The page advances only when its own permission was granted,
            // and the radio button for the new page is then checked.
            RadioGroup radioGroup = findViewById(R.id.indicate);
            int radioButtonID = radioGroup.getCheckedRadioButtonId();
            View radioButton = radioGroup.findViewById(radioButtonID);
            int idx = radioGroup.indexOfChild(radioButton);

            if (permissionGranted[idx]) {
                Animation animFlipInNext = AnimationUtils.loadAnimation(appContext, R.anim.next_in);
                Animation animFlipOutNext = AnimationUtils.loadAnimation(appContext, R.anim.next_out);
                startFlip.setInAnimation(animFlipInNext);
                startFlip.setOutAnimation(animFlipOutNext);
                startFlip.showNext();
                RadioButton radioBtn = (RadioButton) radioGroup.getChildAt(startFlip.getDisplayedChild());
                radioBtn.setChecked(true);
            }
        }

        // When permanently denied, the button becomes a settings button with the "denied" drawable
        // and a toast is shown. In either case it is enabled again.
        TextView reqs = findViewById(R.id.permissions);
        if (permanentlyDenied == true) {
            reqs.setText(resolveText(R.string.setting));
            int resID = getResources().getIdentifier("denied", "drawable", getPackageName());
            Drawable settingd = ContextCompat.getDrawable(appContext, resID);
            reqs.setBackground(settingd);
            Toast.makeText(this, resolveText(R.string.getAccessSetting), Toast.LENGTH_SHORT).show();
        }
        reqs.setClickable(true);
        reqs.setEnabled(true);
    }

    /**
     * Rebuilds the three-dot loader on every resume when the current layout has a load container,
     * replacing any earlier one.
     */
    @Override
    protected void onResume() {
        super.onResume(); // Always call the superclass method first
        RelativeLayout loadCont = findViewById(R.id.load);
        View load = null;
        if (null == loadCont)
            return;
        loadCont.removeAllViews();
        load = getLayoutInflater().inflate(R.layout.load02, loadCont, false);
        startLoadingAnimation(load);

        loadCont.addView(load);
    }

    public void openTerms(View click) {
        Intent intent = new Intent(this, iloeTerms.class);
        startActivity(intent);
    }

    /**
     * Audio row click handler. The listener is removed so the row cannot be started twice.
     * clearPlayback runs before playingView is set, so the previous audio row, not this one, is
     * marked deleted. A remote row is downloaded, decrypted into a mediaFileFor(2) file and
     * played; a local one plays its recorded file directly.
     */
    public void playAudio(final View auPlay) {
        auPlay.setOnClickListener(null);
        auPlay.setClickable(false);

        View audioTagV = auPlay.findViewById(R.id.wave);
        AudioTag audioTag = (AudioTag)audioTagV.getTag();

        clearPlayback();
        playingView = auPlay;
        final View blinkView;

        if (audioTag.remote) {
            final File play = mediaFileFor(4);

            blinkView = auPlay.findViewById(R.id.blink);
            if (blinkView != null) {
                blinkView.setScaleX(1);
                // The blink overlay starts at full width and, with its pivot at the wave view's
                // width, shrinks toward that edge as progress grows: 40 percent gives scale 0.6.
                blinkView.setPivotX(audioTagV.getWidth());
            }

            String downloadURL = String.format(ChatHelper.getValue(4), ChatHelper.getValue(5),
                    String.format(ChatHelper.getValue(12), audioTag.path));
            // audioTag.url is the key from the message. The decrypted copy is played with
            // remote true.
            downloadTask = new FileDownloadTask(downloadURL, play.getAbsolutePath(), audioTag.url, new FileDownloadTask.DownloadCallback() {
                @Override
                public void onDownloaded(String filePath, String fileId) {
                    // The downloaded file is deleted once decrypted, leaving only the decrypted
                    // copy, which clearPlayback deletes later.
                    File secureCopy = mediaFileFor(2);
                    ChatHelper.decryptFile(ChatHelper.getSessionKey(), fileId, filePath, secureCopy.getAbsolutePath());
                    ChatHelper.deleteFile(filePath);

                    startAudioPlayback(auPlay, secureCopy.getAbsolutePath(), true);
                }

                @Override
                public void onProgress(int total) {
                    if (blinkView != null) {
                        blinkView.setScaleX(1 - total / 100f);
                    }
                }
            });
            downloadTask.execute();
        } else {
            // For a local row audioTag.path is the recording itself, so clearPlayback deletes it
            // once another playback starts.
            startAudioPlayback(auPlay, audioTag.path, false);
        }
    }

    /**
     * Video row click handler. It hides the countdown text, stops that countdown's task and
     * records the pending row and files for the VIDEOPLAYER_CALLBACK branch. A local video goes
     * straight to the player. A remote one shows a spinning progress bar while it downloads, then
     * is decrypted and opened.
     */
    public void playVideo(final View imgVideo) {
        imgVideo.setOnClickListener(null);
        imgVideo.setClickable(false);

        clearPlayback();

        final FrameLayout frm = (FrameLayout) imgVideo.getParent();
        TextView boomView = frm.findViewById(R.id.boom);
        if (boomView!=null) {
            boomView.setVisibility(View.INVISIBLE);
        }

        View videoImage = frm.findViewById(R.id.iloeVideo);
        VideoTag vTag = (VideoTag)videoImage.getTag();

        // stop timer
        for (int i = 0; i < timerTasks.size(); i++) {
            ViewTimerTask vtt = timerTasks.get(i);
            if (vtt.isForView(boomView)) {
                vtt.stop();
                break;
            }
        }


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
            }
        });

        pendingView = boomView;
        // For a local video, remoteName holds the path the player opens. It becomes pendingPath,
        // so the result branch deletes it after viewing.
        pendingTemp = vTag.localPath;
        if (vTag.remote==false) {
            pendingPath = vTag.remoteName;
            openVideoPlayer(vTag.remoteName, false);
            return;
        }

        // Wait state 7 covers the download; openVideoPlayer switches it to 6 when the player
        // starts.
        setWaitState(7);
        // loading
        final ProgressBar progressBar;

        final RelativeLayout rl = (RelativeLayout)imgVideo;
        // The video view's contents are replaced by the progress layout. Its progress drawable
        // takes the theme colour, and the whole bar turns once every 2000 ms.
        rl.removeAllViews();

        View load = getLayoutInflater().inflate(R.layout.iloeprogress, rl, false);

        rl.addView(load);
        progressBar = load.findViewById(R.id.progressBar);
        progressBar.getProgressDrawable().setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        RotateAnimation rotateAnimation1 = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation1.setRepeatCount(Animation.INFINITE);
        rotateAnimation1.setDuration(2000);
        progressBar.startAnimation(rotateAnimation1);

        // Set so clearPlayback marks this row deleted if the download is abandoned.
        loadingTarget = imgVideo;

        // downloading file
        final String name = vTag.remoteName;
        final File loading = mediaFileFor(4);

        String downloadURL = String.format(ChatHelper.getValue(4), ChatHelper.getValue(5), String.format(ChatHelper.getValue(12), name));
        downloadTask = new FileDownloadTask(downloadURL, loading.getAbsolutePath(), vTag.url, new FileDownloadTask.DownloadCallback() {
            @Override
            public void onProgress(int total) {
                progressBar.setProgress(total);
            }

            @Override
            public void onDownloaded(String filePath, String fileId) {
                // Cleared before the player opens, so clearPlayback no longer treats the row as
                // loading.
                loadingTarget = null;
                File localVideo = mediaFileFor(2);

                ChatHelper.decryptFile(ChatHelper.getSessionKey(), fileId, filePath, localVideo.getAbsolutePath());
                ChatHelper.deleteFile(filePath);

                iloeApp.this.runOnUiThread(new HideProgressBarSafely(progressBar));

                // The decrypted copy becomes pendingPath, which the player's result branch
                // deletes.
                pendingPath = localVideo.getAbsolutePath();
                openVideoPlayer(localVideo.getAbsolutePath(), true);
            }
        });
        downloadTask.execute();
    }

    public void returnMain(View backButton) {
        showScreen(5, true, false, null);
    }

    /**
     * Maps a secret button to a code (call 5, cast 2, lock 9, talk 1, watch 3) and sends it as "d"
     * in an "l" 1, "s" 0 query; an unknown id sends nothing.
     */
    public void secretClick(View secretButton) {
        int value = 0;
        switch (secretButton.getId()) {
            case R.id.call:
                value = 5;
                break;
            case R.id.cast:
                value = 2;
                break;
            case R.id.lock:
                value = 9;
                break;
            case R.id.talk:
                value = 1;
                break;
            case R.id.watch:
                value = 3;
                break;
            default:
                break;
        }
        if (value>0) {
            String msg = ChatHelper.buildQuery(new String[] {"l", "s", "d"},
                    new String[] {"1", "0", String.valueOf(value) });
            ChatHelper.send(msg);
        }
    }

    /**
     * Closes the panel, re-enables the text field and sends wait state 0 before building the wave
     * string from amplitudes. An empty wave sends nothing and keeps recordFile on disk; otherwise
     * the row gets the length in whole seconds.
     */
    public void sendAuRec(View sendAuRec) {
        final RelativeLayout rl = findViewById(R.id.audioRec);
        if (rl == null)
            return;

        rl.removeAllViews();
        rl.setVisibility(View.GONE);
        // msginput
        EditText msgText = findViewById(R.id.msgText);
        if (msgText!=null) msgText.setEnabled(true);
        setWaitState(0);
        // send
        String wave = ChatHelper.encodeWave(ChatHelper.buildWave(amplitudes));
        if (wave.equals("")) return;
        addAudioMessage(recordFile.getAbsolutePath(), wave, (int) (recordDuration / 1000), false, "");
    }

    /**
     * Send button handler with two roles: a field with text sends it, and an empty field starts a
     * voice recording. Text made only of spaces does neither, since "  " trims to nothing but has
     * length 2.
     */
    public void sendMSG(View sendMSG) {
        final EditText msgText = findViewById(R.id.msgText);
        if (msgText == null)
            return;

        String text = msgText.getText().toString();

        String trimmed = text.trim();
        if (trimmed.length() > 0) {
            // The typing reset is cancelled and waitState set to 0 locally, without sending a
            // state query.
            idleTimer.cancel();
            waitState = 0;
            canSend = false;
            // The trimmed text is encrypted with the session key and sent as "t" in an "l" 2
            // query; the row shows the plain trimmed text.
            String encrypted = ChatHelper.encrypt(ChatHelper.getSessionKey(), trimmed);
            String msg = ChatHelper.buildQuery(new String[] {"l", "t"},
                    new String[] {"2", encrypted });
            ChatHelper.send(msg);
            msgText.setText("");
            addTextMessage(trimmed, false);
            return;
        } else if (text.length() == 0) {
            // begin audio record
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard();
                }
            });

            msgText.setEnabled(false);
            // Any audio still playing is ended first, which also marks that row deleted.
            clearPlayback();
            final RelativeLayout rl = findViewById(R.id.audioRec);
            if (rl == null) {
                msgText.setEnabled(true);
                return;
            }

            // show the recording panel
            rl.removeAllViews();
            View recView = getLayoutInflater().inflate(R.layout.micrec, rl, false);

            rl.addView(recView);
            rl.setVisibility(View.VISIBLE);
            setWaitState(5);

            final TextView timeRec = recView.findViewById(R.id.micDuration);
            final ImageView balance = recView.findViewById(R.id.balance);

            // The recording goes to a mediaFileFor(2) file, so deleteTempFiles and
            // resetAudioRecorder can remove it.
            recordFile = mediaFileFor(2);

            stopRecording();

            try {
                // MediaRecorder needs this order: source, then output format, then encoder, rate,
                // bit rate and output file, then prepare and start. The settings give AAC at 44.1
                // kHz and 192 kbit/s in an MPEG-4 container.
                this.recorder = new MediaRecorder();
                this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                this.recorder.setAudioSamplingRate(44100);
                this.recorder.setAudioEncodingBitRate(192000);
                this.recorder.setOutputFile(recordFile.getAbsolutePath());

                // prepare to recording
                this.recorder.prepare();
                this.recorder.start();

                this.recordStartTime = System.currentTimeMillis();
                this.amplitudes.clear();

                this.recordTimer = new Timer();
                // RecordingTickTask first runs 100 ms after start and then every 100 ms.
                this.recordTimer.schedule(new RecordingTickTask(timeRec, balance), 100, 100);

                ProgressBar progressBar = recView.findViewById(R.id.progressBar);
                if (progressBar != null) {
                    // The progress bar runs linearly from 0 to 200 over 10 seconds.
                    ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", 0, 200);
                    animation.setDuration(10000);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.start();
                }
            } catch (IllegalStateException e) {
                // On failure, resetAudioRecorder deletes the prepared file and closes the panel.
                e.printStackTrace();
                resetAudioRecorder();
            } catch (IOException e) {
                e.printStackTrace();
                resetAudioRecorder();
            }
        }
    }

    public void stopAuRec(View stopAudio) {
        finishRecording();
    }

    public void toQuit(View leave) {
        goHome();
    }

    /**
     * Countdown attached to a message view. Each timer tick posts CountdownTickRunnable with this
     * task on the UI thread; remaining starts at 21.
     */
    final class ViewTimerTask extends TimerTask {
        View targetView;
        List<String> filePaths;
        int remaining = 21;
        final iloeApp app = iloeApp.this;
        int mediaKind;

        ViewTimerTask(View view, List<String> filePaths, int mediaKind) {
            this.targetView = view;
            this.filePaths = filePaths;
            this.mediaKind = mediaKind;
        }

        @Override
        public void run() {
            runOnUiThread(new CountdownTickRunnable(this));
        }

        /**
         * Cancels the task and removes it from timerTasks, so a caller iterating that list must
         * stop, or go backwards, after calling it.
         */
        final void stop() {
            cancel();
            timerTasks.remove(this);
        }

        final boolean isForView(View view) {
            return targetView==view;
        }
    }

    /**
     * Tag on an audio row's wave view. playAudio uses path as the download name for a remote row
     * or the file to play for a local one, and url as the download key. tint is the colour the
     * wave bars currently have, which applyThemeColor compares and updates.
     */
    final class AudioTag {
        String path;
        int tint;
        boolean remote;
        String url;

        AudioTag(String path, int tint, boolean remote, String url) {
            this.path = path;
            this.tint = tint;
            this.remote = remote;
            this.url = url;
        }
    }

    /**
     * Tag on a video row's image. playVideo uses remoteName as the download name, or as the file
     * to play for a local video. It uses localPath as the extra file to delete and url as the
     * download key.
     */
    final class VideoTag {
        String remoteName;
        String localPath;
        boolean remote;
        String url;

        VideoTag(String remoteName, String localPath, boolean remote, String url) {
            this.remoteName = remoteName;
            this.localPath = localPath;
            this.remote = remote;
            this.url = url;
        }
    }

    /**
     * Per-row tag in the chat list: type 1 text, 2 photo, 3 video, 4 audio. incoming marks peer
     * rows, and time holds the shown time text used for grouping.
     */
    private final class MessageTag {
        int type;
        boolean incoming;
        String time;

        MessageTag(int type, boolean incoming, String time) {
            this.type = type;
            this.incoming = incoming;
            this.time = time;
        }
    }

    /**
     * Recording tick; each run posts AmplitudeTickRunnable with this task on the UI thread, and
     * ticks starts at 0.
     */
    final class RecordingTickTask extends TimerTask {
        TextView durationView;
        ImageView levelView;
        int ticks = 0;
        final iloeApp app = iloeApp.this;

        RecordingTickTask(TextView durationView, ImageView levelView) {
            this.durationView = durationView;
            this.levelView = levelView;
        }

        @Override
        public void run() {
            runOnUiThread(new AmplitudeTickRunnable(this));
        }
    }

    /**
     * Timer task that posts TimerTickRunnable on the UI thread. stopIfDone cancels it once
     * finished has been set, then clears the flag.
     */
    final class BlinkTask extends TimerTask {
        TextView timerView;
        int secondsLeft;
        boolean finished;

        BlinkTask(TextView textView, int cnt) {
            timerView = textView;
            secondsLeft = cnt;
        }

        @Override
        public void run() {
            runOnUiThread(new TimerTickRunnable(this));
        }

        final void stopIfDone() {
            if (finished) {
                cancel();
                finished = false;
            }
        }
    }
}
