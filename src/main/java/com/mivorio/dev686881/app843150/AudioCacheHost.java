package com.mivorio.dev686881.app843150;

/**
 * The cache file calls the screens make on the cache service.
 */
public interface AudioCacheHost {
    String getFilePath(String key);

    void mergeCache(String filename);

    void selectFile(String filename);
}
