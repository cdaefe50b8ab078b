/*
 * Describes one hall seat with row, column and section ids and names, plus int status and type
 * codes explained in the comment at the end of the class; columns and sections are string arrays.
 */
package cn.telnolio.telnolio.model.object.gift_ticket;

public class TicketSeat {
    public String   rowNo;
    public String   rowName;
    public String   colNo;
    public String   colName;
    public int      status;
    public int      type;
    public String   rows;
    public String[] columns;
    public String[] sections;
    public String   sectionNo;
    public String   sectionName;
    public String   hallName;

    //Status： 0可选
    //         1不可选({选不选其实没区别,这个状态本来是不应该返回的,给前端做成不显示状态])
    //		   2已选({选不选其实没区别,这个状态本来是不应该返回的,给前端做成已被占用状态])
    //         3被占用({选不选其实没区别,这个状态本来是不应该返回的,给前端做成已被占用状态])
    //Type：   0普通座
    //         1情侣左
    //         2情侣右
    //         3无障碍座

}
