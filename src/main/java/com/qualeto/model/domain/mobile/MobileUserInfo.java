package com.qualeto.model.domain.mobile;

/**
 * A row of a user list: the user, their profile counters and whether the logged-in user follows
 * them.
 */
public class MobileUserInfo {
  /**
   * Leaves every field at its default: null references and followed false.
   */
  MobileUserInfo() {
  }

  public MobileUser getUser() {
    return user;
  }

  public MobileUserDetail getDetail() {
    return detail;
  }

  /**
   * The follow state as the server reported it when the list was loaded.
   */
  public boolean isFollowed() {
    return followed;
  }

  private MobileUser user;
  /**
   * Stays null when the JSON omits the detail, even if the user is present.
   */
  private MobileUserDetail detail;
  private boolean followed;
}
