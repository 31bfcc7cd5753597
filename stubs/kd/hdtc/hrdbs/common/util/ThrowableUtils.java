/*
 * Stand-in for the HR data-base library's throwable utilities; hands on to commons-lang3.
 */
package kd.hdtc.hrdbs.common.util;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ThrowableUtils {
    public static String toString(Throwable throwable) {
        return ExceptionUtils.getStackTrace(throwable);
    }
}
