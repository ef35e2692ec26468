package com.qualeto.model.domain.mobile;

import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * A user liked a comment on an article. Its JSON type id is "commentLike".
 */
@JsonTypeName("commentLike")
public class MobileCommentLikeUpdateEntry extends MobileUpdateEntry {
  /**
   * Leaves the comment detail null.
   */
  MobileCommentLikeUpdateEntry() {
  }

  /**
   * The comment that was liked.
   */
  public MobileCommentDetail getCommentDetail() {
    return commentDetail;
  }

  /**
   * Nothing in this class assigns it, so callers must allow for null.
   */
  private MobileCommentDetail commentDetail;
}
