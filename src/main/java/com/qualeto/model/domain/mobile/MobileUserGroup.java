package com.qualeto.model.domain.mobile;

/**
 * A group a user belongs to, as listed in the user's profile.
 */
public class MobileUserGroup {
  /**
   * Leaves every field null.
   */
  MobileUserGroup() {
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * Both stay null when the JSON omits them; there are no setters.
   */
  private String id;
  private String name;
}
