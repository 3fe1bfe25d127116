/*
 * Declaration order sets ordinal(): VITO_V2 is 0 and OTHER is 3.
 */
package app.imaging;

public enum ImageFormat {
    VITO_V2,
    VITO_V1,
    DRAWEE,
    OTHER
}
