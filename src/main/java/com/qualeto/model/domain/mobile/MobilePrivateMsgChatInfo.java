package com.qualeto.model.domain.mobile;

/**
 * A chat with one other user: its latest message and how many messages it holds.
 */
public class MobilePrivateMsgChatInfo {
  /**
   * Leaves the message null and the count 0.
   */
  MobilePrivateMsgChatInfo() {
  }

  /**
   * The latest message of the chat, sent by either party.
   */
  public MobilePrivateMsg getPrivateMsg() {
    return privateMsg;
  }

  public int getTotalCount() {
    return totalCount;
  }

  private MobilePrivateMsg privateMsg;
  /**
   * 0 when the JSON omits it; no setter changes it afterwards.
   */
  private int totalCount;
}
