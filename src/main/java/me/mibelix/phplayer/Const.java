/*
 * Message.what codes that background threads send to the player screen's handler.
 */
package me.mibelix.phplayer;

public class Const {

    public static final int MSG_FILE_LOADED = 0;
    public static final int MSG_PROPERTY_CHANGED = 1;
    public static final int MSG_UPDATE_UI = 2;
    public static final int MSG_FILE_END = 3;

}
