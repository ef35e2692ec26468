package com.qualeto.model.domain.mobile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An entry of a reader list. On top of the item entry it has a display time, anonymous likes, the
 * ids of the article's big images and, optionally, the reason it was recommended.
 */
public class MobileReaderItemEntry extends MobileItemEntry {
  /**
   * Leaves every field at its default, with an empty image id list.
   */
  MobileReaderItemEntry() {
  }

  /**
   * Returns the stored Date itself, so a caller that changes it also changes this entry.
   */
  public Date getDisplayTime() {
    return displayTime;
  }

  /**
   * Likes by users without a name, added to the named likes when the count is shown.
   */
  public int getNumUsersWithoutNameLikeIt() {
    // The shown count is getNumUsersLikeIt() plus this, e.g. 3 named and 2 anonymous likes show as
    // 5.
    return numUsersWithoutNameLikeIt;
  }

  /**
   * Returns the list itself. It is empty, not null, when the article has no big image.
   */
  public List<String> getObBigImageIds() {
    return obBigImageIds;
  }

  /**
   * Null when the entry was not recommended for a particular reason.
   */
  public MobileReason getReason() {
    return reason;
  }

  private Date displayTime;
  private int numUsersWithoutNameLikeIt;
  /**
   * Initialized so an article with no big image gives an empty list; an explicit JSON null would
   * still leave it null.
   */
  private List<String> obBigImageIds = new ArrayList<String>();
  private MobileReason reason;
}
