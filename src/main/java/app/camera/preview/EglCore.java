/*
 * Sets up one EGL display and an OpenGL ES 2 context in the constructor, which can share objects
 * such as textures with another context. It then creates, binds, swaps, timestamps and destroys
 * window surfaces against that display and the one chosen config. Callers create a surface, make
 * it current before drawing and swap to hand each frame on. release() tears down the context and
 * display and may be called more than once.
 */
package app.camera.preview;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * An EGL display and an OpenGL ES 2 context, shared with another context, whose window surfaces
 * can feed a video encoder.
 */
public final class EglCore {
    /**
     * Config attribute asking for surfaces whose frames a video encoder can consume; it is set to
     * 1 in the attribute list below.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    public EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    public EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config;

    public EglCore(EGLContext sharedContext) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor versions are written into slots 0 and 1 of the same array and are
        // not used afterwards.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new IllegalStateException("unable to initialise EGL");
        }
        // Asks for 8 bits per RGBA channel, an ES 2 renderable and a recordable config; EGL_NONE
        // ends the key/value list.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one config and uses the first match; the context and every window
        // surface must use this same config.
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
        config = configs[0];
        // A null shared context gives an unshared one; otherwise objects such as textures made in
        // the shared context can be drawn in this one.
        context = EGL14.eglCreateContext(display, config, sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
    }

    public EGLSurface createWindowSurface(Object surface) {
        return EGL14.eglCreateWindowSurface(display, config, surface, new int[]{EGL14.EGL_NONE}, 0);
    }

    public void makeCurrent(EGLSurface surface) {
        EGL14.eglMakeCurrent(display, surface, surface, context);
    }

    public boolean swapBuffers(EGLSurface surface) {
        return EGL14.eglSwapBuffers(display, surface);
    }

    /**
     * Stamps the next frame swapped on this surface, so an encoder reading the surface sees this
     * time rather than the swap time.
     */
    public void setPresentationTime(EGLSurface surface, long nanoseconds) {
        EGLExt.eglPresentationTimeANDROID(display, surface, nanoseconds);
    }

    public void releaseSurface(EGLSurface surface) {
        EGL14.eglDestroySurface(display, surface);
    }

    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // Unbinds the context from this thread before destroying it.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        // Resetting the handles makes a second release() skip the EGL calls.
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
    }
}
