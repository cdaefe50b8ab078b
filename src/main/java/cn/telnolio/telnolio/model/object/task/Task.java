/*
 * Question task with its answers and videos; both lists start empty and both unfinished counts
 * start at zero, so new instances need no null checks.
 */
package cn.telnolio.telnolio.model.object.task;

import java.util.ArrayList;
import java.util.List;

/*
 * 视频问答活动类
 * */
public class Task {
    public String Id = "";//任务Id
    public String Question = "";//问题
    public String Integral = "";//积分
    public int UnfinishedTaskCount = 0;//用户未完成的任务数量
    public int UnfinishedTaskIntegral = 0;//用户未完成的任务积分
    public List<TaskAnswer> TaskAnswers = new ArrayList<TaskAnswer>();//回答答案
    public List<TaskVideo> TaskVideoList = new ArrayList<TaskVideo>();//视频列表
}
