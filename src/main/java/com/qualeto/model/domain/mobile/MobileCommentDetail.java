package com.qualeto.model.domain.mobile;

/**
 * A comment with its like count and whether the logged-in user likes it. The two like fields are
 * the only mutable ones, so a like can be shown before the list is reloaded.
 */
public class MobileCommentDetail {
  /**
   * Leaves the comment null, likeCount 0 and likedByLogin false.
   */
  MobileCommentDetail() {
  }

  public MobileCommentDetail(MobileComment comment, long likeCount, boolean likedByLogin) {
    this.comment = comment;
    this.likeCount = likeCount;
    this.likedByLogin = likedByLogin;
  }

  public MobileComment getComment() {
    return comment;
  }

  public long getLikeCount() {
    return likeCount;
  }

  /**
   * Sets the count as given; nothing keeps it in step with likedByLogin.
   */
  public void setLikeCount(long likeCount) {
    this.likeCount = likeCount;
  }

  public boolean isLikedByLogin() {
    return likedByLogin;
  }

  public void setLikedByLogin(boolean likedByLogin) {
    // Does not touch likeCount. A caller recording a like must update both fields.
    this.likedByLogin = likedByLogin;
  }

  private MobileComment comment;
  private long likeCount;
  private boolean likedByLogin;
}
