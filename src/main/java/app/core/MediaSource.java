/*
 * Four values; ordinals follow declaration order, starting with CAMERA at 0.
 */
package app.core;

/** Where picked media comes from. */
public enum MediaSource {
    CAMERA,
    PHOTOS,
    VIDEOS,
    FILES
}
