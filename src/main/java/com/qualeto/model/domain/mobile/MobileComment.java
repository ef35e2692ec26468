package com.qualeto.model.domain.mobile;

import java.util.Date;

/**
 * A comment on an article. The content may start with an "@name:" prefix when it replies to
 * another comment.
 */
public class MobileComment {
  /**
   * Leaves every field null.
   */
  MobileComment() {
  }

  /**
   * Every field is fixed here, because there are no setters. item and repliedCommentId may be
   * null, as for a comment just posted from this app.
   */
  public MobileComment(String id, MobileUser user, MobileItem item, String content,
      Date commentTime, String repliedCommentId) {
    this.id = id;
    this.user = user;
    this.item = item;
    this.content = content;
    // The Date is kept as given, not copied, so later changes made by the caller show up here too.
    this.commentTime = commentTime;
    this.repliedCommentId = repliedCommentId;
  }

  public String getId() {
    return id;
  }

  public MobileUser getUser() {
    return user;
  }

  public MobileItem getItem() {
    return item;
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

  public String getRepliedCommentId() {
    return repliedCommentId;
  }

  /**
   * The no-argument constructor leaves every field null, so any getter may return null.
   */
  private String id;
  private MobileUser user;
  private MobileItem item;
  private String content;
  private Date commentTime;
  private String repliedCommentId;
}
