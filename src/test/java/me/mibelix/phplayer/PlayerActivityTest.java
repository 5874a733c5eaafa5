/*
 * Drives PlayerActivity under Robolectric against real libmpv. Each test opens one of Host's clips
 * through Host.play and waits on the main looper until the file name label shows the clip. It then
 * acts through clicks and touch events, and checks both the views and mpv's properties read
 * through PlayerCore. controller and activity are set by open and torn down by close after every
 * test, so mpv is released even when a test fails early.
 */
package me.mibelix.phplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import me.mibelix.phplayer.activity.PlayerActivity;
import me.mibelix.phplayer.player.PlayerCore;
import me.mibelix.phplayer.view.BatteryView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Each player job with real libmpv playing clips that ffmpeg made.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;

    /**
     * clip is a bare name such as "clip1"; the .mp4 suffix is added here.
     */
    private void open(String clip) throws Exception {
        File path = new File(Host.clips(), clip + ".mp4");
        controller = Host.play(new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("path", path.getPath()));
        activity = controller.get();
        // The label matching the clip is the sign that the player has loaded the file. Tests act
        // only after it.
        waitFor(clip);
    }

    private void waitFor(String clip) throws Exception {
        // The name label is compared to the name without its extension, with a 10 s wall-clock
        // limit.
        assertTrue(Host.idleUntil(() -> clip.equals(text(R.id.file_name_tv)), 10000));
    }

    @After
    public void close() {
        // The null check covers a failure inside open before Host.play returned. The isDestroyed
        // check skips tests that already destroyed the activity themselves.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Generic, so callers get the view type they assign to without a cast.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Sends a touch gesture through these points, stepMillis apart, then lifts the finger. */
    private void swipe(View target, long stepMillis, float... xy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            target.dispatchTouchEvent(MotionEvent.obtain(down, down + i / 2 * stepMillis, action, xy[i], xy[i + 1], 0));
        }
        int n = xy.length;
        target.dispatchTouchEvent(MotionEvent.obtain(down, down + n / 2 * stepMillis, MotionEvent.ACTION_UP, xy[n - 2], xy[n - 1], 0));
        // Runs any work the gesture posted to the main looper before the test checks views or mpv.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int timePos() {
        // Whole seconds. As glueErrorsAreHarmless shows, an unknown property reads as 0 through
        // this getter.
        return PlayerCore.getPropertyInt("time-pos");
    }

    @Test
    public void opensAndPlays() throws Exception {
        open("clip1");
        // Once the file is open, the loading view is hidden and the seek bar's max is the duration
        // in seconds, 3 for clip1.
        assertEquals(View.INVISIBLE, view(R.id.loading).getVisibility());
        assertEquals(3, ((SeekBar) view(R.id.video_progress)).getMax());
        assertEquals((int) PlayerCore.getPropertyInt("volume"), ((ProgressBar) view(R.id.audio_progress)).getProgress());
        // The position label reads current/total in mm:ss. Either 00:01 or 00:02 is accepted,
        // since the second reached at check time varies.
        assertTrue(Host.idleUntil(() -> text(R.id.time_pos_tv).matches("00:0[12]/00:03"), 5000));
        // Only the shape of two two-digit groups is checked, not the value.
        assertTrue(text(R.id.time_tv).matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void glueErrorsAreHarmless() throws Exception {
        open("clip3");
        // Errors come back as values: a negative code from setOption, and null or 0 from the
        // property getters for an unknown name.
        assertTrue(PlayerCore.setOption("no-such-option", "1") < 0);
        assertNull(PlayerCore.getPropertyString("no-such-property"));
        assertEquals(0, (int) PlayerCore.getPropertyInt("no-such-property"));
        // No GL context exists here: initGL makes no render context, and playback goes on.
        PlayerCore.initGL(view(R.id.video_view));
        PlayerCore.draw();
        // Playback must still advance after initGL and draw ran without a context.
        assertTrue(Host.idleUntil(() -> timePos() >= 1, 5000));
    }

    @Test
    public void playPauseTogglesMpvAndTheIcon() throws Exception {
        open("clip3");
        ImageView button = view(R.id.play_pause_iv);
        // Each click flips mpv's pause property and swaps the icon. The icon is identified by the
        // resource its drawable was created from.
        button.performClick();
        assertTrue(PlayerCore.getPropertyBoolean("pause"));
        assertEquals(R.drawable.player_play, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertFalse(PlayerCore.getPropertyBoolean("pause"));
        assertEquals(R.drawable.player_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void nextPlaysTheNextFileAndWraps() throws Exception {
        open("clip2");
        // clip2 moves to clip3, then clip3 wraps to clip1, because the list holds the three clips
        // in name order.
        view(R.id.next_iv).performClick();
        waitFor("clip3");
        view(R.id.next_iv).performClick();
        waitFor("clip1");
        // The end events of the replaced files did not close the player.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fileListPanelSlidesAndPlaysTheTappedFile() throws Exception {
        open("clip1");
        View panel = view(R.id.file_list_layout);
        view(R.id.file_list_iv).performClick();
        // The panel animates, so idling the looper for a second lets the animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // When open, the panel is translated by minus its own width and its left edge lies inside
        // the window. When closed, it is translated by plus its width.
        assertEquals(-panel.getWidth(), panel.getTranslationX(), 0.5f);
        assertTrue(panel.getLeft() + panel.getTranslationX() < activity.getWindow().getDecorView().getWidth());

        RecyclerView list = view(R.id.recycler_view);
        // Row 2 of the panel's list is clip3, in the same name order as the media store.
        list.getChildAt(2).performClick();
        waitFor("clip3");
        // Replacing the file must not count as reaching its end, which by default closes the
        // player.
        assertFalse(activity.isFinishing());

        view(R.id.close_iv).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(panel.getWidth(), panel.getTranslationX(), 0.5f);
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        open("clip3");
        // Pausing keeps time-pos fixed after the seek, so the exact-second comparison below can
        // hold.
        view(R.id.play_pause_iv).performClick();
        SeekBar seekBar = view(R.id.video_progress);
        float y = seekBar.getHeight() / 2f;
        // Drags from 30% to 60% of the bar's width in 50 ms steps. On the 20 s clip the progress
        // lands near 12, and 5 is a loose lower bound.
        swipe(seekBar, 50, seekBar.getWidth() * 0.3f, y, seekBar.getWidth() * 0.6f, y);
        int second = seekBar.getProgress();
        assertTrue(second >= 5);
        // mpv must report the very second the bar shows, which proves the drop seeked there.
        assertTrue(Host.idleUntil(() -> timePos() == second, 5000));
    }

    @Test
    public void horizontalFlingSeeksRelative() throws Exception {
        open("clip3");
        view(R.id.play_pause_iv).performClick();
        View video = view(R.id.video_view);
        // The finger moves 290 px to the right in 10 ms steps, a fast horizontal fling that seeks
        // forward. The second swipe mirrors it to seek back.
        swipe(video, 10, 10, 200, 150, 200, 300, 200);
        assertTrue(Host.idleUntil(() -> timePos() >= 5, 5000));
        int forward = timePos();
        swipe(video, 10, 300, 200, 150, 200, 10, 200);
        // Only the direction of the seek is checked, not its size.
        assertTrue(Host.idleUntil(() -> timePos() < forward, 5000));
    }

    @Test
    public void verticalSwipesSetVolumeAndBrightness() throws Exception {
        open("clip3");
        View video = view(R.id.video_view);
        ProgressBar volumeBar = view(R.id.audio_progress);
        ProgressBar brightnessBar = view(R.id.brightness_progress);
        // Ten pixels from the right screen edge counts as the right part; x = 10 below counts as
        // the left.
        float right = activity.getResources().getDisplayMetrics().widthPixels - 10;

        // Right part, finger down: volume falls by the travel; the overlay hides on lift.
        swipe(video, 100, right, 100, right, 140, right, 180);
        int volume = PlayerCore.getPropertyInt("volume");
        // The finger travels 80 px down. The test only needs the volume to land strictly between 0
        // and 100, and the bar to match mpv.
        assertTrue(volume < 100 && volume > 0);
        assertEquals(volume, volumeBar.getProgress());
        assertEquals(View.INVISIBLE, view(R.id.audio_layout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.percent_tv).getVisibility());
        // Finger up far: capped at 100.
        swipe(video, 100, right, 400, right, 300, right, 10);
        // A 390 px upward move would pass 100, so reading exactly 100 shows the cap.
        assertEquals(100, (int) PlayerCore.getPropertyInt("volume"));
        assertEquals(100, volumeBar.getProgress());

        // Left part: down floors the window brightness at 1, far up caps it at 255.
        swipe(video, 100, 10, 100, 10, 140, 10, 180);
        assertEquals(1, brightnessBar.getProgress());
        // Window brightness is progress / 255, so progress 1 gives 1/255 and progress 255 gives
        // 1.0.
        assertEquals(1 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // Moves 600 px up in four steps, more than the whole range, to reach the cap.
        swipe(video, 100, 10, 400, 10, 200, 10, 0, 10, -200);
        assertEquals(255, brightnessBar.getProgress());
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // As with volume, the brightness overlay hides when the finger lifts.
        assertEquals(View.INVISIBLE, view(R.id.brightness_layout).getVisibility());
    }

    @Test
    public void singleTapTogglesHeaderAndFooter() throws Exception {
        open("clip3");
        View video = view(R.id.video_view);
        // A single point is a tap. The first tap hides header and footer, and the second brings
        // them back.
        swipe(video, 10, 100, 100);
        assertEquals(View.INVISIBLE, view(R.id.header_layout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.footer_layout).getVisibility());
        swipe(video, 10, 100, 100);
        assertEquals(View.VISIBLE, view(R.id.header_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.footer_layout).getVisibility());
    }

    @Test
    public void batteryLevelIsShownInPercent() throws Exception {
        // The broadcast is sticky and sent before open, so the receiver the player registers gets
        // it on registration. Level 45 on scale 50 gives 45 * 100 / 50 = 90 percent.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        open("clip1");
        // power is private with no getter, so it is read by reflection.
        Field power = BatteryView.class.getDeclaredField("power");
        power.setAccessible(true);
        assertEquals(90, power.get(view(R.id.battery)));
    }

    @Test
    public void endOfFileExitsByDefault() throws Exception {
        open("clip1");
        // With no end_action saved, the player finishes itself when the 3 s clip ends.
        assertTrue(Host.idleUntil(activity::isFinishing, 10000));
    }

    @Test
    public void endOfFilePlaysTheNextWhenSet() throws Exception {
        // commit() writes synchronously, so the value is stored before PlayerActivity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("end_action", "Next").commit();
        open("clip1");
        // The end of clip1 now moves on to clip2 instead of finishing the activity.
        waitFor("clip2");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavingPausesAndClosingFreesThePlayer() throws Exception {
        open("clip3");
        // The lifecycle drives mpv: pause() sets its pause property and resume() clears it.
        controller.pause();
        assertTrue(PlayerCore.getPropertyBoolean("pause"));
        controller.resume();
        assertFalse(PlayerCore.getPropertyBoolean("pause"));
        controller.pause().stop().destroy();
        // After destroy, mpv reports no file name and no broadcast receiver stays registered.
        assertNull(PlayerCore.getPropertyString("filename"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
