package cn.com.belterix.util;

/** The app's name for the shared string helpers; all of them come from the foxutils class. */
public class StringUtils extends com.cysano.foxutils.data.StringUtils {
}
