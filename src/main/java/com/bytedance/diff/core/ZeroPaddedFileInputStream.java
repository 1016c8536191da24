/*
 * A file input stream that returns the bytes from skipOffset up to but not including skipEnd as
 * zeros, leaving the file itself unchanged. The position field counts only the bytes returned by
 * the two array read methods, so the masking lines up with file offsets only while every read goes
 * through them.
 */
package com.bytedance.diff.core;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 对指定读取==指定范围==重置数据为0.
 */
public class ZeroPaddedFileInputStream extends FileInputStream {

    public final long skipOffset;
    public final long skipEnd;
    public final long fileLength;
    public long position;

    public ZeroPaddedFileInputStream(@NonNull File file, long skipOffset, int skipSize) throws FileNotFoundException {
        super(file);
        this.skipOffset = skipOffset;
        // Captured once at construction and used only to set position when the end of the stream
        // is reached.
        fileLength = file.length();
        skipEnd = skipOffset + skipSize;
    }

    @Override
    public int read(@NonNull byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(@NonNull byte[] b, int off, int len) throws IOException {
        // Read bytes from original file
        int bytesRead = super.read(b, off, len);
        if (bytesRead == -1) {
            // Update current position to file length when reach file end
            position = fileLength;
            return -1;
        }

        // Set block between [skipOffset, skipEnd) to zero
        final long posEnd = position + bytesRead;
        // Example with skipOffset 10 and skipEnd 15: reading 4 bytes at position 8 gives posEnd
        // 12, start 2 and count 2, zeroing file bytes 10 and 11. The next 8 bytes from position 12
        // take the second branch: start 0 and count 15 - 12 = 3, zeroing bytes 12 to 14.
        if (posEnd >= skipOffset) {
            if (posEnd < skipEnd) {
                // Non-negative
                int start = (int) Math.max(0, skipOffset - position);
                int count = bytesRead - start;
                // Zero block
                System.arraycopy(new byte[count], 0, b, off + start, count);
            } else if (position < skipEnd) {
                int start = (int) Math.max(0, skipOffset - position);
                int count = (int) Math.max(0, skipEnd - position - start);
                System.arraycopy(new byte[count], 0, b, off + start, count);
            }
        }

        position = posEnd;

        // Return count of bytes read
        return bytesRead;
    }
}
