/*
 * Builds the list screen in onCreate by querying the media store once through VideoScanUtil and
 * handing that fixed list to a VideoAdapter on a two-column grid. Its options menu has one entry,
 * which starts SettingsActivity.
 */
package me.mibelix.phplayer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import me.mibelix.phplayer.R;
import me.mibelix.phplayer.adapter.VideoAdapter;
import me.mibelix.phplayer.utils.VideoScanUtil;

/**
 * The launcher: the media store's videos in two columns. Tapping one opens PlayerActivity.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Two columns, as VideoAdapter sizes each thumbnail to half the screen width.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // The query runs once, here on the UI thread. Videos added later appear only when the
        // activity is created again.
        recyclerView.setAdapter(new VideoAdapter(this, VideoScanUtil.getVideoList(this)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only one menu item exists, so any selection is treated as settings without checking the
        // item id.
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }
}
