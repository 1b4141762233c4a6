/*
 * Adds only a getter for the viewCount field it inherits from TweetDTO.
 */
package cn.com.belterix.clover.entity;

import cn.com.belterix.clover.manager.dto.TweetDTO;

/**
 * A tweet of a user space, as the server sends it (a TweetDTO).
 */
public class UserLiveDTO extends TweetDTO {

    /** How often the tweet was viewed (the answer's viewCount). */
    public int getViewCount() {
        return viewCount;
    }
}
