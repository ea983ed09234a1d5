/*
 * Wraps one window surface of an EglCore so that binding, swapping and timestamping need no
 * surface argument; the surface lives from createWindowSurface() to releaseEglSurface().
 */
package app.camera.preview;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * One EGL window surface of an EglCore.
 */
public class EglSurfaceBase {
    protected EglCore eglCore;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    protected EglSurfaceBase(EglCore eglCore) {
        this.eglCore = eglCore;
    }

    public void createWindowSurface(Object surface) {
        eglSurface = eglCore.createWindowSurface(surface);
    }

    public void releaseEglSurface() {
        eglCore.releaseSurface(eglSurface);
        // Later calls on this object then pass EGL_NO_SURFACE to the core.
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    public void setPresentationTime(long nanoseconds) {
        eglCore.setPresentationTime(eglSurface, nanoseconds);
    }
}
