package com.qualeto.model.domain.mobile;

import java.io.Serializable;

/**
 * A subscription and whether the logged-in user has subscribed to it. It is put in a Bundle to
 * open the subscription preview, hence Serializable.
 */
public class MobileSubscriptionInfo implements Serializable {
  /**
   * Changing this breaks reading instances serialized earlier; MobileSubscription must stay
   * Serializable too, or writing this class fails.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Leaves the subscription null and subscribed false.
   */
  MobileSubscriptionInfo() {
  }

  public MobileSubscriptionInfo(MobileSubscription subscription, boolean subscribed) {
    this.subscription = subscription;
    this.subscribed = subscribed;
  }

  public MobileSubscription getSubscription() {
    return subscription;
  }

  public boolean isSubscribed() {
    return subscribed;
  }

  private MobileSubscription subscription;
  private boolean subscribed;
}
