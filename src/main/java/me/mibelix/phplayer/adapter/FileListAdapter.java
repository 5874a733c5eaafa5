/*
 * Binds a list of VideoInfo to plain white TextViews and reports taps as file paths, not
 * positions. Each holder keeps the path it was last bound to. Its click listener, attached once
 * when the holder is created, passes that path to the listener given through
 * setOnItemClickListener.
 */
package me.mibelix.phplayer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.mibelix.phplayer.listener.OnItemClickListener;
import me.mibelix.phplayer.model.VideoInfo;

/**
 * The player's file list panel: one row per file, showing its name.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {

    private Context context;
    private List<VideoInfo> list;
    /**
     * Must be set before any row can be tapped, since the click handler calls it without a null
     * check.
     */
    private OnItemClickListener onItemClickListener;

    public FileListAdapter(Context context, List<VideoInfo> list) {
        this.context = context;
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        // Raw pixels on every side, not scaled by screen density.
        textView.setPadding(24, 24, 24, 24);
        return new FileViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        VideoInfo data = list.get(position);
        // Holders are recycled across positions, so the path is rewritten on every bind. A click
        // therefore always reports the file currently shown in that row.
        holder.path = data.path;
        holder.nameTv.setText(data.name);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {
        TextView nameTv;
        String path;

        public FileViewHolder(TextView itemView) {
            super(itemView);
            nameTv = itemView;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends only the path; the receiver finds the position itself if it needs one,
                    // for example with VideoScanUtil.getFileIndex.
                    onItemClickListener.onItemClick(path);
                }
            });
        }
    }
}
