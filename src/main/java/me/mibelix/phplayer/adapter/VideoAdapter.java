/*
 * Binds a list of VideoInfo records to RecyclerView rows that show a MediaStore thumbnail, the
 * name, the duration and the size. Tapping a row starts PlayerActivity with that row's file path
 * in the "path" extra. The constructor works out the thumbnail height once. onBindViewHolder then
 * copies each record into a recycled holder, including the path that the click listener reads when
 * the row is tapped.
 */
package me.mibelix.phplayer.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.mibelix.phplayer.R;
import me.mibelix.phplayer.activity.PlayerActivity;
import me.mibelix.phplayer.model.VideoInfo;
import me.mibelix.phplayer.utils.ThumbnailUtil;
import me.mibelix.phplayer.utils.TimeUtil;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    private Context context;
    private List<VideoInfo> list;
    private int imageWidth, imageHeight;

    public VideoAdapter(Context context, List<VideoInfo> list) {
        this.context = context;
        this.list = list;

        // The height is 0.6 of half the screen width. For a 1080 px wide screen, the width is 540
        // and the height is 324.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        this.imageWidth = dm.widthPixels / 2;
        this.imageHeight = (int) (imageWidth * 0.6);
    }

    @Override
    public VideoAdapter.VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoAdapter.VideoViewHolder holder, int position) {
        VideoInfo data = list.get(position);

        // Holders are recycled, so the path is reassigned on every bind. The click listener reads
        // this field at tap time, so it opens the record the row shows now.
        holder.path = data.path;
        // This mutates the existing layout params, so every preview gets the same height whatever
        // the bitmap's size.
        holder.previewIv.getLayoutParams().height = imageHeight;
        // The thumbnail is loaded on the calling thread during bind. It may be null, which clears
        // the image view.
        Bitmap thumb = ThumbnailUtil.getThumbnail(context, data.id);
        holder.previewIv.setImageBitmap(thumb);
        holder.nameTv.setText(data.name);
        // The duration is divided by 1000, dropping the remainder, to give the whole seconds that
        // TimeUtil expects.
        holder.durationTv.setText(TimeUtil.formatTime(data.duration / 1000));
        // The size in bytes becomes MB with two decimals, so 5242880 gives "5.00MB". The default
        // locale decides the decimal separator.
        holder.sizeTv.setText(String.format("%.2fMB", 1.0 * data.size / 1024 / 1024));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * As an inner class, the holder can use the adapter's context to start the activity.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView previewIv;
        TextView nameTv;
        TextView durationTv;
        TextView sizeTv;
        String path;

        public VideoViewHolder(View itemView) {
            super(itemView);
            previewIv = itemView.findViewById(R.id.preview);
            nameTv = itemView.findViewById(R.id.name);
            durationTv = itemView.findViewById(R.id.duration);
            sizeTv = itemView.findViewById(R.id.size);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, PlayerActivity.class);
                    intent.putExtra("path",path);
                    context.startActivity(intent);
                }
            });
        }
    }
}
