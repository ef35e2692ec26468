package com.qualeto.model.domain.mobile;

import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * A user liked an article. Its JSON type id is "itemLike".
 */
@JsonTypeName("itemLike")
public class MobileItemLikeUpdateEntry extends MobileUpdateEntry {
  /**
   * Leaves the item entry null.
   */
  MobileItemLikeUpdateEntry() {
  }

  /**
   * The liked article with its source and counts.
   */
  public MobileItemEntry getItemEntry() {
    return itemEntry;
  }

  /**
   * Holds the counts as well as the article; getItem inherited from MobileUpdateEntry reads a
   * separate field.
   */
  private MobileItemEntry itemEntry;
}
