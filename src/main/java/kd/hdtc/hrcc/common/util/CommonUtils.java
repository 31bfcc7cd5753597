package kd.hdtc.hrcc.common.util;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class CommonUtils {
    /**
     * The throwable's stack trace as text.
     */
    public static String getStackTrace(Throwable throwable) {
        return ExceptionUtils.getStackTrace(throwable);
    }
}
