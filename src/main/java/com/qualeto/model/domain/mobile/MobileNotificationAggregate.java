package com.qualeto.model.domain.mobile;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Notifications shown together as one row, all of one kind, such as new followers. The class is
 * named in the JSON property "type": "aggregate" for this class and "updateAggregate" for
 * MobileUpdateNotificationAggregate.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonTypeName("aggregate")
@JsonSubTypes({
    // Each subclass listed here is chosen by its "type" name; a subclass left out cannot be read.
    @JsonSubTypes.Type(value = MobileUpdateNotificationAggregate.class, name = "updateAggregate") })
public class MobileNotificationAggregate {
  /**
   * Starts with an empty notification list.
   */
  MobileNotificationAggregate() {
  }

  /**
   * Returns the list itself. Callers expect it to be non-empty and of one notification type.
   */
  public List<MobileNotification> getNotifications() {
    return notifications;
  }

  // Starts as an empty list, not null, so a JSON without "notifications" gives an empty list.
  private List<MobileNotification> notifications = new ArrayList<MobileNotification>();
}
