package compat;

import android.util.Size;

public abstract class ThumbnailSize {
    /**
     * The size of the thumbnails that the listing page shows.
     */
    public static Size getDefault() {
        return new Size(512, 384);
    }
}
