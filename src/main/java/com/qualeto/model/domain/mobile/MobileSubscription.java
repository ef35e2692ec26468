package com.qualeto.model.domain.mobile;

/**
 * A subscription a user can follow as a channel. The id comes from IdModel. It is Serializable,
 * through IdModel, because it travels inside a MobileSubscriptionInfo in a Bundle.
 */
public class MobileSubscription extends IdModel {
  /**
   * Changing this value makes earlier serialized instances, such as one kept in a saved Bundle,
   * fail to deserialize.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Leaves every field null.
   */
  MobileSubscription() {
  }

  /**
   * Every field is fixed here, because there are no setters.
   */
  public MobileSubscription(String id, String name, String description, String imageName) {
    // IdModel keeps the id; this class adds only the display fields.
    super(id);
    this.name = name;
    this.description = description;
    this.imageName = imageName;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getImageName() {
    return imageName;
  }

  private String name;
  private String description;
  private String imageName;
}
