/*
 * Base for frame processors. process wraps the NV21 bytes and the frame size in a
 * FirebaseVisionImage, asks the subclass's detectInImage for a Task, and routes the outcome to
 * onSuccess or onFailure. In both outcomes frameDone runs after the handler, and that is how
 * CameraSource gets its single preview buffer back. If the task never completes, the buffer is not
 * returned and no further frames arrive.
 */
package it.nbf.myretail.camera;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

/**
 * Base of a frame processor: reads a camera frame with detectInImage and hands the outcome to
 * onSuccess or onFailure on the main thread, then tells the camera source that the frame is done.
 */
public abstract class VisionProcessorBase<T> {

  /** Takes a preview frame (NV21); frameDone runs once it has been read. */
  public void process(byte[] data, final FrameMetadata frameMetadata, final GraphicOverlay graphicOverlay,
      final Runnable frameDone) {
    detectInImage(new FirebaseVisionImage(data, frameMetadata.getWidth(), frameMetadata.getHeight()))
        .addOnSuccessListener(new OnSuccessListener<T>() {
          @Override
          public void onSuccess(T results) {
            // The subclass handler runs first, so the next frame cannot be delivered before this
            // result has been handled.
            VisionProcessorBase.this.onSuccess(results, frameMetadata, graphicOverlay);
            frameDone.run();
          }
        })
        .addOnFailureListener(new OnFailureListener() {
          @Override
          public void onFailure(Exception e) {
            VisionProcessorBase.this.onFailure(e);
            frameDone.run();
          }
        });
  }

  /** Frees what the processor holds. */
  public void stop() {
  }

  /**
   * The returned Task must complete, with success or failure, for frameDone to run and release the
   * frame.
   */
  protected abstract Task<T> detectInImage(FirebaseVisionImage image);

  protected abstract void onSuccess(T results, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay);

  protected abstract void onFailure(Exception e);
}
