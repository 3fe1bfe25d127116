package app.imaging;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Reordering constants changes their ordinal() values and the order of entries.
 */
public enum ImageFormat {
    VITO_V2,
    VITO_V1,
    DRAWEE,
    OTHER;

    private static final EnumEntries<ImageFormat> entries = EnumEntriesKt.enumEntries(values());
}
