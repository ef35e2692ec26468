package com.qualeto.model.domain.mobile;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a reader list, or several pages joined with append. nextPageMark is sent back to
 * the server to ask for the page after this one; hasNext tells whether there is such a page.
 */
public class MobileReaderModule {
  /**
   * Starts empty: no entries, no next page mark and hasNext false.
   */
  public MobileReaderModule() {
  }

  /**
   * Returns the list itself, so removing entries from it changes this module.
   */
  public List<MobileReaderItemEntry> getItemEntries() {
    return itemEntries;
  }

  public String getNextPageMark() {
    return nextPageMark;
  }

  public boolean hasNext() {
    return hasNext;
  }

  /**
   * Adds the other module's entries after this module's and takes over its next page mark and
   * hasNext, since the other module is the later page.
   */
  public void append(MobileReaderModule other) {
    // The entries are copied into this list, so later changes to the other module's list do not
    // reach this one; the other module is left unchanged.
    itemEntries.addAll(other.itemEntries);
    // The later page's mark replaces this one even when it is null.
    nextPageMark = other.nextPageMark;
    hasNext = other.hasNext;
  }

  private List<MobileReaderItemEntry> itemEntries = new ArrayList<MobileReaderItemEntry>();
  private String nextPageMark;
  private boolean hasNext;
}
