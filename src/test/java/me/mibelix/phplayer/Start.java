/*
 * Prints one line per listed video with its name, duration and size. It then follows the first
 * row's intent into the player and, after each second that passes without the player finishing,
 * prints the file name and position. With no rows it prints a notice and stops.
 */
package me.mibelix.phplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;

import me.mibelix.phplayer.activity.MainActivity;
import me.mibelix.phplayer.activity.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the app under Robolectric on the videos of the folder -Dvideos names. It shows
 * the list screen, taps the first row and plays that file until the player closes itself.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // The videos system property must be set; without it, new File(null) throws.
        Host.useVideos(new File(System.getProperty("videos")));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Runs posted work so the rows exist before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Only rows the RecyclerView has laid out are its children, so a long list prints just
        // those on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(Host.text(row, R.id.name) + "  " + Host.text(row, R.id.duration) + "  "
                    + Host.text(row, R.id.size));
        }
        if (list.getChildCount() == 0) {
            System.out.println("No videos found");
            return;
        }
        list.getChildAt(0).performClick();
        // Reuses the intent MainActivity built, so the player gets the same path extra as it would
        // from a real tap.
        Intent intent = shadowOf(main).getNextStartedActivity();

        ActivityController<PlayerActivity> player = Host.play(intent);
        PlayerActivity activity = player.get();
        // The loop has no overall limit, so it runs as long as the file plays, plus a line per
        // second of waiting.
        while (!Host.idleUntil(activity::isFinishing, 1000)) {
            System.out.println(Host.text(activity.getWindow().getDecorView(), R.id.file_name_tv) + "  "
                    + Host.text(activity.getWindow().getDecorView(), R.id.time_pos_tv));
        }
        System.out.println("The player closed itself at the end of the file");
        // Teardown runs after the loop, so the finished activity is still destroyed and its player
        // released.
        player.pause().stop().destroy();
    }
}
