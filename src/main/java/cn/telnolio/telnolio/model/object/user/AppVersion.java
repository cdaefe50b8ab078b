package cn.telnolio.telnolio.model.object.user;

/**
 * 版本
 */
public class AppVersion {
    /**
     * No defaults here, so every field is null until assigned.
     */
    public String VersionNum;//版本号
    public String DownloadAddress;//下载地址
    public String CreateTime;//创建时间
}
