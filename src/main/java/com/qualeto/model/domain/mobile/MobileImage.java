package com.qualeto.model.domain.mobile;

/**
 * An uploaded image, known by its id and its size in pixels.
 */
public class MobileImage {
  /**
   * Leaves the id null and both sizes 0.
   */
  MobileImage() {
  }

  public String getId() {
    return id;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /**
   * Width and height are in pixels and stay 0 when the JSON omits them.
   */
  private String id;
  private int width;
  private int height;
}
