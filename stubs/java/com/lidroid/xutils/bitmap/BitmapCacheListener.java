// Stand-in for xUtils' BitmapCacheListener (outside code, not served): told when BitmapUtils clears cache entries.
package com.lidroid.xutils.bitmap;

public interface BitmapCacheListener {

    void onClearCacheFinished(String uri);

    void onClearMemoryCacheFinished(String uri);

    void onClearDiskCacheFinished(String uri);
}
