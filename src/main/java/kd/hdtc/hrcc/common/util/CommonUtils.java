package kd.hdtc.hrcc.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CommonUtils {
    /**
     * The throwable's stack trace as text.
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
