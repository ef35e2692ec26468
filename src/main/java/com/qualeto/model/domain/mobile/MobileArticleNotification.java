package com.qualeto.model.domain.mobile;

import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * A notification about an article: a mention, a comment, a comment like or an article like. Its
 * JSON "@type" id is "article".
 */
@JsonTypeName("article")
public class MobileArticleNotification extends MobileNotification {
  /**
   * Leaves every field null.
   */
  MobileArticleNotification() {
  }

  public MobileItem getItem() {
    return item;
  }

  /**
   * No constructor or setter here fills it, so callers must allow for null.
   */
  private MobileItem item;
}
