/*
 * Static wrappers that, while DEBUG is true, prefix each message with the calling code's file,
 * line and method, as "{[File.java | 42 | onCreate]} ==>message". All five wrappers write at debug
 * level through Log.d.
 */
package cn.telnolio.telnolio.util.others;

import android.util.Log;

public class Logger {

    /**
     * When this is false, every wrapper does nothing and the stack trace is never built.
     */
    private static final boolean DEBUG = true;

    public static void d(String tag, String message){
        if(DEBUG){
            Log.d(tag, "{"+getFileLineMethod()+"} ==>" + message);

        }
    }

    public static void i(String tag, String message){
        if(DEBUG){
            Log.d(tag, "{"+getFileLineMethod()+"} ==>" + message);

        }
    }
    public static void e(String tag, String message){
        if(DEBUG){
            Log.d(tag, "{"+getFileLineMethod()+"} ==>" + message);
        }
    }
    public static void w(String tag, String message){
        if(DEBUG){
            Log.d(tag, "{"+getFileLineMethod()+"} ==>" + message);

        }
    }
    public static void v(String tag, String message){
        if(DEBUG){
            Log.d(tag, "{"+getFileLineMethod()+"} ==>" + message);

        }
    }
    // 返回调用 Logger 的代码位置: [文件 | 行号 | 方法]
    private static String getFileLineMethod() {

        // Index 0 is this method and 1 is the Logger wrapper, so 2 is the wrapper's caller; this
        // holds only when the wrappers call this method directly.
        final StackTraceElement traceElement = ((new Exception()).getStackTrace())[2];



        final StringBuffer toStringBuffer = new StringBuffer("[")

                .append(traceElement.getFileName()).append(" | ")

                .append(traceElement.getLineNumber()).append(" | ")

                .append(traceElement.getMethodName()).append("]");



        return toStringBuffer.toString();

    }






}
