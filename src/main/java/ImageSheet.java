/*
 * Wraps an Image as a drawable region with a drawRegion transform or, for packed palette data, as
 * eight pre-scaled level-of-detail images. The packed path reads the palette bitmap, resizes it
 * with scaleBitmap and turns each size into an image by writing a PNG byte by byte through
 * writeCrcByte, which keeps the running chunk CRC while pixel bytes also feed an Adler sum.
 * selectFrame must run before drawAligned, because it sets frameIndex and the scaledWidth and
 * scaledHeight that drawAligned anchors by; drawAt then draws that LOD or falls back to the
 * region.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSheet {
    public Image image;
    public int width;
    public int height;
    /**
     * Size of the LOD chosen by selectFrame, 0 when the detail is below the smallest one.
     */
    public int scaledWidth;
    public int scaledHeight;
    /**
     * drawRegion transform; set only by the copy constructor that takes p_transforms.
     */
    private int transform = 0;
    public boolean scaled = false;
    private int regionX;
    private int regionY;
    /**
     * The eight LOD images, smallest first, or null for sheets decoded directly from an image
     * file.
     */
    public Image[] frames;
    public int frameIndex;
    /**
     * Encoder output buffer and write position; they live only while one LOD image is built.
     */
    private byte[] pngData;
    private int pngPos;
    private int crc;
    private int adlerA;
    private int adlerB;

    public ImageSheet(String path) throws Exception {
        this(path, 0);
    }

    /**
     * transform goes to loadImage as its format selector only; it is not stored in the transform
     * field.
     */
    public ImageSheet(String path, int transform) throws Exception {
        byte[] data = ResourceLoader.readBytes(path);
        loadImage(data, 0, data.length, transform);
    }

    public ImageSheet(byte[] data) throws Exception {
        loadImage(data, 0, data.length, 0);
    }

    /**
     * lod 1 or 2 means buf holds big-endian short width and height followed by three
     * short-length-prefixed arrays: palette, alpha and per-pixel palette indices. Variant n, for n
     * 1 to 8, is scaled by 1536*n/8 over 1024, from 0.1875 to 1.5 times; e.g. width 40 gives 7
     * pixels for n 1 and 60 for n 8. Afterwards scaledWidth and scaledHeight hold the largest
     * variant's size. Any other lod decodes buf with Image.createImage.
     */
    private void loadImage(byte[] buf, int off, int len, int lod) throws Exception {
        if (lod == 1 || lod == 2) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
            short srcW = (short) (width = in.readShort());
            short srcH = (short) (height = in.readShort());
            short palLen = in.readShort();
            byte[] pal = new byte[palLen];
            in.readFully(pal);
            short nAlpha = in.readShort();
            byte[] alpha = new byte[nAlpha];
            in.readFully(alpha);
            short palIdxLen = in.readShort();
            byte[] palIdx = new byte[palIdxLen];
            in.readFully(palIdx);
            in.close();
            frames = new Image[8];
            // Generate 8 LOD variants
            for (int frame = 1; frame <= 8; frame++) {
                int scale = 1536 * frame / 8;
                scaledWidth = Math.max(1, width * scale >> 10);
                scaledHeight = Math.max(1, height * scale >> 10);
                byte[] scaled = new byte[scaledWidth * scaledHeight];
                scaleBitmap(palIdx, srcW, srcH, scaled, scaledWidth, scaledHeight, scaledWidth, 0, 0);
                encodePng(pal, alpha, scaled, scaledWidth, scaledHeight);
                frames[frame - 1] = Image.createImage(this.pngData, 0, this.pngData.length);
                // Drops the buffer so that only the decoded image stays referenced between
                // variants.
                this.pngData = null;
            }
            return;
        } else {
            this.image = Image.createImage(buf, off, len);
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
        }
    }

    /**
     * Same pixels, region, size and LOD images as p_source, drawn with the given transform.
     */
    public ImageSheet(ImageSheet p_source, int p_transforms) {
        this.image = p_source.image;
        this.frames = p_source.frames;
        this.transform = p_transforms;
        this.regionX = p_source.regionX;
        this.regionY = p_source.regionY;
        this.width = p_source.width;
        this.height = p_source.height;
        this.scaled = p_source.scaled;
    }

    /**
     * A sub-rectangle of p_source's image at (p_regionX, p_regionY); it takes no LOD images or
     * transform from the source.
     */
    public ImageSheet(ImageSheet p_source, int p_regionX, int p_regionY, int p_width, int p_height) {
        this.width = (short) p_width;
        this.height = (short) p_height;
        this.image = p_source.image;
        this.regionX = p_regionX;
        this.regionY = p_regionY;
        this.scaled = true;
    }

    /**
     * Cuts the sheet into this many columns of equal width, e.g. 2 gives two halves.
     */
    public final ImageSheet[] splitColumns(int columns) {
        return splitGrid(width / columns, height);
    }

    /**
     * Row-major tiles of w by h; leftover pixels past the last whole tile are dropped.
     */
    private ImageSheet[] splitGrid(int w, int h) {
        int cols = width / w;
        int rows = height / h;
        ImageSheet[] result = new ImageSheet[cols * rows];
        int idx = 0;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                result[idx++] = new ImageSheet(this, c * w, r * h, w, h);
            }
        }

        return result;
    }

    public final void drawFrame(Graphics g, int x, int y, int anchor) {
        g.drawRegion(this.image, this.regionX, this.regionY, this.width, this.height, this.transform, x, y, anchor);
    }

    public final void draw(Graphics g, int x, int y) {
        this.drawFrame(g, x, y, 0);
    }

    public final void drawAt(Graphics g, int x, int y) {
        // A detail under the smallest LOD leaves frameIndex at -1, and nothing is drawn.
        if (this.frames != null && this.frameIndex >= 0 && this.frames[this.frameIndex] != null) {
            g.drawImage(this.frames[this.frameIndex], x, y, 0);
        } else if (this.image != null) {
            this.draw(g, x, y);
        }
    }

    /**
     * Anchors by the LOD size, so when selectFrame found detail below the smallest LOD both
     * offsets are 0.
     */
    public final void drawAligned(Graphics g, int x, int y, int anchor) {
        // Adjust for width anchor
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.scaledWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= this.scaledWidth >> 1;
        }

        // Adjust for height anchor
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.scaledHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.scaledHeight >> 1;
        }

        this.drawAt(g, x, y);
    }

    /**
     * detail is in the same 1/1024 units as the LOD scales, capped at 1536, and the formula rounds
     * to the nearest variant. E.g. detail 1024 gives (8192+768)/1536 = 5, minus 1 is index 4 with
     * scale 960; any detail below 96 gives -1.
     */
    public final void selectFrame(int detail) {
        if (detail > 1536) {
            detail = 1536;
        }

        if (this.frames != null) {
            // Map detail to LOD frame index
            this.frameIndex = (8 * detail + 768) / 1536 - 1;
            if (this.frameIndex < 0) {
                // Below the smallest LOD: zero size
                this.scaledWidth = 0;
                this.scaledHeight = 0;
                return;
            }
            if (this.frameIndex >= 8) {
                this.frameIndex = 7;
            }

            this.scaledWidth = this.frames[this.frameIndex].getWidth();
            this.scaledHeight = this.frames[this.frameIndex].getHeight();
        } else {
            // Fallback: no LOD frames, use original dimensions
            this.scaledWidth = this.width;
            this.scaledHeight = this.height;
        }
    }

    /**
     * Nearest-neighbour resize in 16.16 fixed point; e.g. srcW 10 to dstW 5 gives fxStep 131072,
     * so every second source pixel is taken. skip moves destPos from the end of one row to the
     * start of the next; the LOD caller passes stride equal to the width and origin 0, so it is 0
     * there.
     */
    private static void scaleBitmap(byte[] src, int srcW, int srcH, byte[] dst,
            int dstW, int dstH, int dstStride, int dstX, int dstY) {
        if (dstW == 0 || dstH == 0) {
            return;
        }

        int absW = Math.abs(dstW);
        int absH = Math.abs(dstH);
        int fxStep = 65536 * srcW / absW;
        int fyStep = 65536 * srcH / absH;
        int fxSign = dstW > 0 ? 1 : -1;
        int fySign = dstH > 0 ? 1 : -1;
        int skip = 0;
        if (fxSign > 0 && fySign > 0) {
            skip = dstStride - absW;
        } else if (fxSign > 0 && fySign < 0) {
            skip = (-dstStride - absW);
        } else if (fxSign < 0 && fySign > 0) {
            skip = dstStride + absW;
        } else if (fxSign < 0 && fySign < 0) {
            skip = (-dstStride + absW);
        }

        // y is the source offset of the current row, yFrac its 16.16 fractional row position
        int y = 0;
        int yFrac = 0;
        int destPos = dstX + dstY * dstStride;

        for (int dy = 0; dy < absH; dy++) {
            int x = y * 65536;

            for (int dx = 0; dx < absW; dx++) {
                dst[destPos++] = src[x >> 16];
                x += fxStep;
            }

            destPos += skip;
            int nextY = yFrac + fyStep;
            // Whole rows crossed are added as srcW-sized offsets, keeping y a pixel offset, while
            // the remaining fraction carries into the next row.
            y += (nextY >> 16) * srcW;
            yFrac = nextY & 65535;
        }
    }

    /**
     * Encode indexed bitmap as PNG byte array.
     */
    private void encodePng(byte[] pal, byte[] alpha, byte[] pixels, int w, int h) {
        this.pngPos = 0;
        // Stored, uncompressed output makes the size exact: pixels, palette, alpha, one filter
        // byte per row and 92 fixed bytes, which are 8 leading bytes, 13 header-chunk bytes, 12 of
        // length, type and CRC for each of up to five chunks, 7 of zlib and block header and 4 of
        // checksum.
        this.pngData = new byte[pixels.length + pal.length + alpha.length + h + 92];
        this.writeIhdr(w, h);
        this.writeChunk(1347179589, pal);
        if (alpha.length > 0) {
            this.writeChunk(1951551059, alpha);
        }

        this.writeZlibHeader(w, h);

        // Each row starts with filter byte 0, so rows are stored as given.
        for (int y = 0; y < h; y++) {
            this.writeDataByte((byte) 0);
            int rowStart = y * w;

            for (int x = 0; x < w; x++) {
                this.writeDataByte(pixels[x + rowStart]);
            }
        }

        this.finishIdat();
        this.writeChunk(1229278788, new byte[0]);
    }

    private void writeIhdr(int w, int h) {
        this.writeInt(-1991225785);
        this.writeInt(218765834);
        this.beginChunk(1229472850, 13);
        this.writeInt(w);
        this.writeInt(h);
        this.writeInt(134414336);
        this.writeCrcByte((byte) 0);
        this.endChunk();
    }

    private void writeZlibHeader(int w, int h) {
        int stride = w + 1;
        int uncompressedLen = stride * h;
        // The data chunk length counts the rows with their filter bytes plus the 6 zlib bytes
        // around them and the 5-byte block header written next.
        this.beginChunk(1229209940, uncompressedLen + 6 + 5);
        this.writeCrcByte((byte) 120);
        this.writeCrcByte((byte) -38);
        this.writeCrcByte((byte) 1);
        // Block length goes low byte first, followed by its one's complement, as the deflate
        // stored-block format requires.
        this.writeCrcByte((byte) uncompressedLen);
        this.writeCrcByte((byte) (uncompressedLen >> 8));
        this.writeCrcByte((byte) (~uncompressedLen));
        this.writeCrcByte((byte) (~uncompressedLen >> 8));
        // The Adler sums start here so they cover only the row data, not the header bytes.
        this.adlerA = 1;
        this.adlerB = 0;
    }

    /**
     * A single subtraction keeps each sum below 65521, because each addition is smaller than that
     * modulus.
     */
    private void writeDataByte(byte b) {
        this.writeCrcByte(b);
        this.adlerA += b & 255;
        if (this.adlerA >= 65521) {
            this.adlerA -= 65521;
        }

        this.adlerB += this.adlerA;
        if (this.adlerB >= 65521) {
            this.adlerB -= 65521;
        }
    }

    private void finishIdat() {
        // The Adler checksum goes inside the data chunk, before its CRC is closed.
        this.writeInt(this.adlerB << 16 | this.adlerA);
        this.endChunk();
    }

    private void writeChunk(int type, byte[] data) {
        this.beginChunk(type, data.length);

        for (int i = 0; i < data.length; i++) {
            this.writeCrcByte(data[i]);
        }

        this.endChunk();
    }

    /**
     * crc is reset after the length is written, so the CRC covers only the type and the data.
     */
    private void beginChunk(int type, int dataLen) {
        this.writeInt(dataLen);
        this.crc = -1;
        this.writeInt(type);
    }

    private void endChunk() {
        this.writeInt(~this.crc);
    }

    /**
     * Every output byte passes here: it updates the CRC one bit at a time, lowest bit first, and
     * appends the byte to pngData.
     */
    private void writeCrcByte(byte val) {
        int value = this.crc;
        value ^= val & 255;

        for (int i = 0; i < 8; i++) {
            if ((value & 1) != 0) {
                value = value >>> 1 ^ -306674912;
            } else {
                value >>>= 1;
            }
        }

        this.crc = value;
        this.pngData[this.pngPos++] = val;
    }

    private void writeInt(int val) {
        this.writeCrcByte((byte) (val >> 24));
        this.writeCrcByte((byte) (val >> 16));
        this.writeCrcByte((byte) (val >> 8));
        this.writeCrcByte((byte) val);
    }
}
