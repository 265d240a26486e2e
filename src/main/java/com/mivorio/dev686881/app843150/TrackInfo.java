package com.mivorio.dev686881.app843150;

/**
 * Tags read from an audio file.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
    String genre;
}
