package cn.telnolio.telnolio.model.object.task;

/*
 * 问题的答案
 * */
public class TaskAnswer {
    /**
     * Fields default to empty strings, so an unset answer reads as "".
     */
    public String Id = "";//答案Id
    public String Answer = "";//答案内容
    public String QuestionId = "";//所属的问题Id
}
