package com.qualeto.model.domain.mobile;

import java.util.Date;

/**
 * A discussion thread: a titled post with optional content and image, and the comments below it.
 */
public class MobileDiscussThread {
  /**
   * Leaves every field at its default: null references and numComments 0.
   */
  MobileDiscussThread() {
  }

  /**
   * No setters exist, so these fields are filled only by field access; with JacksonMapper the
   * field names are the JSON property names, and renaming one changes the JSON that is expected.
   */
  public String getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  /**
   * The user who started the thread.
   */
  public MobileUser getUser() {
    return user;
  }

  /**
   * May be null or empty when the thread has only a title.
   */
  public String getContent() {
    return content;
  }

  /**
   * Null when the thread has no image.
   */
  public MobileImage getImage() {
    return image;
  }

  /**
   * Returns the stored Date itself, so a caller that changes it also changes this thread.
   */
  public Date getCreationTime() {
    return creationTime;
  }

  /**
   * Returns the stored Date itself, like getCreationTime.
   */
  public Date getLastCommentTime() {
    return lastCommentTime;
  }

  /**
   * Stays 0 when the JSON has no such property.
   */
  public long getNumComments() {
    return numComments;
  }

  private String id;
  private String title;
  private MobileUser user;
  private String content;
  private MobileImage image;
  private Date creationTime;
  private Date lastCommentTime;
  private long numComments;
}
