/*
 * Read-only cursor over a file, built on RandomAccessFile, whose multi-byte reads are big-endian.
 * Every read advances the shared position, and seek, rewind and alignTo move it explicitly. The
 * assertions on read values run only when the JVM has assertions enabled.
 */
package com.bytedance.diff.core;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessReader implements Closeable {

    public final RandomAccessFile file;

    public RandomAccessReader(@NonNull File file) throws FileNotFoundException {
        this.file = new RandomAccessFile(file, "r");
    }

    public @IntRange(from = 0, to = 255) int readUnsignedByte() throws IOException {
        // Masking with 0xFF maps a signed byte such as -1 to 255.
        final byte b = file.readByte();
        assert b >= 0;
        return b & 0xFF;
    }

    public byte readByte() throws IOException {
        return file.readByte();
    }

    public byte[] readBytes(int length) throws IOException {
        // Checked against the bytes left after the current position before anything is allocated,
        // so a corrupt length field cannot cause a huge allocation; a negative length fails the
        // same way.
        if (length < 0 || length > file.length() - file.getFilePointer()) {
            throw new EOFException("cannot read " + length + " bytes at position "
                    + file.getFilePointer() + ", file length is " + file.length());
        }
        byte[] dest = new byte[length];
        file.readFully(dest, 0, length);

        return dest;
    }

    // Only for non-negative values.
    public @IntRange(from = 0) int readInt() throws IOException {
        final int i = file.readInt();
        assert i >= 0;
        return i;
    }

    /**
     * Seek to a particular offset and read an integer there.
     */
    public @IntRange(from = 0) int readIntAt(long position) throws IOException {
        seek(position);
        final int i = file.readInt();
        assert i >= 0;

        return i;
    }

    public @IntRange(from = 0) long readLong() throws IOException {
        final long l = file.readLong();
        assert l > 0;
        return l;
    }

    public long getPosition() throws IOException {
        return file.getFilePointer();
    }

    public void seek(long position) throws IOException {
        file.seek(position);
    }

    public void rewind() throws IOException {
        seek(0);
    }

    /**
     * Repositions the file location to be a multiple of the passed alignment.
     */
    public void alignTo(@IntRange(from = 1) int alignment) throws IOException {
        long pos = getPosition();
        // Rounds up using a bit mask, which is correct only for power-of-two alignments. With
        // alignment 4: position 5 gives (4 - 1) & 3 = 3 and moves to 8, while position 8 gives 4 &
        // 3 = 0 and stays put.
        seek(pos + ((alignment - pos % alignment) & (alignment - 1)));
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
