package android.app.wallpaper;

/**
 * Stand-in for an Android 16 (SDK 36) class that Robolectric 4.18.1's ShadowWallpaperManager names in its
 * methods: without it WallpaperManager can't be loaded on SDK 35, the SDK that these tests run on.
 */
public final class WallpaperDescription {
}
