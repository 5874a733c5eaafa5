/*
 * Callback that receives the file path of a clicked list item.
 */
package me.mibelix.phplayer.listener;

public interface OnItemClickListener {
    void onItemClick(String path);
}
