/*
 * Drives the list screen and the settings screen through their views, with Host's three clips as
 * the media store. The second test closes the loop by showing that a setting saved on the settings
 * screen changes how PlayerActivity configures mpv.
 */
package me.mibelix.phplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import me.mibelix.phplayer.activity.MainActivity;
import me.mibelix.phplayer.activity.PlayerActivity;
import me.mibelix.phplayer.activity.SettingsActivity;
import me.mibelix.phplayer.player.PlayerCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listShowsTheVideosAndATapOpensThePlayer() throws Exception {
        File clips = Host.clips();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted main-looper work before the rows are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // The app starts through PHApplication, which initializes AVOSCloud.
        assertTrue(activity.getApplication() instanceof PHApplication);
        RecyclerView list = activity.findViewById(R.id.recycler_view);

        // Three rows, one per clip. Row 1 is clip2 because the provider sorts by file name.
        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("clip2.mp4", Host.text(row, R.id.name));
        assertEquals("00:03", Host.text(row, R.id.duration));
        // The expected text is built as bytes / 1048576 with two decimals plus MB. For example,
        // 524288 bytes gives 0.50MB.
        assertEquals(String.format("%.2fMB", new File(clips, "clip2.mp4").length() / 1048576.0),
                Host.text(row, R.id.size));
        assertEquals("00:20", Host.text(list.getChildAt(2), R.id.duration));

        row.performClick();
        // Robolectric records the started intent instead of launching it, so no PlayerActivity is
        // created by this click.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The path extra carries the absolute path that the provider put in the DATA column.
        assertEquals(new File(clips, "clip2.mp4").getPath(), intent.getStringExtra("path"));
    }

    @Test
    public void settingsAreWhatThePlayerReads() throws Exception {
        File clips = Host.clips();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Item 0 is the only menu entry.
        shadowOf(main).clickMenuItem(0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView preferences = settings.getListView();
        // Row 0 opens a choice dialog. The assertion below shows that choice 1 saves "Next" as
        // end_action.
        preferences.performItemClick(preferences.getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        // Robolectric does not run the dismissal that the list posts, so it is done here.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 is clicked once, and the assertion below shows hardware_decoding is then stored as
        // false.
        preferences.performItemClick(preferences.getChildAt(1), 1, 1);

        // The defaults passed here apply only when nothing was saved, so matching the non-default
        // values proves the clicks wrote them.
        assertEquals("Next", PreferenceManager.getDefaultSharedPreferences(settings).getString("end_action", "Exit"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("hardware_decoding", true));

        ActivityController<PlayerActivity> player = Host.play(new Intent(RuntimeEnvironment.getApplication(),
                PlayerActivity.class).putExtra("path", new File(clips, "clip1.mp4").getPath()));
        // With hardware decoding off, the player has set mpv's hwdec property to no.
        assertEquals("no", PlayerCore.getPropertyString("hwdec"));
        // This test has no @After, so it tears the player down itself.
        player.pause().stop().destroy();
    }
}
