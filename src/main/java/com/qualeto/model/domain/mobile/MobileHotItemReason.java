package com.qualeto.model.domain.mobile;

import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * The article is among today's hot articles. It has no fields; its JSON type id is "hotItem".
 */
@JsonTypeName("hotItem")
public class MobileHotItemReason extends MobileReason {
  /**
   * Package-private, so code outside this package cannot create one.
   */
  MobileHotItemReason() {
  }
}
