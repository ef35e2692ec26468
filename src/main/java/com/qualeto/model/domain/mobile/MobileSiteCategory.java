package com.qualeto.model.domain.mobile;

/**
 * A category of sites, shown as a channel. The id comes from IdModel.
 */
public class MobileSiteCategory extends IdModel {
  /**
   * Fixed at 1; changing it breaks reading instances serialized before.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Leaves the id and name null.
   */
  MobileSiteCategory() {
  }

  public String getName() {
    return name;
  }

  private String name;
}
