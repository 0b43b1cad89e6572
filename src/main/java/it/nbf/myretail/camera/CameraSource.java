/*
 * Drives android.hardware.Camera for a preview. start picks the first camera whose facing matches,
 * then sets the nearest preview size, NV21 format, continuous focus when supported and the display
 * rotation. It then registers a single preview buffer that goes back and forth between the camera
 * and the frame processor: each frame goes to the processor together with a callback that returns
 * the buffer. stopPreview releases the camera so that a later start can open it again, and stop
 * also ends the processor. CameraSourcePreview calls start once its surface exists.
 */
package it.nbf.myretail.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Opens the device camera facing the chosen way (0 back, 1 front), shows its preview at the
 * supported size nearest to the one asked for, and hands its preview frames to the frame
 * processor.
 */
public class CameraSource {

  /**
   * The size the two-argument constructor asks for; the nearest supported size is the one used.
   */
  private static final int DEFAULT_WIDTH = 640;
  private static final int DEFAULT_HEIGHT = 480;

  private final Activity activity;
  private final GraphicOverlay graphicOverlay;
  private final int requestedWidth;
  private final int requestedHeight;
  /**
   * Matched against CameraInfo.facing; a change through setFacing takes effect on the next start.
   */
  private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
  /**
   * Null while closed. start returns early while it is set, and the frame callback compares it
   * with the frame's camera.
   */
  private Camera camera;
  private FrameMetadata frameMetadata;
  /**
   * May be null; each frame callback reads it afresh, so it can be set before or after start.
   */
  private VisionProcessorBase<?> frameProcessor;

  public CameraSource(Activity activity, GraphicOverlay graphicOverlay) {
    this(activity, graphicOverlay, DEFAULT_WIDTH, DEFAULT_HEIGHT);
  }

  public CameraSource(Activity activity, GraphicOverlay graphicOverlay, int width, int height) {
    this.activity = activity;
    this.graphicOverlay = graphicOverlay;
    this.requestedWidth = width;
    this.requestedHeight = height;
  }

  public void setMachineLearningFrameProcessor(VisionProcessorBase<?> processor) {
    frameProcessor = processor;
  }

  public void setFacing(int facing) {
    this.facing = facing;
  }

  /** Opens the camera and starts its preview on the holder; does nothing when already open. */
  void start(SurfaceHolder holder) throws IOException {
    if (camera != null) {
      return;
    }
    Camera.CameraInfo info = new Camera.CameraInfo();
    int cameraId = -1;
    // The loop stops at the first matching camera because cameraId then becomes non-negative.
    for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
      Camera.getCameraInfo(i, info);
      if (info.facing == facing) {
        cameraId = i;
      }
    }
    if (cameraId < 0) {
      throw new IOException("No camera facing " + facing);
    }
    try {
      // Camera.open throws RuntimeException when the camera cannot be opened; it is rethrown as
      // IOException so callers deal with one exception type.
      camera = Camera.open(cameraId);
    } catch (RuntimeException e) {
      throw new IOException("Camera " + cameraId + " not available", e);
    }

    Camera.Parameters parameters = camera.getParameters();
    Camera.Size previewSize = null;
    // Picks the size with the smallest summed width and height gap, and a tie keeps the earlier
    // size. Example: asking for 640x480 among 1280x720 (gap 640+240=880) and 720x480 (gap
    // 80+0=80), 720x480 wins.
    for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
      if (previewSize == null || distance(size) < distance(previewSize)) {
        previewSize = size;
      }
    }
    parameters.setPreviewSize(previewSize.width, previewSize.height);
    parameters.setPreviewFormat(ImageFormat.NV21);
    List<String> focusModes = parameters.getSupportedFocusModes();
    if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }
    camera.setParameters(parameters);
    camera.setDisplayOrientation(displayOrientation(info));
    // Built once per start, so every frame of this session carries the chosen preview size.
    frameMetadata = new FrameMetadata(previewSize.width, previewSize.height);

    // One frame buffer: the camera fills it, and gets it back once the processor has read the frame,
    // so frames that come meanwhile are skipped.
    camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
      @Override
      public void onPreviewFrame(final byte[] data, final Camera frameCamera) {
        Runnable giveBack = new Runnable() {
          @Override
          public void run() {
            // A buffer from a camera that has since been released or replaced is dropped instead
            // of being handed back.
            if (camera == frameCamera) {
              frameCamera.addCallbackBuffer(data);
            }
          }
        };
        // With no processor the buffer goes straight back, so the preview keeps delivering frames.
        if (frameProcessor != null) {
          frameProcessor.process(data, frameMetadata, graphicOverlay, giveBack);
        } else {
          giveBack.run();
        }
      }
    });
    // NV21 uses 12 bits per pixel, so a 640x480 preview needs 640*480*12/8 = 460800 bytes.
    camera.addCallbackBuffer(new byte[previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8]);
    camera.setPreviewDisplay(holder);
    camera.startPreview();
  }

  /** Stops the preview and frees the camera; the frame processor stays for a later start. */
  void stopPreview() {
    if (camera != null) {
      // The callback is cleared before release; a giveBack still pending afterwards finds camera
      // null and does not return its buffer.
      camera.setPreviewCallbackWithBuffer(null);
      camera.stopPreview();
      camera.release();
      camera = null;
    }
  }

  /** Frees the camera and stops the frame processor. */
  public void stop() {
    stopPreview();
    if (frameProcessor != null) {
      frameProcessor.stop();
    }
  }

  /**
   * Sum of the width gap and the height gap between a supported size and the requested one; start
   * uses it to rank the sizes.
   */
  private int distance(Camera.Size size) {
    return Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
  }

  /** The rotation that shows the preview upright on the activity's display. */
  private int displayOrientation(Camera.CameraInfo info) {
    int degrees = 0;
    switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
      default:
        break;
    }
    // Front cameras are mirrored, so the angles are summed and inverted. Example: a front camera
    // with orientation 270 on a display at 90 gives (360 - 0) % 360 = 0; a back camera with
    // orientation 90 on a display at 0 gives 90.
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      return (360 - (info.orientation + degrees) % 360) % 360;
    }
    return (info.orientation - degrees + 360) % 360;
  }
}
