/*
 * GLSurfaceView that shows mpv's output through PlayerCore. openFile stores the path and installs
 * a renderer in render-when-dirty mode, so a frame draws only after update() requests one. When
 * the GL surface is created, the renderer binds mpv's GL output to this view and then sends
 * loadfile with the stored path. Resize and draw calls follow on the same GL thread.
 */
package me.mibelix.phplayer.view;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import me.mibelix.phplayer.player.PlayerCore;

public class VideoView extends GLSurfaceView {

    private String path;
    private VideoRenderer renderer;

    public VideoView(Context context) {

        this(context, null);

    }

    public VideoView(Context context, AttributeSet attrs) {

        super(context, attrs);

    }


    /**
     * GLSurfaceView allows setRenderer only once per view, so calling this a second time on the
     * same view throws. The client version must be set before setRenderer.
     */
    public void openFile(String path) {
        this.path=path;
        /* selecting device configuration. */
        setEGLContextClientVersion(2);

        renderer = new VideoRenderer();

        /* setting the said renderer. */
        setRenderer(renderer);

        // GLSurfaceView only accepts a render mode after setRenderer, so this must follow it.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

    }

    /* Updating video each event interrupts. */
    public void update() {

        // Schedules one onDrawFrame call on the GL thread.
        requestRender();

    }

    public class VideoRenderer implements GLSurfaceView.Renderer {

        public void onDrawFrame(GL10 gl) {

            /* The action on drawing the background color. */
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            PlayerCore.draw();

        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {

            // Gives mpv the new surface size in pixels.
            PlayerCore.resize(width, height);

        }

        /**
         * Runs on the GL thread each time the EGL surface is created. initGL comes first so that
         * mpv's GL context exists before the file loads.
         */
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {

            /* Setting the background color. */
            GLES20.glClearColor(1.0f, 0f, 0f, 1.0f);

            /* Creating the GL callback. */
            PlayerCore.initGL(VideoView.this);

            /* Loading the video. */
            PlayerCore.command(new String[]{"loadfile", path});

        }

    }

}
