package com.qualeto.model.domain.mobile;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * Why an article was recommended. The JSON names the kind of reason in the "type" property:
 * "hotItem" for MobileHotItemReason and "similarUser" for MobileSimilarUserReason.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = MobileHotItemReason.class, name = "hotItem"),
    @JsonSubTypes.Type(value = MobileSimilarUserReason.class, name = "similarUser") })
public abstract class MobileReason {
  // Package-private, so only subclasses in this package exist; a new one must also be listed in
  // @JsonSubTypes to be read.
  MobileReason() {
  }
}
