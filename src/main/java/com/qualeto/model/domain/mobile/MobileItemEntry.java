package com.qualeto.model.domain.mobile;

/**
 * An article together with where it came from and how many users liked or commented on it.
 */
public class MobileItemEntry {
  /**
   * Leaves every field at its default: null references, counts 0 and likedByLoginUser false.
   */
  MobileItemEntry() {
  }

  public MobileItem getItem() {
    return item;
  }

  public String getWebsiteName() {
    return websiteName;
  }

  /**
   * Likes by named users only.
   */
  public int getNumUsersLikeIt() {
    return numUsersLikeIt;
  }

  public boolean isLikedByLoginUser() {
    return likedByLoginUser;
  }

  /**
   * Comments made on this site, not counting Weibo comments.
   */
  public int getNumUsersCommentIt() {
    return numUsersCommentIt;
  }

  /**
   * Weibo comments, counted apart from numUsersCommentIt; add both for the total.
   */
  public int getNumWeiboCommentIt() {
    return numWeiboCommentIt;
  }

  private MobileItem item;
  private String websiteName;
  /**
   * Named likes only; MobileReaderItemEntry adds an anonymous count on top.
   */
  private int numUsersLikeIt;
  private boolean likedByLoginUser;
  private int numUsersCommentIt;
  private int numWeiboCommentIt;
}
