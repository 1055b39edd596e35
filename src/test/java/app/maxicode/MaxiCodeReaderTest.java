/*
 * Tests MaxiCodeReader on a real symbol and on a blank image. The first test renders a mode 4
 * MaxiCode with Okapi Barcode into a Java2D image, converts it to a ZXing binary bitmap and
 * expects the text, format and mode back. The second expects NotFoundException from a plain white
 * image. Both tests use the shared helpers: image makes a white canvas, and toBitmap turns its
 * pixels into binarized input.
 */
package app.maxicode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

import uk.org.okapibarcode.backend.MaxiCode;
import uk.org.okapibarcode.graphics.Color;
import uk.org.okapibarcode.output.Java2DRenderer;

public class MaxiCodeReaderTest {
    private static final String TEXT = "MaxiCode mode 4 test 0123456789";
    /**
     * Each symbol unit becomes ten pixels, so the canvas is the symbol's width and height times
     * this factor.
     */
    private static final int MAGNIFICATION = 10;

    private static BinaryBitmap toBitmap(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // With a scan size equal to the width, the pixels come back row by row, the layout
        // RGBLuminanceSource expects.
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        // HybridBinarizer turns the luminance into black and white before the reader sees it.
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    }

    private static BufferedImage image(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    @Test
    public void decodesMode4Symbol() throws Exception {
        MaxiCode symbol = new MaxiCode();
        symbol.setMode(4);
        symbol.setContent(TEXT);
        // The canvas is filled white first, so everything the renderer does not paint reads as
        // background.
        BufferedImage image = image(symbol.getWidth() * MAGNIFICATION, symbol.getHeight() * MAGNIFICATION);
        Graphics2D g = image.createGraphics();
        // Paints black modules on white paper at the same magnification used for the canvas size.
        new Java2DRenderer(g, MAGNIFICATION, Color.WHITE, Color.BLACK).render(symbol);
        g.dispose();

        Result result = new MaxiCodeReader().decode(toBitmap(image));
        assertEquals(TEXT, result.getText());
        assertEquals(BarcodeFormat.MAXICODE, result.getBarcodeFormat());
        // The reader reports the symbol's mode as error-correction-level metadata, in string form.
        assertEquals("4", result.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
    }

    @Test
    public void blankImageIsNotFound() {
        // A 300 by 300 white canvas holds no symbol at all.
        BinaryBitmap blank = toBitmap(image(300, 300));
        assertThrows(NotFoundException.class, () -> new MaxiCodeReader().decode(blank));
    }
}
