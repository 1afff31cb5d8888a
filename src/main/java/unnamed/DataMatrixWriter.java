/*
 * Encodes text into a Data Matrix symbol. encode checks its arguments, reads the optional shape
 * and size hints, runs high-level encoding and picks a symbol size from the codeword count. It
 * then appends error correction and places the bits in an EncodedMessage. buildMatrix wraps each
 * data region with its border rows and columns, and toBitMatrix turns the byte grid into the
 * returned bit grid. The width and height arguments are only checked for being non-negative, and
 * the result keeps the symbol's own size.
 */
package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.util.Map;

public final class DataMatrixWriter implements BarcodeWriter {

    /**
     * Only cells whose value equals 1 become set bits, and any other value leaves the bit clear.
     */
    public static BitMatrix toBitMatrix(ByteMatrix byteMatrix) {
        int width = byteMatrix.getWidth();
        int height = byteMatrix.getHeight();
        BitMatrix bitMatrix = new BitMatrix(width, height);
        bitMatrix.clear();
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                if (byteMatrix.get(i, j) == 1) {
                    bitMatrix.set(i, j);
                }
            }
        }
        return bitMatrix;
    }

    /**
     * Walks the data grid one row at a time while tracking a separate output row, because border
     * rows are interleaved with the data. Each group of matrixHeight data rows gets a pattern row
     * before it and a solid row after it. Within a row, every group of matrixWidth data columns
     * gets a solid cell before it and an alternating cell after it. For example, one region four
     * columns wide yields output rows of 1 + 4 + 1 = 6 cells.
     */
    public static BitMatrix buildMatrix(EncodedMessage encodedMessage, SymbolInfo symbolInfo) {
        int matrixY;
        int dataWidth = symbolInfo.getDataWidth();
        int dataHeight = symbolInfo.getDataHeight();
        ByteMatrix byteMatrix = new ByteMatrix(symbolInfo.getSymbolWidth(), symbolInfo.getSymbolHeight());
        int y = 0;
        int nextRow = 0;
        while (y < dataHeight) {
            // Alternating pattern row above each data region
            if (y % symbolInfo.matrixHeight == 0) {
                // The pattern row takes the current output row, so the data row written after it
                // starts one row lower.
                matrixY = nextRow;
                int matrixX = 0;
                for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
                    byteMatrix.set(matrixX, matrixY, x % 2 == 0);
                    matrixX++;
                }
                matrixY++;
            } else {
                matrixY = nextRow;
            }
            int matrixX = 0;
            for (int x = 0; x < dataWidth; x++) {
                // Solid column left of each data region
                if (x % symbolInfo.matrixWidth == 0) {
                    byteMatrix.set(matrixX, matrixY, true);
                    matrixX++;
                }
                byteMatrix.set(matrixX, matrixY, encodedMessage.getBit(x, y));
                matrixX++;
                int regionWidth = symbolInfo.matrixWidth;
                // Alternating column right of each data region
                if (x % regionWidth == regionWidth - 1) {
                    // The right-edge cell alternates with the data row's parity y, not with the
                    // output row index.
                    byteMatrix.set(matrixX, matrixY, y % 2 == 0);
                    matrixX++;
                }
            }
            // This is the output row after the current data row. It moves down once more when a
            // solid bottom row is written, and then becomes nextRow for the next data row.
            int followingRow = matrixY + 1;
            // Solid row below each data region
            if (y % symbolInfo.matrixHeight == symbolInfo.matrixHeight - 1) {
                int bottomX = 0;
                for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
                    byteMatrix.set(bottomX, followingRow, true);
                    bottomX++;
                }
                followingRow++;
            }
            y++;
            nextRow = followingRow;
        }
        return toBitMatrix(byteMatrix);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat barcodeFormat, int width, int height, Map<EncodeHintType, ?> hints) {
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        } else if (barcodeFormat != BarcodeFormat.DATA_MATRIX) {
            throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + barcodeFormat);
        } else if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
        } else {
            // FORCE_NONE and null sizes leave the symbol choice unconstrained when hints is null
            // or lacks those keys.
            SymbolShapeHint shape = SymbolShapeHint.FORCE_NONE;
            Dimension minSize = null;
            Dimension maxSize = null;
            if (hints != null) {
                // Hint values are cast directly, so a value of the wrong type throws
                // ClassCastException.
                SymbolShapeHint symbolShapeHint = (SymbolShapeHint) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
                if (symbolShapeHint != null) {
                    shape = symbolShapeHint;
                }
                minSize = (Dimension) hints.get(EncodeHintType.MIN_SIZE);
                maxSize = (Dimension) hints.get(EncodeHintType.MAX_SIZE);
            }
            String encoded = HighLevelEncoder.encodeHighLevel(contents, shape, minSize, maxSize);
            SymbolInfo symbolInfo = SymbolInfo.lookup(encoded.length(), shape, minSize, maxSize, true);
            String codewords = ErrorCorrectionEncoder.encodeErrorCorrection(encoded, symbolInfo);
            EncodedMessage encodedMessage = new EncodedMessage(codewords, symbolInfo.getDataWidth(), symbolInfo.getDataHeight());
            // place must run before buildMatrix, because buildMatrix reads the module values
            // through getBit.
            encodedMessage.place();
            return buildMatrix(encodedMessage, symbolInfo);
        }
    }
}
