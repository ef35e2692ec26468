package com.qualeto.model.domain.mobile;

/**
 * A user as the server describes it. Two users are equal when their ids are equal, so a user
 * read from one response matches the same user read from another, or the cached login user.
 */
public class MobileUser {
  /**
   * Leaves every field at its default: null references and legacy false.
   */
  MobileUser() {
  }

  /**
   * legacy stays false here; only the server marks a user as legacy.
   */
  public MobileUser(String id, String screenName, String name, String imageName,
      String description) {
    this.id = id;
    this.screenName = screenName;
    this.name = name;
    this.imageName = imageName;
    this.description = description;
  }

  public String getId() {
    return id;
  }

  /**
   * The name shown to other users. It is null for an anonymous user.
   */
  public String getScreenName() {
    return screenName;
  }

  /**
   * The account name, which also names the user's private cache directory.
   */
  public String getName() {
    return name;
  }

  /**
   * The avatar image name or address handed to the image loader.
   */
  public String getImageName() {
    return imageName;
  }

  /**
   * The profile text; null when the user has written none.
   */
  public String getDescription() {
    return description;
  }

  /**
   * True for an old account that still has to go through registration.
   */
  public boolean isLegacy() {
    return legacy;
  }

  /**
   * Only the id counts, so two users with a null id hash alike.
   */
  @Override
  public int hashCode() {
    // Must agree with equals: both use only the id, so users work as HashMap or HashSet keys.
    return id == null ? 0 : id.hashCode();
  }

  /**
   * Compares ids only. Two users whose ids are both null are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    // instanceof, not getClass, so a subclass instance with the same id also counts as equal.
    if (!(obj instanceof MobileUser))
      return false;
    MobileUser other = (MobileUser) obj;
    // For example, two users with id "7" are equal whatever their names; a null id equals only
    // another null id.
    return id == null ? other.id == null : id.equals(other.id);
  }

  private String id;
  private String screenName;
  private String name;
  private String imageName;
  private String description;
  private boolean legacy;
}
