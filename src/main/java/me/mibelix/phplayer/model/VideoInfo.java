/*
 * Plain mutable record of one video's id, duration, size, name and path.
 */
package me.mibelix.phplayer.model;

public class VideoInfo {

    public long id;
    public long duration;
    public long size;
    public String name;
    public String path;
}
