package cn.telnolio.telnolio.model.object.task;

/*
 *  任务视频类
 * */
public class TaskVideo {
    public String Id = "";//视频Id
    public String VideoUrl = "";//视频Url
    public String Integral = "";//积分
    public boolean IsPush = false;//是否推送
    /**
     * StartTime and EndTime are plain strings; nothing here parses or orders them.
     */
    public String StartTime = "";//开始时间
    public String EndTime = "";//结束时间
    public String CreateTime = "";//创建时间
}
