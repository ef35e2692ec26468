package com.qualeto.model.domain.mobile;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * The notifications about one article: who liked it and the comments on it, grouped per comment.
 * Its JSON "type" id is "updateAggregate".
 */
@JsonTypeName("updateAggregate")
public class MobileUpdateNotificationAggregate extends MobileNotificationAggregate {
  /**
   * Starts with no item and empty lists.
   */
  MobileUpdateNotificationAggregate() {
  }

  /**
   * Null when the JSON omits the item.
   */
  public MobileItem getItem() {
    return item;
  }

  /**
   * Returns the list itself; it is empty when nobody liked the article.
   */
  public List<MobileArticleNotification> getItemLikeNotifications() {
    return itemLikeNotifications;
  }

  /**
   * Returns the list itself; it is empty when there are no comment notifications.
   */
  public List<MobileCommentNotificationGroup> getCommentNotificationGroups() {
    return commentNotificationGroups;
  }

  private MobileItem item;
  /**
   * Both lists start empty, so a JSON without them gives empty lists, not null; the list inherited
   * from the parent is separate and may stay empty too.
   */
  private List<MobileArticleNotification> itemLikeNotifications =
      new ArrayList<MobileArticleNotification>();
  private List<MobileCommentNotificationGroup> commentNotificationGroups =
      new ArrayList<MobileCommentNotificationGroup>();
}
