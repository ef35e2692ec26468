package com.qualeto.model.domain.mobile;

import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * A user with similar tastes liked the article. Its JSON type id is "similarUser".
 */
@JsonTypeName("similarUser")
public class MobileSimilarUserReason extends MobileReason {
  /**
   * Leaves the user null.
   */
  MobileSimilarUserReason() {
  }

  public MobileUser getUser() {
    return user;
  }

  /**
   * Stays null when the JSON omits "user"; callers must allow for that.
   */
  private MobileUser user;
}
