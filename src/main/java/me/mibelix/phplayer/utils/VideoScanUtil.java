/*
 * Reads every video row of the external media store into VideoInfo objects, and finds where a path
 * sits in such a list, so callers can go from a tapped path to a list position.
 */
package me.mibelix.phplayer.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import me.mibelix.phplayer.model.VideoInfo;

public class VideoScanUtil {

    /**
     * 获取媒体库中的视频列表
     */
    public static List<VideoInfo> getVideoList(Context context) {
        List<VideoInfo> list = new ArrayList<>();
        // The order of this array fixes the indices 0 to 4 read in the loop below. Reordering it
        // without changing the getters would put values into the wrong fields.
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA};
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor == null) {
            // A null cursor, as when no provider answers, gives an empty list rather than an
            // error.
            return list;
        }
        while (cursor.moveToNext()) {
            VideoInfo info = new VideoInfo();
            info.id = cursor.getLong(0);
            info.duration = cursor.getLong(1);
            info.size = cursor.getLong(2);
            info.name = cursor.getString(3);
            info.path = cursor.getString(4);
            list.add(info);
        }
        cursor.close();
        return list;
    }

    /**
     * 获取文件在列表中的位置, 不存在时返回 -1
     */
    public static int getFileIndex(String path, List<VideoInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            // Compares strings exactly, so the first match wins when a path appears twice. An
            // empty list gives -1 at once.
            if (list.get(i).path.equals(path)) {
                return i;
            }
        }
        return -1;
    }
}
