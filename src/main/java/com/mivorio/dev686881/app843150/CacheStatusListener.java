package com.mivorio.dev686881.app843150;

public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
