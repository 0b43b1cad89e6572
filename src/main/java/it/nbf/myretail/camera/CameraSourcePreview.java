/*
 * Holds a SurfaceView as its own child and starts the camera source only once two things are true:
 * the surface has been created and start has been given a source, in either order. The surface
 * callback tracks whether the surface is there. stop releases the camera and drops the source, so
 * a new start call is needed afterwards. Every child, the surface as well as any declared overlay,
 * is measured and laid out to fill this view.
 */
package it.nbf.myretail.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera preview on a surface: the camera source starts once both it and the surface are
 * there. The views declared inside it (the graphic overlay) lie over the preview.
 */
public class CameraSourcePreview extends ViewGroup {

  private static final String TAG = "CameraSourcePreview";

  private final SurfaceView surfaceView;
  /**
   * Set by surfaceCreated and cleared by surfaceDestroyed; startIfReady checks it.
   */
  private boolean surfaceAvailable = false;
  private CameraSource cameraSource;

  public CameraSourcePreview(Context context, AttributeSet attrs) {
    super(context, attrs);
    surfaceView = new SurfaceView(context);
    surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
      @Override
      public void surfaceCreated(SurfaceHolder holder) {
        surfaceAvailable = true;
        try {
          startIfReady();
        } catch (IOException e) {
          // The callback cannot throw IOException, so a failed start is only logged.
          Log.e(TAG, "Could not start camera source.", e);
        }
      }

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceAvailable = false;
      }
    });
    addView(surfaceView);
  }

  /**
   * If the surface already exists, the camera starts now; otherwise surfaceCreated starts it
   * later.
   */
  public void start(CameraSource cameraSource, GraphicOverlay graphicOverlay) throws IOException {
    this.cameraSource = cameraSource;
    startIfReady();
  }

  /** Stops the camera; a later start opens it again. */
  public void stop() {
    if (cameraSource != null) {
      cameraSource.stopPreview();
      cameraSource = null;
    }
  }

  private void startIfReady() throws IOException {
    if (surfaceAvailable && cameraSource != null) {
      cameraSource.start(surfaceView.getHolder());
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    for (int i = 0; i < getChildCount(); i++) {
      // Each child gets exactly this view's measured size, so the overlay covers the same area as
      // the preview.
      getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    for (int i = 0; i < getChildCount(); i++) {
      // Children are placed at 0,0 in this view's own coordinates and span its full width and
      // height.
      getChildAt(i).layout(0, 0, right - left, bottom - top);
    }
  }
}
