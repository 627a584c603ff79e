package unnamed;

/** The two wallpaper rows of the chat settings. */
public enum WallpaperAction {
    SELECT_WALLPAPER, RESET_WALLPAPER
}
