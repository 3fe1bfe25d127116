/*
 * Reports a decode's result, the image or an error, with its request.
 */
package app.imaging;

public interface DecodeCallback {
    void onDecoded(DecodeRequest request, DecodedImage decodedImage);
    void onDecodeFailed(DecodeRequest request, DecodeError error);
}
