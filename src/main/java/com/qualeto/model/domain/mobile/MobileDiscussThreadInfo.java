package com.qualeto.model.domain.mobile;

/**
 * A thread as listed for the logged-in user, with the number of comments they have not read.
 */
public class MobileDiscussThreadInfo {
  /**
   * Leaves the thread null and the count 0.
   */
  MobileDiscussThreadInfo() {
  }

  public MobileDiscussThread getThread() {
    return thread;
  }

  public long getNumUnreadComments() {
    return numUnreadComments;
  }

  /**
   * When read through JacksonMapper, these field names are the JSON property names.
   */
  private MobileDiscussThread thread;
  private long numUnreadComments;
}
