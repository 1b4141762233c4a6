package cn.com.belterix.clover.album.model;

/**
 * A class album; FindAlbumTask reads a list of them.
 */
public class AlbumModel {
}
