package unnamed;

/** What the image grid is picking for; taps act only in a mode other than NONE. */
public enum SelectMode {
    NONE, SELECT_WALLPAPER_FROM_LIBRARY
}
