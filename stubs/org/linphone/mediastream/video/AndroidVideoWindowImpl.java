// Stand-in for linphone's AndroidVideoWindowImpl (mediastream): the window that the SIP core draws
// a call's video into. A GLSurfaceView rendering surface gets a renderer (linphone draws through
// OpenGL), so that its onResume and onPause work; the listener hears when the rendering and
// preview surfaces are ready (surface changed) and destroyed, as their SurfaceHolders report it.
package org.linphone.mediastream.video;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AndroidVideoWindowImpl {

    public interface VideoWindowListener {
        void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

        void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
    }

    private final SurfaceView renderingView;
    private final SurfaceView previewView;
    private final VideoWindowListener listener;
    private final SurfaceHolder.Callback renderingCallback;
    private final SurfaceHolder.Callback previewCallback;

    public AndroidVideoWindowImpl(SurfaceView renderingSurface, SurfaceView previewSurface, VideoWindowListener listener) {
        this.renderingView = renderingSurface;
        this.previewView = previewSurface;
        this.listener = listener;
        renderingCallback = callback(true);
        previewCallback = callback(false);
        if (renderingSurface instanceof GLSurfaceView) {
            GLSurfaceView gl = (GLSurfaceView) renderingSurface;
            gl.setEGLContextClientVersion(2);
            gl.setRenderer(new GLSurfaceView.Renderer() {
                public void onSurfaceCreated(GL10 unused, EGLConfig config) {
                }

                public void onSurfaceChanged(GL10 unused, int width, int height) {
                    GLES20.glViewport(0, 0, width, height);
                }

                // linphone's renderer draws each decoded video frame through its native display;
                // this one only clears the surface, so no call video ever appears.
                public void onDrawFrame(GL10 unused) {
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                }
            });
            gl.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
        if (renderingSurface != null) renderingSurface.getHolder().addCallback(renderingCallback);
        if (previewSurface != null) previewSurface.getHolder().addCallback(previewCallback);
    }

    private SurfaceHolder.Callback callback(boolean rendering) {
        return new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (listener == null) return;
                if (rendering) listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, renderingView);
                else listener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, previewView);
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                if (listener == null) return;
                if (rendering) listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
                else listener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
            }
        };
    }

    /** Stops listening to the surfaces. */
    public void release() {
        if (renderingView != null) renderingView.getHolder().removeCallback(renderingCallback);
        if (previewView != null) previewView.getHolder().removeCallback(previewCallback);
    }
}
