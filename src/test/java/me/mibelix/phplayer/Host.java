/*
 * Stand-in for the GL thread, display and sound card that PlayerActivity expects around it, and
 * the other host steps of the start and the tests: the media provider stand-in over a folder.
 */
package me.mibelix.phplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import me.mibelix.phplayer.activity.PlayerActivity;
import me.mibelix.phplayer.player.PlayerCore;
import me.mibelix.phplayer.stub.MediaProvider;
import me.mibelix.phplayer.view.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

public class Host {

    /** Serves the video files of this folder as the media store's. */
    public static void useVideos(File dir) {
        // MediaProvider lists the files of the external storage directory, so pointing that
        // directory at this folder decides what the media store holds. Do this before anything
        // queries it.
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        // Creates the provider and registers it under the media authority, so MediaStore content
        // URIs resolve to it in this test.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Kept in a static field and encoded only while it is null, so later calls reuse the same
     * folder.
     */
    private static File clips;

    /**
     * Serves three clips made once with ffmpeg: clip1.mp4 and clip2.mp4 of 3 s, clip3.mp4 of 20 s.
     */
    public static File clips() throws Exception {
        if (clips == null) {
            clips = Files.createTempDirectory("videos").toFile();
            // Seconds per clip, in the order of clip1 to clip3. The tests depend on this for list
            // order and for the 00:03 and 00:20 labels.
            int[] seconds = {3, 3, 20};
            for (int i = 0; i < seconds.length; i++) {
                // Each clip combines a lavfi test pattern at 160x120 and 10 fps with a sine tone
                // of the same length, encoded as MPEG-4 video and AAC audio. inheritIO sends
                // ffmpeg's errors to the test output.
                Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                        "testsrc=size=160x120:rate=10:duration=" + seconds[i], "-f", "lavfi", "-i",
                        "sine=duration=" + seconds[i], "-c:v", "mpeg4", "-c:a", "aac",
                        new File(clips, "clip" + (i + 1) + ".mp4").getPath()).inheritIO().start();
                // waitFor blocks until each encode ends, so every file is complete before anything
                // lists it.
                if (process.waitFor() != 0) {
                    throw new IllegalStateException("ffmpeg failed");
                }
            }
        }
        // Runs on every call, not only when the clips are made, so each caller gets the provider
        // registered for its own test.
        useVideos(clips);
        return clips;
    }

    /** Creates PlayerActivity from this intent, then plays as GLSurfaceView's GL thread would. */
    public static ActivityController<PlayerActivity> play(Intent intent) {
        ActivityController<PlayerActivity> controller =
                Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // With vo and ao set to null, mpv discards picture and sound, since the test machine has
        // neither a display nor a sound card.
        PlayerCore.setOption("vo", "null");
        PlayerCore.setOption("ao", "null");
        VideoView videoView = controller.get().findViewById(R.id.video_view);
        VideoView.VideoRenderer renderer = videoView.new VideoRenderer();
        // No GL context exists, so the GL objects passed are null. The size is the view's laid-out
        // size after setup().
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, videoView.getWidth(), videoView.getHeight());
        return controller;
    }

    /** The text of the TextView with this id under parent. */
    public static String text(View parent, int id) {
        // Throws if the id is missing or the view is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Runs the main looper in short steps until the condition holds; false after the timeout. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // idle() runs only the main-looper work that is due now; it does not move
            // Robolectric's clock forward.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The 20 ms sleep gives other threads time between checks. A timeout of zero or less
            // returns false without checking at all.
            Thread.sleep(20);
        }
        return false;
    }
}
