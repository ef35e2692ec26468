package com.qualeto.model.domain.mobile;

import java.io.Serializable;

/**
 * Base for models that are identified by a string id, such as the channels an offline download
 * works on. It is Serializable so that subclasses kept in a Bundle carry the id with them.
 */
public abstract class IdModel implements Serializable {
  /**
   * Changing it makes instances serialized earlier fail to deserialize.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Leaves the id null, for Jackson and for subclasses that have none yet.
   */
  protected IdModel() {
  }

  protected IdModel(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  private String id;
}
