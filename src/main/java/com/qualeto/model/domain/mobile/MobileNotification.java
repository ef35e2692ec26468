package com.qualeto.model.domain.mobile;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Something another user did that concerns the logged-in user. The class is named in the JSON
 * property "@type", because "type" is taken by the kind of event: "notification" for this class,
 * used for follows, and "article" for MobileArticleNotification, used for events about an article.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonTypeName("notification")
@JsonSubTypes({ @JsonSubTypes.Type(value = MobileArticleNotification.class, name = "article") })
public class MobileNotification {
  /**
   * The kind of event. AT, COMMENT, COMMENT_LIKE and ITEM_LIKE come as MobileArticleNotification;
   * FOLLOW comes as a plain MobileNotification.
   */
  public enum MobileNotificationType {
    /**
     * The constants are matched by name when read from JSON, so renaming one stops that kind of
     * notification from being read.
     */
    AT, COMMENT, COMMENT_LIKE, FOLLOW, ITEM_LIKE
  }

  /**
   * Leaves every field null.
   */
  MobileNotification() {
  }

  public MobileNotificationType getType() {
    return type;
  }

  /**
   * The user who caused the notification.
   */
  public MobileUser getEventUser() {
    return eventUser;
  }

  /**
   * Returns the stored Date itself, so a caller that changes it also changes this notification.
   */
  public Date getTime() {
    return time;
  }

  // Each field maps to the JSON property of the same name; none has a setter.
  private MobileNotificationType type;
  private MobileUser eventUser;
  private Date time;
}
