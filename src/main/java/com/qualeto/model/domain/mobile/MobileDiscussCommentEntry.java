package com.qualeto.model.domain.mobile;

/**
 * A comment of a thread together with the comment it replies to.
 */
public class MobileDiscussCommentEntry {
  /**
   * Leaves both comments null.
   */
  MobileDiscussCommentEntry() {
  }

  public MobileDiscussComment getComment() {
    return comment;
  }

  /**
   * Null when the comment replies to no other comment. A replied comment that was deleted is
   * still returned, with its deleted flag set.
   */
  public MobileDiscussComment getRepliedComment() {
    return repliedComment;
  }

  /**
   * Nothing in this class assigns either comment, so callers must allow for null.
   */
  private MobileDiscussComment comment;
  private MobileDiscussComment repliedComment;
}
