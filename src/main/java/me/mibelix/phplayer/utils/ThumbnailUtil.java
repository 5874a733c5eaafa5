/*
 * Fetches a MediaStore thumbnail for a video id, logging when none is available.
 */
package me.mibelix.phplayer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

public class ThumbnailUtil {

    /**
     * 获取视频文件截图
     *
     * @param context
     * @param videoId 视频的id
     * @return 返回获取的缩略图
     */
    public static Bitmap getThumbnail(Context context, long videoId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Requests the small MINI_KIND thumbnail with default decoding options.
        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), videoId, MediaStore.Video.Thumbnails.MINI_KIND, options);
        // A null result is only logged and is still returned, so callers must accept null.
        if (bitmap == null) {
            Log.e("TAG", "bitmap == null");
        }

        return bitmap;
    }
}
