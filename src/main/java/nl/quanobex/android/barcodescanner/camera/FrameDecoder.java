package nl.quanobex.android.barcodescanner.camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Decodes one camera preview frame (NV21 / YUV420SP, whose first width * height bytes are the
 * luminance plane) with ZXing. Not thread-safe: each decode thread keeps its own instance.
 */
final class FrameDecoder {

    private final MultiFormatReader reader = new MultiFormatReader();

    FrameDecoder() {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // The 2D codes first, then the common product and industrial 1D codes.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(
                BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.AZTEC, BarcodeFormat.PDF_417,
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
                BarcodeFormat.ITF, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
                BarcodeFormat.UPC_E));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);
    }

    /**
     * @param data       the preview frame; at least width * height bytes.
     * @param width      frame width in pixels, in camera (sensor) orientation.
     * @param height     frame height in pixels.
     * @param tryRotated also try the frame turned a quarter, for 1D codes held level on a display
     *                   that is turned against the camera sensor (portrait screen, landscape sensor).
     * @return the decoded text, or null when the frame holds no readable code.
     */
    String decode(byte[] data, int width, int height, boolean tryRotated) {
        if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
            return null;
        }

        String text = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));

        // 2D codes read at any angle; only 1D codes need the second, turned pass.
        if (text == null && tryRotated) {
            byte[] rotated = rotateLuminance(data, width, height);
            text = decode(new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false));
        }
        return text;
    }

    private String decode(LuminanceSource source) {
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            // No code, or a damaged one, in this frame.
            return null;
        } finally {
            reader.reset();
        }
    }

    /**
     * Turns the luminance plane a quarter clockwise; the chroma bytes are not needed for decoding.
     */
    private static byte[] rotateLuminance(byte[] data, int width, int height) {
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                rotated[x * height + (height - 1 - y)] = data[row + x];
            }
        }
        return rotated;
    }
}
