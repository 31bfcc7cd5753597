/*
 * Stand-in for the HR data-base library's object utilities; hands on to commons-lang3.
 */
package kd.hdtc.hrdbs.common.util;

public class ObjectUtils extends org.apache.commons.lang3.ObjectUtils {
}
