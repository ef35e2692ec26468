package com.qualeto.model.domain.mobile;

/**
 * One-time hints. A user's profile lists the prompts already shown, so each hint appears only
 * before the user's first action of that kind.
 */
public enum MobilePrompt {
  /**
   * Read from JSON by constant name, so renaming one breaks reading.
   */
  FIRST_COMMENT, FIRST_COMMENT_LIKE, FIRST_ITEM_LIKE
}
