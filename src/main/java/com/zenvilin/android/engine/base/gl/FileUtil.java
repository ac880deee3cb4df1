/*
 * Reads a whole file into a native-order ByteBuffer, writes a buffer back to a path, and checks
 * whether a file exists and how big it is. Read and write failures are printed and come back as
 * null or false rather than as exceptions.
 */
package com.zenvilin.android.engine.base.gl;

import com.zenvilin.base.util.AppLog.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class FileUtil
{
    public static ByteBuffer readFileToBuffer(String path) {
        ByteBuffer buffer = null;

        try {
            RandomAccessFile file = new RandomAccessFile(path, "r");
            FileChannel channel = file.getChannel();
            // Allocates exactly the channel size, cast to int.
            buffer = ByteBuffer.allocate((int)channel.size());
            // The read fills the buffer from position 0; the flip that follows sets the limit to
            // the bytes read and rewinds, so callers read from the start.
            channel.read(buffer);
            ((Buffer) buffer).flip();
            channel.close();
            file.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null means the open or the read failed.
        if (buffer == null) {
            return null;
        }
        // The bytes are set to the device's native byte order, so multi-byte reads follow the
        // platform's endianness.
        return buffer.order(ByteOrder.nativeOrder());
    }

    public static long getFileSize(String path) {
        File file = new File(path);
        // Gives -1 for a missing file, which keeps it apart from an empty file (0).
        return file.exists()?file.length():-1L;
    }

    public static boolean fileExists(String path) {
        if(path == null) {
            Logger.log("isFileExists:path:null");
            return false;
        } else {
            return (new File(path)).exists();
        }
    }

    public static boolean writeBufferToFile(ByteBuffer buffer, String path) {
        try {
            FileOutputStream stream = new FileOutputStream(path);
            FileChannel channel = stream.getChannel();
            // Writes the bytes from the buffer's position up to its limit and advances the
            // position. FileOutputStream replaces any existing file.
            channel.write(buffer);
            channel.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
