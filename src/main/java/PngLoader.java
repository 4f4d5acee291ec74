/*
 * Rebuilds PNG images from a packed resource that begins with one count byte, followed by each
 * image's chunks stored as a 4-byte length, a 4-byte type, the data and a CRC. The chunks of each
 * image run up to and including its first IDAT. loadImage and loadImages parse the same way:
 * loadImage returns the first image and loadImages returns the whole array. Read and decode errors
 * are printed instead of thrown.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class PngLoader
{
    // Images are stored without the PNG signature and IEND chunk; both are added back here.
    public final Image loadImage(final String path) {
        Image[] images = null;
        try {
            // The count is a signed byte, so over 127 it is negative and the array allocation
            // throws. If the stream is empty, the byte stays 0 and no image is read.
            final byte[] countByte = { 0 };
            final DataInputStream dataInputStream = new DataInputStream(GameData.openResource(this.getClass(), path));
            dataInputStream.read(countByte, 0, 1);
            images = new Image[countByte[0]];
            for (int i = 0; i < countByte[0]; ++i) {
                // These are the eight bytes of the standard PNG signature.
                final byte[] signature = { -119, 80, 78, 71, 13, 10, 26, 10 };
                // This is a complete zero-length IEND chunk, including its fixed CRC.
                final byte[] iend = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
                int size = 0;
                int pos = 0;
                // There are four slots, so at most four chunks per image; a fifth throws an index
                // exception, which the catch below handles.
                final byte[][] lengths = new byte[4][4];
                final byte[][] types = new byte[4][4];
                final byte[][] chunks = new byte[4][4];
                int chunk = 0;
                while (true) {
                    lengths[chunk] = new byte[4];
                    dataInputStream.readFully(lengths[chunk], 0, 4);
                    // Only the low two bytes of the length are used. For example, 00 00 01 2C
                    // gives 300, and 304 bytes are then read.
                    final int length = (lengths[chunk][2] & 0xFF) << 8 | (lengths[chunk][3] & 0xFF);
                    types[chunk] = new byte[4];
                    dataInputStream.readFully(types[chunk], 0, 4);
                    // length + 4 covers the chunk data plus its four CRC bytes.
                    chunks[chunk] = new byte[length + 4];
                    dataInputStream.readFully(chunks[chunk], 0, length + 4);
                    // Each chunk adds 12 bytes for its length, type and CRC fields; for example, a
                    // 13-byte IHDR adds 25.
                    size = size + length + 12;
                    // types.length is 4, the number of chunk slots, which here also equals the
                    // type field width.
                    if (new String(types[chunk], 0, types.length).equals("IDAT")) {
                        // The next image's data starts right after this IDAT.
                        break;
                    }
                    ++chunk;
                }
                // The extra 20 bytes are the 8-byte signature plus the 12-byte IEND. For example,
                // IHDR 13 and IDAT 300 give a size of 337 and a 357-byte array.
                final byte[] png = new byte[size + 8 + 12];
                for (int j = 0; j < 8; ++j) {
                    png[pos] = signature[j];
                    ++pos;
                }

                int k = 0;
                // Writes the chunks back out in the order they were read, stopping at the same
                // IDAT.
                while (true) {
                    for (int l = 0; l < 4; ++l) {
                        png[pos] = lengths[k][l];
                        ++pos;
                    }
                    for (int l = 0; l < 4; ++l) {
                        png[pos] = types[k][l];
                        ++pos;
                    }
                    for (int l = 0; l < chunks[k].length; ++l) {
                        png[pos] = chunks[k][l];
                        ++pos;
                    }
                    if (new String(types[k], 0, types.length).equals("IDAT")) {
                        break;
                    }
                    ++k;
                }
                for (int l = 0; l < 12; ++l) {
                    png[pos] = iend[l];
                    ++pos;
                }
                // At this point pos equals the array length.
                images[i] = Image.createImage(png, 0, pos);
                System.gc();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println("CreatPng error = " + ex);
        }
        // If loading failed, images may be null or empty and this line throws instead of returning
        // null.
        return images[0];
    }
    
    /**
     * Same format as loadImage but returns all images; on error the images may be null or partly
     * filled.
     */
    public final Image[] loadImages(final String path) {
        Image[] images = null;
        try {
            final byte[] countByte = { 0 };
            final DataInputStream dataInputStream = new DataInputStream(GameData.openResource(this.getClass(), path));
            dataInputStream.read(countByte, 0, 1);
            images = new Image[countByte[0]];
            for (int i = 0; i < countByte[0]; ++i) {
                final byte[] signature = { -119, 80, 78, 71, 13, 10, 26, 10 };
                final byte[] iend = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
                int size = 0;
                int pos = 0;
                final byte[][] lengths = new byte[4][4];
                final byte[][] types = new byte[4][4];
                final byte[][] chunks = new byte[4][4];
                int chunk = 0;
                while (true) {
                    lengths[chunk] = new byte[4];
                    dataInputStream.readFully(lengths[chunk], 0, 4);
                    // As in loadImage, chunk lengths are limited to 16 bits.
                    final int length = (lengths[chunk][2] & 0xFF) << 8 | (lengths[chunk][3] & 0xFF);
                    types[chunk] = new byte[4];
                    dataInputStream.readFully(types[chunk], 0, 4);
                    chunks[chunk] = new byte[length + 4];
                    dataInputStream.readFully(chunks[chunk], 0, length + 4);
                    size = size + length + 12;
                    if (new String(types[chunk], 0, types.length).equals("IDAT")) {
                        break;
                    }
                    ++chunk;
                }
                final byte[] png = new byte[size + 8 + 12];
                for (int j = 0; j < 8; ++j) {
                    png[pos] = signature[j];
                    ++pos;
                }

                int k = 0;
                while (true) {
                    for (int l = 0; l < 4; ++l) {
                        png[pos] = lengths[k][l];
                        ++pos;
                    }
                    for (int l = 0; l < 4; ++l) {
                        png[pos] = types[k][l];
                        ++pos;
                    }
                    for (int l = 0; l < chunks[k].length; ++l) {
                        png[pos] = chunks[k][l];
                        ++pos;
                    }
                    if (new String(types[k], 0, types.length).equals("IDAT")) {
                        break;
                    }
                    ++k;
                }
                for (int l = 0; l < 12; ++l) {
                    png[pos] = iend[l];
                    ++pos;
                }
                images[i] = Image.createImage(png, 0, pos);
                System.gc();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println("CreatPng error = " + ex);
        }
        return images;
    }
}
