package cn.com.belterix.clover.album.model;

/**
 * A class of a grade offered when joining a class.
 */
public class JoinClassModel {
}
