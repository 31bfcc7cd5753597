/*
 * Stand-in for the HR data-base library's string utilities; hands on to commons-lang3.
 */
package kd.hdtc.hrdbs.common.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
