/*
 * Lists the editions as plain constants with no values of their own.
 */
package cn.com.belterix.clover.enums;

/**
 * The school editions the app is built for; Constants.SCHOOL_TYPE names this build's.
 */
public enum CustomVersion {
    MMJY, DAXING, HD_ERXIAO
}
