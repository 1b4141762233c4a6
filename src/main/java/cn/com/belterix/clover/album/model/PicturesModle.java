package cn.com.belterix.clover.album.model;

/**
 * A picture of a class album; FindPicturesTask reads a list of them.
 */
public class PicturesModle {
}
