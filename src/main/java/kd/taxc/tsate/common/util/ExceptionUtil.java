/*
 * Renders a throwable's full stack trace, including its causes, into a string for logging; null
 * gives an empty string.
 */
package kd.taxc.tsate.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具
 */
public class ExceptionUtil {

    /**
     * 异常的完整堆栈文本
     */
    public static String toString(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }
}
