package com.qualeto.model.domain.mobile;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * Something a user did to an article, shown in an update list. The JSON names the kind of update
 * in the "type" property: "comment" for MobileCommentUpdateEntry, "commentLike" for
 * MobileCommentLikeUpdateEntry and "itemLike" for MobileItemLikeUpdateEntry. An entry without a
 * known type cannot be read.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
    // A new subclass needs an entry here; otherwise JSON with its "type" value cannot be read.
    @JsonSubTypes.Type(value = MobileCommentUpdateEntry.class, name = "comment"),
    @JsonSubTypes.Type(value = MobileCommentLikeUpdateEntry.class, name = "commentLike"),
    @JsonSubTypes.Type(value = MobileItemLikeUpdateEntry.class, name = "itemLike") })
public abstract class MobileUpdateEntry {
  /**
   * Leaves every field null.
   */
  MobileUpdateEntry() {
  }

  /**
   * The user who did it.
   */
  public MobileUser getActionUser() {
    return actionUser;
  }

  /**
   * Returns the stored Date itself. Update lists are ordered by this time, newest first.
   */
  public Date getActionTime() {
    return actionTime;
  }

  /**
   * The article the update is about.
   */
  public MobileItem getItem() {
    return item;
  }

  // No setters; each field stays null when its JSON property is missing.
  private MobileUser actionUser;
  private Date actionTime;
  private MobileItem item;
}
