/*
 * Decodes Data Matrix symbols from a binarized image into a ZXing Result. Without the PURE_BARCODE
 * hint, the library Detector finds and samples the symbol. With the hint, extractMatrix assumes
 * the image holds one unrotated symbol and nothing else, and samples it on a grid whose cell size
 * comes from findModuleSize. Either matrix goes to the shared Decoder, and its text, raw bytes,
 * points and metadata are copied into the result.
 */
package decoder.datamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.datamatrix.decoder.Decoder;
import com.google.zxing.datamatrix.detector.Detector;

import java.util.List;
import java.util.Map;

public final class DataMatrixReader implements Reader {
    private static final ResultPoint[] emptyPoints = new ResultPoint[0];
    private final Decoder decoder = new Decoder();

    /**
     * Treats the bounding box of all on bits as the symbol and samples the centre of each module.
     * Example: with the top-left on bit at (10,10), the bottom-right at (129,129) and a module
     * size of 6, the box is 120 by 120, giving 20 columns and 20 rows, with samples at x = 13, 19,
     * ... 127.
     */
    private static BitMatrix extractMatrix(BitMatrix image) throws NotFoundException {
        int[] leftTopBlack = image.getTopLeftOnBit();
        int[] rightBottomBlack = image.getBottomRightOnBit();
        if (leftTopBlack == null || rightBottomBlack == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        int moduleSize = findModuleSize(leftTopBlack, image);
        int top = leftTopBlack[1];
        int bottom = rightBottomBlack[1];
        int left = leftTopBlack[0];
        int right = rightBottomBlack[0];
        int matrixWidth = (right - left) + 1;
        int matrixHeight = (bottom - top) + 1;
        // Integer division drops any remainder, so a box that is not a whole number of modules
        // loses its partial last column or row.
        int columns = matrixWidth / moduleSize;
        int rows = matrixHeight / moduleSize;
        if (columns <= 0 || rows <= 0) {
            throw NotFoundException.getNotFoundInstance();
        }
        // Half a module moves each sample from a module's corner to its centre.
        int nudge = moduleSize / 2;
        int sampleTop = top + nudge;
        int sampleLeft = left + nudge;
        BitMatrix bits = new BitMatrix(columns, rows);
        for (int y = 0; y < rows; y++) {
            int sampleY = sampleTop + (y * moduleSize);
            for (int x = 0; x < columns; x++) {
                if (image.get(sampleLeft + (x * moduleSize), sampleY)) {
                    bits.set(x, y);
                }
            }
        }
        return bits;
    }

    /**
     * Takes the length of the run of on pixels going right from the top-left on bit as the module
     * width.
     */
    private static int findModuleSize(int[] leftTopBlack, BitMatrix image) throws NotFoundException {
        int width = image.getWidth();
        int x = leftTopBlack[0];
        int y = leftTopBlack[1];
        while (x < width && image.get(x, y)) {
            x++;
        }
        // A run that reaches the right edge has no end to measure, so the image is rejected.
        if (x == width) {
            throw NotFoundException.getNotFoundInstance();
        }
        int moduleSize = x - leftTopBlack[0];
        if (moduleSize == 0) {
            throw NotFoundException.getNotFoundInstance();
        }
        return moduleSize;
    }

    @Override
    public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws ChecksumException, FormatException, NotFoundException {
        DecoderResult decoderResult;
        ResultPoint[] points;
        // Only the key's presence is checked and the hint's value is ignored; a null map takes the
        // detector path.
        if (hints == null || !hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            DetectorResult detectorResult = new Detector(image.getBlackMatrix()).detect();
            decoderResult = this.decoder.decode(detectorResult.getBits());
            points = detectorResult.getPoints();
        } else {
            decoderResult = this.decoder.decode(extractMatrix(image.getBlackMatrix()));
            // The pure path locates no corner points, so the result carries an empty array.
            points = emptyPoints;
        }
        Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.DATA_MATRIX);
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]d" + decoderResult.getSymbologyModifier());
        return result;
    }

    @Override
    public void reset() {
    }
}
