package cn.com.belterix.clover.entity;

/**
 * The answer of POST cs/week/class/support: the host's classes with this week's activeness
 * (className, precent, order, isSupport).
 */
public class ActivenessMyClassesResult extends ActivenessRankResult {
}
