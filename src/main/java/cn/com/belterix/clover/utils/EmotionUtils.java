/*
 * Builds the emotion tags and the drawable names from one list of names, so index i of the tags,
 * of the drawable names and of EMOTIONS_NORMAL all mean the same emotion.
 */
package cn.com.belterix.clover.utils;

import cn.com.belterix.clover_mmjy.R;

/**
 * The emotions: tags such as "[smile]" in texts, drawn with the drawable emotion_smile; a mood
 * tweet's emotion id FIRST_MOOD (51) to 59 is the picture EMOTIONS_NORMAL[id - FIRST_MOOD].
 */
public class EmotionUtils {

    /**
     * The order must match EMOTIONS_NORMAL, because both are read by the same index.
     */
    private static final String[] NAMES = { "smile", "laugh", "wink", "cool", "love", "surprised",
            "sleepy", "cry", "angry" };

    /**
     * With nine pictures, mood ids 51 to 59 map to indexes 0 to 8; id 55 is EMOTIONS_NORMAL[4],
     * the love picture.
     */
    public static final int FIRST_MOOD = 51;

    public static final int[] EMOTIONS_NORMAL = { R.drawable.emotion_smile, R.drawable.emotion_laugh,
            R.drawable.emotion_wink, R.drawable.emotion_cool, R.drawable.emotion_love,
            R.drawable.emotion_surprised, R.drawable.emotion_sleepy, R.drawable.emotion_cry,
            R.drawable.emotion_angry };

    /**
     * Each call builds a new array, so callers may change it; "smile" becomes "[smile]".
     */
    public static String[] getEmotionTags() {
        String[] tags = new String[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            tags[i] = "[" + NAMES[i] + "]";
        }
        return tags;
    }

    /** The drawable names, in the order of the tags. */
    public static String[] getEmotionNames() {
        String[] names = new String[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            names[i] = "emotion_" + NAMES[i];
        }
        return names;
    }
}
