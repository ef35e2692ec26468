package com.qualeto.model.domain.mobile;

import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * A user commented on an article, possibly in reply to another comment. Its JSON type id is
 * "comment".
 */
@JsonTypeName("comment")
public class MobileCommentUpdateEntry extends MobileUpdateEntry {
  /**
   * Leaves both comment details null.
   */
  MobileCommentUpdateEntry() {
  }

  public MobileCommentDetail getCommentDetail() {
    return commentDetail;
  }

  /**
   * Null when the comment replies to no other comment.
   */
  public MobileCommentDetail getRepliedCommentDetail() {
    return repliedCommentDetail;
  }

  /**
   * Nothing in this class assigns either field, so both may be null.
   */
  private MobileCommentDetail commentDetail;
  private MobileCommentDetail repliedCommentDetail;
}
