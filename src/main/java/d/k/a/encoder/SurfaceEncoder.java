/*
 * Wraps an Android Surface, such as an encoder input surface, in an EGL window surface so
 * rendering through EglCore reaches it. setEglCore rebuilds that window surface on a new EglCore,
 * and release frees it.
 */
package d.k.a.encoder;

import android.view.Surface;

import app.camera.preview.EglCore;
import app.camera.preview.EglSurfaceBase;

public class SurfaceEncoder extends EglSurfaceBase {
    public Surface surface;
    public boolean ownsSurface;

    public SurfaceEncoder(EglCore eglCore, Surface surface, boolean ownsSurface) {
        super(eglCore);
        createWindowSurface(surface);
        this.surface = surface;
        this.ownsSurface = ownsSurface;
    }

    public void setEglCore(EglCore eglCore) {
        if (surface == null) {
            throw new RuntimeException("not yet implemented for SurfaceTexture");
        }
        this.eglCore = eglCore;
        createWindowSurface(surface);
    }

    public void release() {
        releaseEglSurface();
        // The Surface itself is released only when owned; the reference is always cleared, so
        // setEglCore afterwards throws.
        if (surface != null) {
            if (ownsSurface) {
                surface.release();
            }
            surface = null;
        }
    }
}
