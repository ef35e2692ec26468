package com.qualeto.model.domain.mobile;

import java.util.Date;

/**
 * A comment made on Sina Weibo. It carries the Weibo name and avatar address, and the screen name
 * of the matching local user when there is one.
 */
public class MobileSinaComment {
  /**
   * Leaves every field null.
   */
  MobileSinaComment() {
  }

  /**
   * An avatar address, not an image name.
   */
  public String getWeiboAvatar() {
    return weiboAvatar;
  }

  /**
   * The name on Weibo, which may differ from the local screen name.
   */
  public String getWeiboName() {
    return weiboName;
  }

  /**
   * Null when the Weibo user has no local account.
   */
  public String getQualetoScreenName() {
    return qualetoScreenName;
  }

  public String getContent() {
    return content;
  }

  /**
   * Returns the stored Date itself, so a caller that changes it also changes this comment.
   */
  public Date getCommentTime() {
    return commentTime;
  }

  /**
   * These fields are set only by field access; their names are the JSON property names.
   */
  private String weiboAvatar;
  private String weiboName;
  private String qualetoScreenName;
  private String content;
  private Date commentTime;
}
