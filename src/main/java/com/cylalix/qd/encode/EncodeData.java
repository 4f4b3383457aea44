/*
 * Loads the native library "kaixin" when the class is first used and declares native keyed
 * routines for signing, encoding and decoding byte ranges. It also has a Java helper that reads
 * the tail of the file named by resFilePath. The public static fields are shared state that no
 * code here assigns, except filelength's initial zero. resFilePath must therefore be set by other
 * code before readResFileData is called.
 */
package com.cylalix.qd.encode;

import com.cylalix.qd.pay.common.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class EncodeData {

    public static String resFilePath;
    public static String pakName;
    public static long filelength = 0;
    /**
     * Upper bound on the number of bytes readResFileData returns, taken from the end of the file.
     */
    public final static int KEY_LENGTH = 51200;

    static {

        // Runs once when the class is initialized. If the library cannot be found,
        // UnsatisfiedLinkError is thrown and the class fails to load, so every native method below
        // depends on this line.
        System.loadLibrary("kaixin");
    }

    public native String getstring();

    public static native void init(byte[] key);

    public static native byte[] getSignData(int keyindex, long ensize, long beginOffset);

    public static native byte[] encodeData(int keyindex, long ensize, long beginOffset, byte[] data);

    public static native byte[] DecodeData(int keyindex, long ensize, long beginOffset, byte[] encryptData);

    /**
     * Reads the last KEY_LENGTH bytes of the resource file (or the whole file if it is shorter).
     */
    public static byte[] readResFileData() {
        FileInputStream input = null;
        DataInputStream dis = null;
        byte[] input_data = null;
        int size = 0;
        int length = 0;
        Log.e("readResFileData( )", "resFilePath= " + EncodeData.resFilePath);
        try {
            input = new FileInputStream(new File(resFilePath));
            dis = new DataInputStream(input);
            // available() stands in for the file length. On a freshly opened FileInputStream over
            // a regular file it reports the bytes left, which here is the whole file.
            length = dis.available();
            Log.e("readResFileData( )", "length = " + length);
            int offset = 0;

            // Example: a 60000-byte file gives offset 8800 and size 51200, so only the final 51200
            // bytes are read. A 1000-byte file gives offset 0 and size 1000.
            if (length > KEY_LENGTH) {
                offset = length - KEY_LENGTH;
                size = KEY_LENGTH;
                dis.skip(offset);
            } else {
                size = length;
            }
            Log.e("readResFileData( )", "offset = " + offset);
            Log.e("readResFileData( )", "size = " + size);
            input_data = new byte[size];
            try {
                dis.read(input_data, 0, size);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dis.close();
            input.close();

        } catch (FileNotFoundException e) {
            Log.e("readResFileData( )", e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("readResFileData( )", e.toString());
            e.printStackTrace();
        }
        // Stays null when opening or reading the file throws, because both exceptions are logged
        // and swallowed rather than passed on.
        return input_data;
    }
}
