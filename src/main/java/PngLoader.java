import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class PngLoader
{
    // Images are stored without the PNG signature and IEND chunk; both are added back here.
    public final Image loadImage(final String s) {
        Image[] array = null;
        try {
            final byte[] array2 = { 0 };
            final DataInputStream dataInputStream = new DataInputStream(GameData.openResource(this.getClass(), s));
            dataInputStream.read(array2, 0, 1);
            // The count byte is signed, so counts of 128 or more become negative and the array
            // allocation throws; the error is only printed.
            array = new Image[array2[0]];
            for (int i = 0; i < array2[0]; ++i) {
                final byte[] array3 = { -119, 80, 78, 71, 13, 10, 26, 10 };
                final byte[] array4 = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
                int n = 0;
                int n2 = 0;
                final byte[][] array5 = new byte[4][4];
                final byte[][] array6 = new byte[4][4];
                final byte[][] array7 = new byte[4][4];
                int n3 = 0;
                // At most four chunks fit in the holding arrays; a fifth chunk before IDAT throws
                // ArrayIndexOutOfBoundsException.
                while (true) {
                    array5[n3] = new byte[4];
                    dataInputStream.readFully(array5[n3], 0, 4);
                    // Only the low two bytes of the four-byte chunk length are used, so each chunk
                    // must be under 65536 bytes.
                    final int n4 = (array5[n3][2] & 0xFF) << 8 | (array5[n3][3] & 0xFF);
                    array6[n3] = new byte[4];
                    dataInputStream.readFully(array6[n3], 0, 4);
                    // n4 + 4 covers the chunk data plus its four CRC bytes.
                    array7[n3] = new byte[n4 + 4];
                    dataInputStream.readFully(array7[n3], 0, n4 + 4);
                    // Each chunk adds 12 bytes: length, type and CRC fields around its data.
                    n = n + n4 + 12;
                    // array6.length is 4, the number of chunk slots, which here also equals the
                    // type field width.
                    if (new String(array6[n3], 0, array6.length).equals("IDAT")) {
                        break;
                    }
                    ++n3;
                }
                // 8 bytes for the signature and 12 for the trailing IEND chunk.
                final byte[] obj = new byte[n + 8 + 12];
                for (int j = 0; j < 8; ++j) {
                    obj[n2] = array3[j];
                    ++n2;
                }

                int k = 0;
                while (true) {
                    for (int l = 0; l < 4; ++l) {
                        obj[n2] = array5[k][l];
                        ++n2;
                    }
                    for (int l = 0; l < 4; ++l) {
                        obj[n2] = array6[k][l];
                        ++n2;
                    }
                    for (int l = 0; l < array7[k].length; ++l) {
                        obj[n2] = array7[k][l];
                        ++n2;
                    }
                    if (new String(array6[k], 0, array6.length).equals("IDAT")) {
                        break;
                    }
                    ++k;
                }
                for (int l = 0; l < 12; ++l) {
                    obj[n2] = array4[l];
                    ++n2;
                }
                array[i] = Image.createImage(obj, 0, n2);
                // Each image's buffers become garbage here; collecting before the next one keeps
                // peak memory low.
                System.gc();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("CreatPng error = ").append(ex).toString());
        }
        // If loading failed, array may be null or empty and this line throws instead of returning
        // null.
        return array[0];
    }
    
    /**
     * Same format as loadImage but returns all images; on error the array may be null or partly
     * filled.
     */
    public final Image[] loadImages(final String s) {
        Image[] array = null;
        try {
            final byte[] array2 = { 0 };
            final DataInputStream dataInputStream = new DataInputStream(GameData.openResource(this.getClass(), s));
            dataInputStream.read(array2, 0, 1);
            array = new Image[array2[0]];
            for (int i = 0; i < array2[0]; ++i) {
                final byte[] array3 = { -119, 80, 78, 71, 13, 10, 26, 10 };
                final byte[] array4 = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
                int n = 0;
                int n2 = 0;
                final byte[][] array5 = new byte[4][4];
                final byte[][] array6 = new byte[4][4];
                final byte[][] array7 = new byte[4][4];
                int n3 = 0;
                while (true) {
                    array5[n3] = new byte[4];
                    dataInputStream.readFully(array5[n3], 0, 4);
                    final int n4 = (array5[n3][2] & 0xFF) << 8 | (array5[n3][3] & 0xFF);
                    array6[n3] = new byte[4];
                    dataInputStream.readFully(array6[n3], 0, 4);
                    array7[n3] = new byte[n4 + 4];
                    dataInputStream.readFully(array7[n3], 0, n4 + 4);
                    n = n + n4 + 12;
                    if (new String(array6[n3], 0, array6.length).equals("IDAT")) {
                        break;
                    }
                    ++n3;
                }
                final byte[] obj = new byte[n + 8 + 12];
                for (int j = 0; j < 8; ++j) {
                    obj[n2] = array3[j];
                    ++n2;
                }

                int k = 0;
                while (true) {
                    for (int l = 0; l < 4; ++l) {
                        obj[n2] = array5[k][l];
                        ++n2;
                    }
                    for (int l = 0; l < 4; ++l) {
                        obj[n2] = array6[k][l];
                        ++n2;
                    }
                    for (int l = 0; l < array7[k].length; ++l) {
                        obj[n2] = array7[k][l];
                        ++n2;
                    }
                    if (new String(array6[k], 0, array6.length).equals("IDAT")) {
                        break;
                    }
                    ++k;
                }
                for (int l = 0; l < 12; ++l) {
                    obj[n2] = array4[l];
                    ++n2;
                }
                array[i] = Image.createImage(obj, 0, n2);
                System.gc();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("CreatPng error = ").append(ex).toString());
        }
        return array;
    }
}
