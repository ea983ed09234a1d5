/*
 * Wraps one android.hardware.Camera behind a lazily created shared instance. openCamera picks the
 * first front or back camera. configureParameters and updateDisplayOrientation set that camera up,
 * and startPreviewWithTexture or bindPreviewTexture attach a SurfaceTexture before frames flow.
 * openCamera and switchCamera keep camera, cameraId and facingMode in step, and most methods
 * return early when camera is null. release closes the device and also clears the shared instance.
 */
package app.camera.preview;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;

import app.camera.preview.util.PreviewSizes;

import java.io.IOException;

/**
 *   相机控制器
 */
public final class CameraController {

    /**
     * Shared instance; release sets it back to null, so the next getInstance call builds a fresh
     * controller.
     */
    public static CameraController instance;

    public Camera camera;
    /**
     * 0 after opening a front camera, 1 after a back camera; switchCamera reads it to choose the
     * opposite facing.
     */
    public int facingMode;
    /**
     * Index given to Camera.open, reused by updateDisplayOrientation to look up the sensor
     * orientation.
     */
    public int cameraId;

    /**
     * Checks once without the lock and again inside it, so only the first caller that finds
     * instance null creates it.
     */
    public static CameraController getInstance(){
        if (instance == null){
            synchronized (CameraController.class){
                if (instance == null){
                    instance = new CameraController();
                }
            }
        }

        return instance;
    }

    /**
     * Does nothing if a camera is already open. index 1 selects the first front-facing camera in
     * enumeration order, and any other value selects the first back-facing one. If no camera has
     * that facing, camera stays null and the other methods skip their work.
     */
    public void openCamera(int index){
        if (camera == null){
            int numberOfCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            for (int i = 0; i < numberOfCameras; i++){
                Camera.getCameraInfo(i, cameraInfo);

                if (index == 1){
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
                        camera = Camera.open(i);
                        cameraId = i;
                        facingMode = 0;
                        break;
                    }
                }
                else {
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
                        camera = Camera.open(i);
                        cameraId = i;
                        facingMode = 1;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Clears the preview callback and stops preview before releasing the device, then drops both
     * the handle and the shared instance. Calling it again with no camera does nothing.
     */
    public synchronized void release(){
        if (camera != null){
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            instance = null;
        }
    }

    public void startPreview() {
        if (camera != null){
            camera.startPreview();
        }
    }

    /**
     * Combines the sensor orientation with the display rotation, and negates the sum for front
     * cameras because they mirror. Example: a front sensor at 270 with display rotation 90 gives
     * (270+90)%360 = 0, then (360-0)%360 = 0. A back sensor at 90 with rotation 270 gives
     * (90-270+360)%360 = 180.
     */
    public synchronized void updateDisplayOrientation(Activity activity){
        if (camera == null){
            return;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        // A rotation value outside the four cases falls through the switch and is treated as 0.
        int degrees = 0;
        switch (rotation){
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;

        //前置摄像头
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;
        }
        else {
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(result);
    }

    /**
     * Needs an open camera, since camera is used without a null check. Continuous picture focus is
     * set only if the device lists it. Preview and picture sizes come from PreviewSizes, and
     * everything is applied in one setParameters call.
     */
    public final void configureParameters(){
        Camera.Parameters params = camera.getParameters();

        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        //设置预览的大小
        final Camera.Size preSize = PreviewSizes.getPreviewSize(camera);
        params.setPreviewSize(preSize.width, preSize.height);

        //设置图片大小
        Camera.Size picSize = PreviewSizes.getPictureSize(camera);
        params.setPictureSize(picSize.width, picSize.height);

        //设置录像
        params.setRecordingHint(true);

        camera.setParameters(params);
    }

    public void bindPreviewTexture(Activity activity, SurfaceTexture surface) {
        if (activity == null || surface == null || camera == null){
            return;
        }

        configureParameters();
        updateDisplayOrientation(activity);

        try {
            camera.setPreviewTexture(surface);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //绑定指定的surface，并开始预览
    public void startPreviewWithTexture(Activity activity, SurfaceTexture surface) {
        if (activity == null || surface == null || camera == null){
            return;
        }

        configureParameters();
        updateDisplayOrientation(activity);

        // A failed setPreviewTexture is only logged, and startPreview below still runs.
        try {
            camera.setPreviewTexture(surface);
        } catch (IOException e) {
            e.printStackTrace();
        }

        //调用 startPreview 之后，onFrameAvailable 才会触发回调
        camera.startPreview();
    }

    /**
     * Releases the current device before opening the first one with the opposite facing. If none
     * exists, the loop finds no match and the current camera stays open. The new camera has no
     * parameters, orientation or texture yet; PreviewRenderer.switchCamera binds one and restarts
     * preview afterwards.
     */
    public void switchCamera() {
        if (camera == null){
            return;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();

        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (facingMode == 1) {

                //切换到前置摄像头
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;

                    camera = Camera.open(i);
                    facingMode = 0;
                    cameraId = i;
                    break;
                }
            } else {
                //切换到后置摄像头
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;

                    camera = Camera.open(i);
                    facingMode = 1;
                    cameraId = i;
                    break;
                }
            }
        }
    }
}
