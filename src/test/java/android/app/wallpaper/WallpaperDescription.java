package android.app.wallpaper;

/** SDK 36's type that Robolectric's wallpaper shadow names; absent from the SDK 35 jar it runs on here. */
public final class WallpaperDescription {
}
