package com.qualeto.model.domain.mobile;

/**
 * The server's answer to an update check: how the running version stands and, when an update is
 * offered, the newest version, its release note and where to download it.
 */
public class MobileAppUpdateInfo {
  /**
   * NEWEST needs nothing, SUPPORT offers an update that may be skipped, and MUST_UPDATE allows
   * no use of the app without updating. An enum is Serializable, so it can go in an Intent.
   */
  public enum MobileVersionState {
    NEWEST, SUPPORT, MUST_UPDATE
  }

  /**
   * Leaves every field null.
   */
  MobileAppUpdateInfo() {
  }

  public MobileVersionState getVersionState() {
    return versionState;
  }

  public String getNewestVersion() {
    return newestVersion;
  }

  public String getReleaseNote() {
    return releaseNote;
  }

  public String getDownloadUrl() {
    return downloadUrl;
  }

  /**
   * There are no setters, and the only constructor leaves these fields null, so callers must
   * expect null in each of them.
   */
  private MobileVersionState versionState;
  private String newestVersion;
  private String releaseNote;
  private String downloadUrl;
}
