/*
 * Static JNI bridge to the "mpv" and "playercore" native libraries. It covers player lifecycle, GL
 * rendering, event polling, options, properties and commands. VideoView drives the GL methods from
 * its renderer thread: initGL when the surface is created, resize when it changes, and draw on
 * each frame.
 */
package me.mibelix.phplayer.player;

public class PlayerCore {

    static {
        // Both libraries load when the class is first used. Calling a native method whose library
        // failed to load throws UnsatisfiedLinkError.
        System.loadLibrary("mpv");
        System.loadLibrary("playercore");
    }

    /**
     * 初始化libmpv
     */
    public static native void create();

    public static native void init();

    public static native void destroy();

    /**
     * 初始化mpvGL
     */
    public static native void initGL(Object surface);

    public static native void destroyGL();

    /**
     * 绘图处理
     */
    public static native void draw();

    public static native void resize(int w, int h);

    /**
     * 事件处理
     */
    public static native int receiveEvent();

    public static native void observeProperty(String property, int format);

    /**
     * 属性设置
     */
    public static native int setOption(String name, String value);

    public static native void setPropertyString(String property, String value);

    /**
     * 属性获取
     */
    public static native String getPropertyString(String property);

    public static native Boolean getPropertyBoolean(String property);

    public static native Integer getPropertyInt(String property);

    public static native void setPropertyBoolean(String property, Boolean value);

    public static native void setPropertyInt(String property, Integer value);

    /**
     * Takes an argument array with the command name first, for example {"loadfile", path} as
     * VideoView sends it.
     */
    public static native void command(String[] cmd);
}
