/*
 * A view with only a constructor, laid out by CameraSourcePreview to cover the camera preview.
 */
package it.nbf.myretail.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view laid over the camera preview, handed to the frame processor with each result.
 */
public class GraphicOverlay extends View {

  public GraphicOverlay(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
