package com.qualeto.model.domain.mobile;

import java.util.ArrayList;
import java.util.List;

/**
 * A comment that notifications are about, with the users who liked it.
 */
public class MobileCommentNotificationGroup {
  /**
   * Starts with no detail and an empty user list.
   */
  MobileCommentNotificationGroup() {
  }

  public MobileCommentDetail getDetail() {
    return detail;
  }

  /**
   * Returns the list itself; it is empty when nobody liked the comment.
   */
  public List<MobileUser> getLikedUsers() {
    return likedUsers;
  }

  private MobileCommentDetail detail;
  /**
   * Starts empty rather than null, so callers can iterate it without a null check.
   */
  private List<MobileUser> likedUsers = new ArrayList<MobileUser>();
}
