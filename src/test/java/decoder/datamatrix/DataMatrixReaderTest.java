/*
 * Checks DataMatrixReader against symbols made by DataMatrixWriter. render draws a module grid as
 * an RGB bitmap with a white border, and the tests decode it through the detector path, through
 * the PURE_BARCODE path, or as a blank image. A successful decode must return the encoded text,
 * the Data Matrix format and a symbology identifier starting with "]d".
 */
package decoder.datamatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixWriter;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class DataMatrixReaderTest {
    private static final String TEXT = "Hello Data Matrix 123";
    /**
     * SCALE is the number of pixels per module, and QUIET is the number of white modules on each
     * side. For example, a 16-module-wide symbol renders (16 + 2*4) * 4 = 96 pixels wide.
     */
    private static final int SCALE = 4;
    private static final int QUIET = 4;

    /** Draws the symbol with SCALE pixels per module and a QUIET-module white border. */
    private static BinaryBitmap render(BitMatrix symbol) {
        int width = (symbol.getWidth() + 2 * QUIET) * SCALE;
        int height = (symbol.getHeight() + 2 * QUIET) * SCALE;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Maps each pixel back to its module; pixels in the border get negative or
                // out-of-range indices, so they stay white.
                int mx = x / SCALE - QUIET;
                int my = y / SCALE - QUIET;
                boolean black = mx >= 0 && my >= 0 && mx < symbol.getWidth() && my < symbol.getHeight()
                        && symbol.get(mx, my);
                pixels[y * width + x] = black ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        // HybridBinarizer turns the luminance into the black and white matrix the reader works on.
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    }

    private static BinaryBitmap symbol() {
        // With width and height 0, the writer returns the symbol at its own module size, and
        // render then scales it up.
        return render(new DataMatrixWriter().encode(TEXT, BarcodeFormat.DATA_MATRIX, 0, 0));
    }

    private static void assertDecoded(Result result) {
        assertEquals(TEXT, result.getText());
        assertEquals(BarcodeFormat.DATA_MATRIX, result.getBarcodeFormat());
        String symbology = (String) result.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER);
        assertNotNull(symbology);
        // The symbology identifier must be present and begin with "]d", the Data Matrix prefix.
        assertTrue(symbology, symbology.startsWith("]d"));
    }

    @Test
    public void decodesThroughDetectorWithCornerPoints() throws Exception {
        Result result = new DataMatrixReader().decode(symbol());
        assertDecoded(result);
        // The detector path reports points of the located symbol; the pure barcode path below
        // reports none.
        assertTrue(result.getResultPoints().length > 0);
    }

    @Test
    public void decodesPureBarcodeWithoutPoints() throws Exception {
        Map<DecodeHintType, Object> hints = Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        Result result = new DataMatrixReader().decode(symbol(), hints);
        assertDecoded(result);
        assertEquals(0, result.getResultPoints().length);
    }

    @Test
    public void blankImageIsNotFoundOnBothPaths() {
        // An empty 20x20 matrix renders as an all-white (20 + 8) * 4 = 112-pixel square, and both
        // decode paths must throw NotFoundException on it.
        BinaryBitmap blank = render(new BitMatrix(20, 20));
        Map<DecodeHintType, Object> hints = Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        assertThrows(NotFoundException.class, () -> new DataMatrixReader().decode(blank));
        assertThrows(NotFoundException.class, () -> new DataMatrixReader().decode(blank, hints));
    }
}
