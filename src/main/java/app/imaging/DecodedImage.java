package app.imaging;

/** Handed to a {@link DecodeCallback}. */
public interface DecodedImage {
}
