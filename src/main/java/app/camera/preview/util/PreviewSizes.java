/*
 * Both getters read the camera's current parameters and pass the supported list to pick(), which
 * scans it once and compares sizes by pixel area.
 */
package app.camera.preview.util;

import android.hardware.Camera;

import java.util.List;

/**
 * Picks the camera's sizes: the largest supported size that fits within 1280 x 720 (either way
 * round), or the smallest one when none fits.
 */
public final class PreviewSizes {
    private static final int MAX_LONG_SIDE = 1280;
    private static final int MAX_SHORT_SIDE = 720;

    private PreviewSizes() {
    }

    public static Camera.Size getPreviewSize(Camera camera) {
        return pick(camera.getParameters().getSupportedPreviewSizes());
    }

    public static Camera.Size getPictureSize(Camera camera) {
        return pick(camera.getParameters().getSupportedPictureSizes());
    }

    private static Camera.Size pick(List<Camera.Size> sizes) {
        Camera.Size best = null;
        Camera.Size smallest = null;
        for (Camera.Size size : sizes) {
            int longSide = Math.max(size.width, size.height);
            int shortSide = Math.min(size.width, size.height);
            // The check uses the long and short sides, so 720x1280 fits just as 1280x720 does.
            // Only a strictly larger area replaces best, so among equal areas the first one listed
            // stays.
            if (longSide <= MAX_LONG_SIDE && shortSide <= MAX_SHORT_SIDE
                    && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
            if (smallest == null || size.width * size.height < smallest.width * smallest.height) {
                smallest = size;
            }
        }
        // E.g. 1920x1080, 1280x720 and 640x480 give 1280x720; 3840x2160 and 1920x1080 alone give
        // 1920x1080; an empty list gives null.
        return best != null ? best : smallest;
    }
}
