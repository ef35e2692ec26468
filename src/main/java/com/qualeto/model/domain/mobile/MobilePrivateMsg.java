package com.qualeto.model.domain.mobile;

import java.util.Date;

/**
 * A private message from one user to another.
 */
public class MobilePrivateMsg {
  /**
   * Leaves every field at its default: null references and read false.
   */
  MobilePrivateMsg() {
  }

  /**
   * Every field is fixed here, because there are no setters.
   */
  public MobilePrivateMsg(String id, MobileUser sender, MobileUser receiver, String content,
      boolean read, Date creationTime) {
    // The Date is stored as given, not copied, so the caller and this message share it.
    this.id = id;
    this.sender = sender;
    this.receiver = receiver;
    this.content = content;
    this.read = read;
    this.creationTime = creationTime;
  }

  public String getId() {
    return id;
  }

  public MobileUser getSender() {
    return sender;
  }

  public MobileUser getReceiver() {
    return receiver;
  }

  public String getContent() {
    return content;
  }

  public boolean isRead() {
    return read;
  }

  /**
   * Returns the stored Date itself, so a caller that changes it also changes this message.
   */
  public Date getCreationTime() {
    return creationTime;
  }

  private String id;
  private MobileUser sender;
  private MobileUser receiver;
  private String content;
  /**
   * The read state as of when the message was built; nothing in this class changes it.
   */
  private boolean read;
  private Date creationTime;
}
