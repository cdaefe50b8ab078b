/*
 * Static page with title and content; all fields start null.
 */
package cn.telnolio.telnolio.model.object.static_page;

/**
 * 静态页
 */
public class StaticPage {
    public String Id;
    public String Title;
    public String Content;
}
