/*
 * Full-screen video player that drives a native player through PlayerCore's static property and
 * command calls. onCreate scans the video list, builds the views, creates the player and opens the
 * intent's path. That first open starts a thread that polls player events and posts file-loaded
 * and file-ended messages to a main-thread Handler. After the first load, a Timer posts a UI
 * refresh every 500 ms. The index current and the flags videoChangeByUser and running are shared
 * by the handler, the click listeners and the background threads.
 */
package me.mibelix.phplayer.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.mibelix.phplayer.Const;
import me.mibelix.phplayer.R;
import me.mibelix.phplayer.adapter.FileListAdapter;
import me.mibelix.phplayer.listener.OnItemClickListener;
import me.mibelix.phplayer.model.VideoInfo;
import me.mibelix.phplayer.player.PlayerCore;
import me.mibelix.phplayer.utils.BrightnessUtil;
import me.mibelix.phplayer.utils.TimeUtil;
import me.mibelix.phplayer.utils.VideoScanUtil;
import me.mibelix.phplayer.view.BatteryView;
import me.mibelix.phplayer.view.VideoView;

public class PlayerActivity extends Activity {

    private View headerLayout;
    private TextView fileNameTv;
    private TextView timeTv;

    private View footerLayout;

    private TextView percentTv;
    private View audioLayout;
    private View brightnessLayout;
    private ProgressBar audioProgressBar;
    private ProgressBar brightnessProgressBar;

    private ProgressBar loading;

    private FrameLayout fileListLayout;
    private ImageView fileListIv;
    private ImageView closeIv;
    private RecyclerView recyclerView;

    private DisplayMetrics displayMetrics;

    /**
     * Fling thresholds for seeking: horizontal travel must exceed minDistance pixels and
     * horizontal speed must exceed minVelocity pixels per second.
     */
    private int minDistance = 50;
    private int minVelocity = 10;

    private GestureDetector gestureDetector;

    private BatteryView batteryView;
    private Window window;

    /**
     * Registered for battery broadcasts in onCreate and unregistered in destroyPlayer.
     */
    BatteryReceiver batteryReceiver;

    private VideoView videoView;
    private SeekBar seekBar;
    private TextView timePosTv;
    private ImageView nextIv;
    private ImageView playPauseIv;
    private Handler handler;
    private Timer timer;

    /**
     * Videos found by VideoScanUtil; the adapter, the next button and auto-advance all index into
     * this list.
     */
    private List<VideoInfo> fileList;
    /**
     * Index of the playing file in fileList; openFile recomputes it from the path, so item clicks
     * keep it in step too.
     */
    private int current = 0;

    /**
     * Set just before a user-started switch so the handler skips the next file-end message once
     * instead of exiting or advancing; the handler clears it after that message.
     */
    private boolean videoChangeByUser = false;
    /**
     * Makes the 500 ms refresh timer get scheduled only on the first file-loaded message, not
     * again for each later file.
     */
    private boolean firstOpenFile = true;

    private TextView settingTv;

    /**
     * Volatile because the main thread writes it while the event thread and the timer thread read
     * it; clearing it stops both from posting.
     */
    private volatile boolean running;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_player);

        // Loaded before initView, which hands this list to the adapter.
        fileList = VideoScanUtil.getVideoList(this);

        initView();

        gestureDetector = new GestureDetector(this, new MyOnGestureListener());
        window = getWindow();

        // Starts the window at the system brightness so the brightness drag in onScroll begins
        // from the current level.
        BrightnessUtil.setWindowBrightness(window, BrightnessUtil.getSystemBrightness(this));

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Created before the handler because the file-loaded branch schedules the refresh task on
        // it.
        timer = new Timer();

        // Created on the main thread, so messages posted by the event thread and the timer thread
        // run here, where views may be touched.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == Const.MSG_FILE_LOADED) {
                    loading.setVisibility(View.INVISIBLE);
                    // The seek bar uses the same int units as the duration and time-pos
                    // properties, so a dragged progress value can be passed straight to an
                    // absolute seek.
                    int duration = PlayerCore.getPropertyInt("duration");
                    seekBar.setMax(duration);
                    fileNameTv.setText(PlayerCore.getPropertyString("filename/no-ext"));
                    audioProgressBar.setProgress(PlayerCore.getPropertyInt("volume"));
                    if (firstOpenFile) {
                        firstOpenFile = false;
                        // The first run comes 500 ms after the first load, then one every 500 ms;
                        // the task only posts a message and leaves view work to the handler.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (running){
                                    Message msg = new Message();
                                    msg.what = Const.MSG_UPDATE_UI;
                                    handler.sendMessage(msg);
                                }

                            }
                        }, 500, 500);
                    }

                } else if (msg.what == Const.MSG_UPDATE_UI) {
                    // Each tick reads the position again from the player, then refreshes the seek
                    // bar, the position/duration label and the header clock.
                    int pos = PlayerCore.getPropertyInt("time-pos");
                    seekBar.setProgress(pos);
                    String timePos = String.format("%s/%s", TimeUtil.formatTime(pos),
                            TimeUtil.formatTime(PlayerCore.getPropertyInt("duration")));
                    timePosTv.setText(timePos);
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                    String time = format.format(new Date());
                    timeTv.setText(time);

                } else if (msg.what == Const.MSG_FILE_END) {
                    // Any end_action other than the default "Exit" makes the list loop: the next
                    // file plays and the last wraps to the first.
                    String end_action = PreferenceManager.getDefaultSharedPreferences(PlayerActivity.this).getString("end_action", "Exit");
                    if (end_action.equals("Exit")) {
                        // A user-started switch also ends the old file; the flag keeps that end
                        // from closing the screen.
                        if (!videoChangeByUser) {
                            finish();
                        }
                        videoChangeByUser = false;
                    } else {
                        if (!videoChangeByUser) {
                            // Wraps past the last entry, e.g. with 3 files index 2 becomes 3,
                            // which equals the size and resets to 0.
                            current += 1;
                            if (fileList.size() == current) {
                                current = 0;
                            }
                            // Later files reuse the running player and event thread through
                            // loadfile.
                            openFile(fileList.get(current).path, false);
                        }
                        videoChangeByUser = false;
                    }

                }
            }
        };

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
        // right after registering and the battery view is filled at once.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, intentFilter);

        // The player must exist before openFile, whose first call starts the thread that polls
        // receiveEvent.
        createPlayer();

        String path = getIntent().getStringExtra("path");
        // true marks this as the first file, which starts the event thread.
        openFile(path, true);

    }

    private void initView() {
        headerLayout = findViewById(R.id.header_layout);
        fileNameTv = findViewById(R.id.file_name_tv);
        timeTv = findViewById(R.id.time_tv);

        footerLayout = findViewById(R.id.footer_layout);
        percentTv = findViewById(R.id.percent_tv);
        audioLayout = findViewById(R.id.audio_layout);
        brightnessLayout = findViewById(R.id.brightness_layout);

        seekBar = findViewById(R.id.video_progress);
        playPauseIv = findViewById(R.id.play_pause_iv);
        playPauseIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the pause state from the player rather than a local copy, so the toggle
                // stays right after onPause and onResume change it.
                boolean pause = PlayerCore.getPropertyBoolean("pause");
                if (pause){
                    PlayerCore.setPropertyBoolean("pause", false);
                    playPauseIv.setImageResource(R.drawable.player_pause);
                } else {
                    PlayerCore.setPropertyBoolean("pause", true);
                    playPauseIv.setImageResource(R.drawable.player_play);
                }
            }
        });
        nextIv = findViewById(R.id.next_iv);
        nextIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Raised before loading so the file-end message from the replaced file is
                        // ignored.
                        videoChangeByUser = true;
                        current += 1;
                        if (fileList.size() == current) {
                            current = 0;
                        }
                        // openFile recomputes current from the path, matching the index set here.
                        openFile(fileList.get(current).path, false);
                    }
                });

        timePosTv = findViewById(R.id.time_pos_tv);

        videoView = findViewById(R.id.video_view);
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the gesture detector first; the switch below only handles
                // the lift.
                gestureDetector.onTouchEvent(event);

                int action = event.getAction();

                switch (action) {
                    // Hides the overlays that onScroll shows once the finger lifts.
                    case MotionEvent.ACTION_UP:
                        if (audioLayout.getVisibility() == View.VISIBLE)
                            audioLayout.setVisibility(View.INVISIBLE);

                        if (brightnessLayout.getVisibility() == View.VISIBLE)
                            brightnessLayout.setVisibility(View.INVISIBLE);

                        if (percentTv.getVisibility() == View.VISIBLE)
                            percentTv.setVisibility(View.INVISIBLE);
                        break;

                    default:
                        break;
                }

                // Consuming every event keeps the move and up events of the gesture coming to this
                // listener.
                return true;
            }
        });

        seekBar.setClickable(true);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The timer's setProgress calls arrive with fromUser false, so only drags seek and
                // the refresh never triggers its own seek.
                if (fromUser) {
                    // Seeks to the progress value as an absolute, exact position.
                    PlayerCore.command(new String[]{"seek", String.valueOf(progress), "absolute+exact"});
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        loading = findViewById(R.id.loading);

        audioProgressBar = findViewById(R.id.audio_progress);
        brightnessProgressBar = findViewById(R.id.brightness_progress);
        // Uses the same scale as the window brightness that onScroll changes.
        brightnessProgressBar.setProgress(BrightnessUtil.getSystemBrightness(this));

        fileListLayout = findViewById(R.id.file_list_layout);
        fileListIv = findViewById(R.id.file_list_iv);
        fileListIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets translationX to minus the layout's width, sliding it one width left of its
                // untranslated place.
                fileListLayout.animate().translationX(-fileListLayout.getWidth())
                        .setInterpolator(new DecelerateInterpolator()).start();
            }
        });

        closeIv = findViewById(R.id.close_iv);
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets translationX to plus its width, one width right of its untranslated place
                // rather than back to zero.
                fileListLayout.animate().translationX(fileListLayout.getWidth())
                        .setInterpolator(new DecelerateInterpolator()).start();
            }
        });
        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        FileListAdapter adapter = new FileListAdapter(this, fileList);
        // A picked item loads by path; openFile finds its index in the list.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(String path) {
                videoChangeByUser = true;
                openFile(path, false);
            }
        });
        recyclerView.setAdapter(adapter);

        batteryView = findViewById(R.id.battery);
    }

    /**
     * Creates and initializes the player, chooses hardware decoding from the settings and
     * registers the properties the player reports on.
     */
    private void createPlayer() {
        PlayerCore.create();
        PlayerCore.init();
        // Hardware decoding is on unless the "hardware_decoding" setting is turned off; on maps to
        // the mediacodec decoder and off to "no".
        boolean hardwareDecoding = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hardware_decoding",true);
        PlayerCore.setOption("hwdec",hardwareDecoding ? "mediacodec" : "no");
        // 第二个参数为 mpv 的属性格式编号
        PlayerCore.observeProperty("time-pos", 4);
        PlayerCore.observeProperty("duration", 4);
        PlayerCore.observeProperty("pause", 3);
        PlayerCore.observeProperty("track-list", 0);
    }

    /**
     * Releases the GL side before the player itself and also unregisters the battery receiver, so
     * it must run only once, after onCreate registered it.
     */
    private void destroyPlayer() {
        PlayerCore.destroyGL();
        PlayerCore.destroy();
        unregisterReceiver(batteryReceiver);
    }

    /**
     * 打开文件
     *
     * @param path           视频文件路径
     * @param initialization 是否是加载完成前的第一个文件
     */
    public void openFile(String path, boolean initialization) {
        // The spinner stays until the handler hides it on the file-loaded message.
        loading.setVisibility(View.VISIBLE);
        // Keeps current in step with whatever path is opened, whichever control opened it.
        current = VideoScanUtil.getFileIndex(path,fileList);
        // Only the first open starts the event thread and goes through the video view; later opens
        // use loadfile.
        if (initialization) {
            running = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Calls receiveEvent in a loop until running is cleared; event ids other than
                    // 7 and 8 are dropped.
                    while (running) {
                        int eventId = PlayerCore.receiveEvent();
                        switch (eventId) {
                            case 7: // mpv 文件播放结束事件
                                Message message = new Message();
                                message.what = Const.MSG_FILE_END;
                                // Posts to the main-thread handler since views can't be touched
                                // from this thread.
                                handler.sendMessage(message);
                                break;
                            case 8: // mpv 文件加载完成事件
                                message = new Message();
                                message.what = Const.MSG_FILE_LOADED;
                                handler.sendMessage(message);
                                break;
                        }
                    }
                }
            }).start();
            videoView.openFile(path);
        } else {
            // Loads the path on the already running player; its loaded and end events still arrive
            // through the same event thread.
            PlayerCore.command(new String[]{"loadfile", path});
        }

    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses while hidden. onResume always unpauses, even if the user had paused before
        // leaving, and shows the pause icon to match.
        PlayerCore.setPropertyBoolean("pause",true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlayerCore.setPropertyBoolean("pause",false);
        playPauseIv.setImageResource(R.drawable.player_pause);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing running lets the event thread leave its loop once its current receiveEvent
        // returns, and stops the timer task from posting.
        running = false;
        timer.cancel();
        destroyPlayer();
        // Messages still queued would read the released player.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Handles the video view's touches: taps toggle the bars, vertical drags change brightness or
     * volume, and horizontal flings seek.
     */
    class MyOnGestureListener implements GestureDetector.OnGestureListener {

        /**
         * 手指离开屏幕时触发
         *
         * @param e 手势事件信息
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Header and footer switch together; any state other than INVISIBLE counts as shown
            // and hides both.
            if (headerLayout.getVisibility() == View.INVISIBLE){
                headerLayout.setVisibility(View.VISIBLE);
                footerLayout.setVisibility(View.VISIBLE);
            } else {
                headerLayout.setVisibility(View.INVISIBLE);
                footerLayout.setVisibility(View.INVISIBLE);
            }
            return true;
        }

        /**
         * 手指按下屏幕时触发
         *
         * @param e 手势事件信息
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * 手指放在屏幕上不动时
         *
         * @param e 手势事件信息
         */
        @Override
        public void onShowPress(MotionEvent e) {

        }

        /**
         * 手指在屏幕上拖动时触发
         *
         * @param e1        按下手势事件信息
         * @param e2        当前手势事件信息
         * @param distanceX 水平方向上的滑动距离
         * @param distanceY 垂直方向上的滑动距离
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // e1 is the press that began the gesture, so the half of the screen is fixed by where
            // the finger first went down, even if it drifts across the middle.
            float startX = e1.getX();

            // Start points in the left half adjust brightness. The rest adjust volume.
            if (startX < displayMetrics.widthPixels / 2) {
                // distanceY is the previous minus the current y, so it is negative when the finger
                // moves down; the branch runs only when the move is more vertical than horizontal.
                if (Math.abs(distanceY) - Math.abs(distanceX) > 0 && distanceY < 0) {
                    // 左边屏幕，下划

                    brightnessLayout.setVisibility(View.VISIBLE);
                    percentTv.setVisibility(View.VISIBLE);
                    // The code treats brightness as 0 to 255: e.g. 120 with a 15 px move down
                    // gives 105, and a result at or below 0 is raised to 1.
                    float brightness = BrightnessUtil.getWindowBrightness(window) + distanceY;
                    if (brightness <= 0)
                        brightness = 1;
                    BrightnessUtil.setWindowBrightness(window, brightness);
                    brightnessProgressBar.setProgress((int) brightness);
                    // The percent is 105 / 255 * 100 = 41 after truncation; the format writes the
                    // percent sign before the number.
                    percentTv.setText(String.format("Brightness : %%%d", (int) (brightness / 255 * 100)));

                } else if (Math.abs(distanceY) - Math.abs(distanceX) > 0 && distanceY > 0) {
                    // 左边屏幕，上划

                    brightnessLayout.setVisibility(View.VISIBLE);
                    percentTv.setVisibility(View.VISIBLE);
                    // A 20 px move up from 240 gives 260, clamped to 255.
                    float brightness = BrightnessUtil.getWindowBrightness(window) + distanceY;
                    if (brightness >= 255)
                        brightness = 255;
                    BrightnessUtil.setWindowBrightness(window, brightness);
                    brightnessProgressBar.setProgress((int) brightness);
                    percentTv.setText(String.format("Brightness : %%%d", (int) (brightness / 255 * 100)));
                }

            } else {
                if (Math.abs(distanceY) - Math.abs(distanceX) > 0 && distanceY < 0) {
                    // 右边屏幕，下划

                    audioLayout.setVisibility(View.VISIBLE);
                    percentTv.setVisibility(View.VISIBLE);
                    // Volume is read back from the player at each step, so drags continue from its
                    // current value.
                    int volume = PlayerCore.getPropertyInt("volume");
                    // The compound assignment truncates the float sum toward zero: 50 with
                    // distanceY -3.7 gives 46.
                    volume += distanceY;
                    if (volume < 0) {
                        volume = 0;
                    }
                    PlayerCore.setPropertyInt("volume", volume);
                    audioProgressBar.setProgress(volume);
                    percentTv.setText(String.format("Volume : %%%d", volume));
                } else if (Math.abs(distanceY) - Math.abs(distanceX) > 0 && distanceY > 0) {
                    // 右边屏幕，上划

                    audioLayout.setVisibility(View.VISIBLE);
                    percentTv.setVisibility(View.VISIBLE);
                    int volume = PlayerCore.getPropertyInt("volume");
                    // E.g. 98 + 4.5 = 102.5, truncated to 102, then clamped to 100.
                    volume += distanceY;
                    if (volume > 100) {
                        volume = 100;
                    }
                    PlayerCore.setPropertyInt("volume", volume);
                    audioProgressBar.setProgress(volume);
                    percentTv.setText(String.format("Volume : %%%d", volume));
                }
            }

            return true;
        }

        /**
         * 按住屏幕时触发
         *
         * @param e 手势事件信息
         */
        @Override
        public void onLongPress(MotionEvent e) {

        }

        /**
         * 手指离开屏幕时，若发生了拖动，会强制触发
         *
         * @param e1        按下手势事件信息
         * @param e2        结束手势事件信息
         * @param velocityX 水平方向上的速度
         * @param velocityY 垂直方向上的速度
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Seeks only when horizontal travel exceeds vertical travel, exceeds
            // minDistance in the swipe direction, and the speed exceeds minVelocity.
            float distX = Math.abs(e1.getX() - e2.getX());
            // The seek length is the swipe's horizontal share of the screen width times the
            // duration.
            float distY = Math.abs(e1.getY() - e2.getY());

            if (distX - distY > 0 && e1.getX() - e2.getX() > minDistance
                    && Math.abs(velocityX) > minVelocity) {
                // 左划
                float seekDuration = -distX / displayMetrics.widthPixels * PlayerCore.getPropertyInt("duration");
                // Example: width 1080, distX 270, duration 600 gives -0.25 * 600 = -150, a
                // relative seek 150 back; the cast truncates toward zero.
                PlayerCore.command(new String[]{"seek", String.valueOf((int) seekDuration), "relative"});

            } else if (distX - distY > 0 && e2.getX() - e1.getX() > minDistance
                    && Math.abs(velocityX) > minVelocity) {
                // 右划
                float seekDuration = distX / displayMetrics.widthPixels * PlayerCore.getPropertyInt("duration");
                // Mirror of the left swipe: the same 270 px on a 1080 px screen seeks 150 forward.
                PlayerCore.command(new String[]{"seek", String.valueOf((int) seekDuration), "relative"});

            }

            return true;
        }


    }

    /**
     * Turns battery broadcasts into a percentage for the battery view.
     */
    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Integer percent of level over scale, e.g. level 45 of scale 50 gives 90; a
                // missing level reads as 0.
                batteryView.setPower(level * 100 / scale);
            }
        }
    }

}
