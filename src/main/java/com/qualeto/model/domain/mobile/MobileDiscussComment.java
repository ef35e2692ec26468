/*
 * Value object for one comment in a discussion thread, holding its author, text, optional image,
 * replied-to comment id, creation time, deletion flag and floor. The public constructor sets every
 * field, and afterwards only the deleted flag can change, through setDeleted.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileDiscussComment {
  /**
   * The package-private no-arg constructor leaves reference fields null, deleted false and floor
   * 0, so getters may then return null.
   */
  MobileDiscussComment() {
  }

  public MobileDiscussComment(String id, String threadId, MobileUser user,
      String content, MobileImage image, String repliedCommentId,
      Date creationTime, boolean deleted, int floor) {
    super();
    this.id = id;
    this.threadId = threadId;
    this.user = user;
    this.content = content;
    this.image = image;
    this.repliedCommentId = repliedCommentId;
    this.creationTime = creationTime;
    this.deleted = deleted;
    this.floor = floor;
  }

  public String getId() {
    return id;
  }

  public String getThreadId() {
    return threadId;
  }

  public MobileUser getUser() {
    return user;
  }

  public String getContent() {
    return content;
  }

  public MobileImage getImage() {
    return image;
  }

  /**
   * Holds only an id, not a comment object, so the caller must look up the replied comment.
   */
  public String getRepliedCommentId() {
    return repliedCommentId;
  }

  public Date getCreationTime() {
    return creationTime;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public int getFloor() {
    return floor;
  }

  @Override
  public String toString() {
    // Null fields print as "null", and user and image print through their own toString.
    return "MobileDiscussComment [id=" + id + ", threadId=" + threadId + ", user=" + user
        + ", content=" + content + ", image=" + image + ", repliedCommentId=" + repliedCommentId
        + ", creationTime=" + creationTime + ", deleted=" + deleted + ", floor=" + floor + "]";
  }

  private String id;
  private String threadId;
  private MobileUser user;
  private String content;
  private MobileImage image;
  private String repliedCommentId;
  private Date creationTime;
  private boolean deleted;
  private int floor;
}
