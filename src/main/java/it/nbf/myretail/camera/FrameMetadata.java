/*
 * Fixed width and height of one preview session; CameraSource.start creates it and passes it with
 * every frame to the processor.
 */
package it.nbf.myretail.camera;

/**
 * The size of a camera preview frame handed to a frame processor.
 */
public class FrameMetadata {

  private final int width;
  private final int height;

  public FrameMetadata(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}
