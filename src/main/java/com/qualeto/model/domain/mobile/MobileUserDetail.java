package com.qualeto.model.domain.mobile;

import java.util.HashMap;
import java.util.Map;

/**
 * Counters shown on a user's profile, plus the user's names on the social apps they have linked.
 */
public class MobileUserDetail {
  /**
   * Leaves the counters at 0 and the app name map empty.
   */
  MobileUserDetail() {
  }

  public int getNumLikeActivities() {
    return numLikeActivities;
  }

  public int getNumFollowings() {
    return numFollowings;
  }

  public int getNumFans() {
    return numFans;
  }

  public int getNumCommentLikesByOthers() {
    return numCommentLikesByOthers;
  }

  /**
   * Maps each linked app to the user's name there. An app that is not linked has no key. The map
   * itself is returned, never null unless the server sent null.
   */
  public Map<MobileSocialConnectApp, String> getAppUserNames() {
    return appUserNames;
  }

  /**
   * Each counter stays 0 when the JSON omits it.
   */
  private int numLikeActivities;
  private int numFollowings;
  private int numFans;
  private int numCommentLikesByOthers;
  /**
   * Keys are read by enum constant name, so renaming a MobileSocialConnectApp constant drops that
   * app's name on reading.
   */
  private Map<MobileSocialConnectApp, String> appUserNames =
      new HashMap<MobileSocialConnectApp, String>();
}
