/*
 * Checks the camera for the device-check step by opening it and drawing its preview into a
 * TextureView. start() releases any earlier camera, checks the permission, picks a camera and
 * opens it. The preview starts at once if the surface exists, otherwise when the TextureView
 * reports the surface available. Results go to the UI as success or failure, and pause() or a
 * destroyed surface releases the camera.
 */
package com.lorlavio.liveroom.activity.detect.detector;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lorlavio.liveroom.activity.detect.IDeviceDetect;

import java.io.IOException;

/** Opens the front camera (else the first) into the preview; it passes when the camera opens. */
public class CameraDetector implements IDeviceDetect.Detector, TextureView.SurfaceTextureListener {

    private final IDeviceDetect.UI ui;
    private final TextureView preview;
    /**
     * Non-null only between a successful open and pause(). The surface callback checks it to
     * decide whether to start the preview.
     */
    private Camera camera;

    public CameraDetector(IDeviceDetect.UI ui, TextureView preview) {
        this.ui = ui;
        this.preview = preview;
        preview.setSurfaceTextureListener(this);
    }

    @Override
    public void start() {
        // Releases a camera left from an earlier start, so a restart does not open a second one.
        pause();
        if (ContextCompat.checkSelfPermission(preview.getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ui.onDetectFailure();
            return;
        }
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Scanning from the last index down leaves id at the lowest-numbered front camera. If
        // there is no front camera, id stays 0.
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                id = i;
            }
        }
        try {
            // A failed open, for example when the camera is busy, throws RuntimeException. The
            // handler below then releases the camera and reports failure.
            camera = Camera.open(id);
            Camera.Size size = camera.getParameters().getPreviewSize();
            ui.onCameraRatioChanged(size.width, size.height);
            if (preview.isAvailable()) {
                onSurfaceTextureAvailable(preview.getSurfaceTexture(), preview.getWidth(), preview.getHeight());
            }
            // Success is reported as soon as the camera opens, even if the preview is still
            // waiting for the surface.
            ui.onDetectSuccess();
        } catch (RuntimeException e) {
            pause();
            ui.onDetectFailure();
        }
    }

    @Override
    public void pause() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (IOException e) {
            ui.onDetectFailure();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        ui.onSizeChanged(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        pause();
        // Returning true lets the TextureView release the surface texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
    }
}
