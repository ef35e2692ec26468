/*
 * Fixed set of six social connect apps, each with a link and display name set at declaration and
 * read through getters.
 */
package com.qualeto.model.domain.mobile;

public enum MobileSocialConnectApp {
  SINA("http://m.weibo.cn/", "新浪微博"), QQ("http://t.qq.com/", "腾讯微博"), NETEASE(
      "http://t.163.com/", "网易微博"), SOHU("http://t.sohu.com/", "搜狐微博"), DOUBAN(
      "http://www.douban.com/", "豆瓣"), QQCONN("http://connect.qq.com/", "QQ互联");

  private String link;

  private String displayName;

  /**
   * The enum constructor is implicitly private and runs once per constant.
   */
  MobileSocialConnectApp(String link, String displayName) {
    this.link = link;
    this.displayName = displayName;
  }

  public String getLink() {
    return link;
  }

  public String getDisplayName() {
    return displayName;
  }

}
