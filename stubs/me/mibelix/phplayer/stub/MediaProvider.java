/*
 * Stand-in for Android's media provider: registered for MediaStore.AUTHORITY by the start and the
 * tests, it lists the video files in Environment.getExternalStorageDirectory(), with the duration
 * that Debian's ffprobe reads. It makes no thumbnails, so MediaStore's getThumbnail gives null.
 */
package me.mibelix.phplayer.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

public class MediaProvider extends ContentProvider {

    private static final String[] COLUMNS = {MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // The uri, selection, selectionArgs and sortOrder are all ignored, unlike Android's media
        // provider, which filters and orders by them. Every query returns the same top-level files
        // of the folder.
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        File[] files = Environment.getExternalStorageDirectory().listFiles(File::isFile);
        if (files == null) {
            return cursor;
        }
        Arrays.sort(files);
        // Rows come in file-name order, with ids counted from 1 again on each query. Android's ids
        // are stable keys of its media database instead.
        long id = 0;
        for (File file : files) {
            long duration = duration(file);
            if (duration < 0) {
                continue;
            }
            id++;
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(MediaStore.Video.Media._ID, id);
            row.add(MediaStore.Video.Media.DATA, file.getAbsolutePath());
            row.add(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
            row.add(MediaStore.Video.Media.SIZE, file.length());
            row.add(MediaStore.Video.Media.DURATION, duration);
        }
        return cursor;
    }

    /**
     * The duration in ms of a file with a video stream, or -1 for any other file.
     */
    private static long duration(File file) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v",
                    "-show_entries", "stream=codec_type:format=duration", "-of", "csv=p=0",
                    file.getAbsolutePath()).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            boolean video = false;
            long duration = -1;
            while ((line = reader.readLine()) != null) {
                if (line.equals("video")) {
                    video = true;
                } else if (line.matches("[0-9.]+")) {
                    duration = Math.round(Double.parseDouble(line) * 1000);
                }
            }
            process.waitFor();
            return video ? duration : -1;
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
