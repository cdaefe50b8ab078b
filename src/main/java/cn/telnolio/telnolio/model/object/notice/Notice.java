/*
 * Notice message for a user; IsSee starts false, the strings null.
 */
package cn.telnolio.telnolio.model.object.notice;

public class Notice {
    public String Id;
    public String UserId;
    public String Message;
    public String CreateTime;
    public boolean IsSee;
}
