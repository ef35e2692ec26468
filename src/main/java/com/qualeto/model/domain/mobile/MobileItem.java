package com.qualeto.model.domain.mobile;

import java.util.Date;

/**
 * An article. The metadata is the text shown as the article's title in lists.
 */
public class MobileItem {
  /**
   * Leaves every field null.
   */
  MobileItem() {
  }

  public String getId() {
    return id;
  }

  public String getMetadata() {
    return metadata;
  }

  /**
   * May be null when the article has no thumbnail.
   */
  public String getThumbnailUrl() {
    return thumbnailUrl;
  }

  /**
   * Returns the stored Date itself, so a caller that changes it also changes this item.
   */
  public Date getCreationTime() {
    return creationTime;
  }

  /**
   * The field names are the JSON property names under JacksonMapper's field-only mapping, so
   * renaming one breaks reading.
   */
  private String id;
  private String metadata;
  private String thumbnailUrl;
  private Date creationTime;
}
