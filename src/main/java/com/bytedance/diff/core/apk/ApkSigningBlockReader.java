package com.bytedance.diff.core.apk;

import androidx.annotation.NonNull;

import com.bytedance.diff.core.Pair;
import com.bytedance.diff.core.utils.FileUtils;
import com.bytedance.diff.core.utils.IoUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Locates (and zeroes) the APK Signing Block of an apk file.
 */
public class ApkSigningBlockReader implements Closeable {

    /**
     * The smallest End of Central Directory record, with an empty comment, is 22 bytes.
     */
    public final static int eocdMinSize = 22;
    /**
     * The smallest signing block is an 8-byte leading size field plus the 24-byte footer, so 32
     * bytes.
     */
    public final static int minSigBlockApkSize = 32;
    /**
     * The ZIP comment length is an unsigned 16-bit field, so it is at most 65535.
     */
    public final static int maxCommentLength = 65535;
    public final static long sigBlockMagicFooter = 0x3234206b636f6c42L;
    public final static long sigBlockMagicHeader = 0x20676953204b5041L;
    public final static int eocdSignature = 0x06054b50;
    /**
     * The comment length field sits at byte 20 of the EOCD record, just before the comment itself.
     */
    public final static int commentLengthOffset = 20;

    // Field positions within the ZIP End of Central Directory
    public final static int cdOffsetFieldPos = 16;

    // the open file channel which refers to the apk file
    public final FileChannel channel;
    // the reference of apk file
    public final File apkFile;

    /**
     * The channel is opened read-only, kept for the reader's lifetime, and released by close().
     */
    public ApkSigningBlockReader(@NonNull File apkFile) throws FileNotFoundException {
        final RandomAccessFile file = new RandomAccessFile(apkFile, "r");
        this.channel = file.getChannel();
        this.apkFile = apkFile;
    }

    private long getCentralDirOffset(@NonNull FileChannel fc) throws IOException {
        Pair<ByteBuffer, Long> eocdAndOffsetInFile = findEocd(fc);
        if (eocdAndOffsetInFile == null) {
            throw new IOException("Failed to find central directory start offset, the end of central directory is null");
        }

        final ByteBuffer eocd = eocdAndOffsetInFile.getFirst();
        // The central directory offset is an unsigned 32-bit field at byte 16 of the EOCD. It is
        // read as a long so offsets above 2 GiB do not turn negative.
        return getUnsignedInt(eocd, eocd.position() + cdOffsetFieldPos);
    }

    /**
     * Finds the End of Central Directory and returns its contents and offset in the file.
     *
     * @return a pair containing the contents and offset of the End of Central Directory in the file or
     * {@code null} if there is no such record in the file.
     */
    private Pair<ByteBuffer, Long> findEocd(@NonNull FileChannel fc) throws IOException {
        if (fc.size() < eocdMinSize) {
            return null;
        }

        // The cheap case comes first: with no comment, only the last 22 bytes are read. The full
        // 65535-byte comment window is scanned only when that fails.
        Pair<ByteBuffer, Long> result = findEocdWithComment(fc, 0);
        if (result != null) {
            return result;
        }

        result = findEocdWithComment(fc, maxCommentLength);
        if (result != null) {
            return result;
        }

        return null;
    }

    /**
     * Finds the End of Central Directory and returns its contents and offset in the file.
     *
     * @param maxCommentSize maximum number of comment bytes following the EoCD record. If the EoCD
     *                       is followed by more bytes {@code null} is returned.
     * @return a pair containing the contents and offset of the End of Central Directory in the file or
     * {@code null} if there is no such record in the file.
     */
    private Pair<ByteBuffer, Long> findEocdWithComment(@NonNull FileChannel channel, int maxCommentSize) throws IOException {
        if ((maxCommentSize < 0) || (maxCommentSize > maxCommentLength)) {
            throw new IllegalArgumentException("maxCommentSize: " + maxCommentSize);
        }

        final long fileSize = channel.size();
        if (fileSize < eocdMinSize) {
            return null;
        }

        // The window covers at most the whole file. For example, a 100-byte file with
        // maxCommentSize 65535 gives min(65535, 78) + 22 = 100, read from offset 0. With
        // maxCommentSize 0 it gives 22 bytes, read from offset 78.
        final int maxEocdSize = (int) Math.min(maxCommentSize, fileSize - eocdMinSize) + eocdMinSize;
        final long maxEocdOffset = fileSize - maxEocdSize;

        final ByteBuffer eocdBuffer = ByteBuffer.allocate(maxEocdSize);
        channel.position(maxEocdOffset);
        channel.read(eocdBuffer);

        eocdBuffer.order(ByteOrder.LITTLE_ENDIAN);

        final int eocdInBufferOffset = findEocdOffset(eocdBuffer);
        if (eocdInBufferOffset == -1) {
            return null;
        }

        eocdBuffer.position(eocdInBufferOffset);
        final ByteBuffer eocd = eocdBuffer.slice();
        // A slice does not inherit the parent's byte order, so little-endian has to be set again.
        eocd.order(ByteOrder.LITTLE_ENDIAN);

        final long eocdOffsetInFile = maxEocdOffset + eocdInBufferOffset;
        return Pair.of(eocd, eocdOffsetInFile);
    }

    /**
     * Returns the position in the buffer at which the End of Central Directory record starts.
     *
     * @return position at which the EoCD record starts or {@code -1} if not found.
     */
    private int findEocdOffset(ByteBuffer eocdBuffer) {
        final int eocdBufferCapacity = eocdBuffer.capacity();
        if (eocdBufferCapacity < eocdMinSize) {
            return -1;
        }

        // This is the last offset where a 22-byte record still fits. A record with comment length
        // L must start at this offset minus L.
        final int eocdTailOffset = eocdBufferCapacity - eocdMinSize;
        final int maxCommentLength = Math.min(eocdTailOffset, ApkSigningBlockReader.maxCommentLength);

        // the maximum offset of the eocd
        final int maxEocdOffset = eocdTailOffset;
        // the minimum offset of the eocd
        final int minEocdOffset = eocdTailOffset - maxCommentLength;

        // search backwards from the maximum offset down to the minimum offset, the eocd
        // is found when its comment length matches the bytes following it
        for (int eocdOffset = maxEocdOffset; eocdOffset >= minEocdOffset ; eocdOffset--) {
            // This relies on the little-endian order set on the buffer before the search.
            final int eocdSignature = eocdBuffer.getInt(eocdOffset);
            if (eocdSignature != ApkSigningBlockReader.eocdSignature) {
                continue;
            }

            final int commentLength = readUnsignedShort(eocdBuffer, eocdOffset + commentLengthOffset);
            // The signature bytes alone can appear inside comment data. A record is accepted only
            // if its comment runs exactly to the end of the buffer, which is the end of the file.
            if (commentLength == eocdTailOffset - eocdOffset) {
                return eocdOffset;
            }
        }

        return -1;
    }

    private int readUnsignedShort(@NonNull ByteBuffer buffer, int offset) {
        // Masking gives the unsigned 0..65535 value of the 16-bit field.
        return buffer.getShort(offset) & 0xFFFF;
    }

    private long getUnsignedInt(ByteBuffer buffer, int offset) {
        // Masking gives the unsigned 32-bit value, held in a long.
        return buffer.getInt(offset) & 0xFFFFFFFFL;
    }

    /**
     * Works on a copy and leaves apkFile untouched. The block is located again in the copy. Its
     * offset and size stay the same and only its bytes become zero, so the central directory
     * offset in the EOCD stays valid. Throws IOException when no signing block is found.
     */
    public void zeroSigningBlock(@NonNull File newApkFile) throws IOException {
        FileUtils.copyFile(apkFile, newApkFile);

        // replace the content of signature block with zero bytes
        final RandomAccessFile newApkRaf = new RandomAccessFile(newApkFile, "rw");
        final FileChannel channel = newApkRaf.getChannel();

        try {
            final Pair<Long, Integer> signingBlockOffsetAndSize = findSigningBlock(channel);
            final long signingBlockOffset = signingBlockOffsetAndSize.getFirst();
            final int signingBlockSize = signingBlockOffsetAndSize.getSecond();

            // replace the signing block content with zero bytes
            final ByteBuffer zeroBuffer = ByteBuffer.allocate(signingBlockSize);
            zeroBuffer.put(new byte[signingBlockSize]);
            // After put the position is at the end, so without rewind the write would copy nothing.
            zeroBuffer.rewind();

            channel.position(signingBlockOffset);
            channel.write(zeroBuffer);
        } finally {
            IoUtils.close(channel);
        }
    }

    /**
     * find the location of apk signing block, equals to {@link #findSigningBlock(FileChannel)}
     */
    public Pair<Long, Integer> findSigningBlock() throws IOException {
        // This moves the position of the reader's shared channel.
        return findSigningBlock(channel);
    }

    /**
     * find the location of apk signing block.
     * <pre>
     * |----------------------------------------|   <- beginning of file
     * | Contents of Entries in zip archive     |
     * | ...                                    |
     * |----------------------------------------|
     * |                                        |
     * |       APK Signing Block                |
     * |                                        |
     * |----------------------------------------|   <- offset of central dir
     * |    Contents of Central Directory       |
     * |    ...                                 |
     * |----------------------------------------|
     * |                                        |
     * | End of Central Directory               |   (holds the offset of central dir)
     * |                                        |
     * |----------------------------------------|   <- end of file
     * </pre>
     *
     * @return offset of the APK Signing Block of the file, and its size
     */
    public Pair<Long, Integer> findSigningBlock(@NonNull FileChannel fc) throws IOException {

        // 1. first find the offset of the central directory
        final long centralDirStartOffset = getCentralDirOffset(fc);
        // check if the apk is too small
        if (centralDirStartOffset < minSigBlockApkSize) {
            // The central directory offset must leave room for at least the 32 bytes of a minimal
            // block.
            throw new IOException("Failed to find signature block, apk is too small");
        }

        // 2. find the offset of the signing block
        // reads 24 bytes, containing the following fields of the APK Signing Block:
        // size of the block (8 bytes) + magic (16 bytes) at the end of the APK Signing Block
        fc.position(centralDirStartOffset - 24);
        final ByteBuffer blockFooterBuffer = ByteBuffer.allocate(24);
        fc.read(blockFooterBuffer);
        blockFooterBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // check both halves of the magic
        final long magicHeader = blockFooterBuffer.getLong(8);
        // The 16-byte magic occupies footer bytes 8 to 23 and is compared as two little-endian
        // longs.
        final long magicFooter = blockFooterBuffer.getLong(16);
        if ((magicHeader != sigBlockMagicHeader) || (magicFooter != sigBlockMagicFooter)) {
            throw new IOException("Failed to find signature block, oo APK Signing Block before ZIP Central Directory");
        }

        // the size of block for all the content except the "size" field.
        final long footerBlockSize = blockFooterBuffer.getLong(0);
        // The stored size excludes its own 8-byte field. It must cover at least the 24-byte
        // footer, and size + 8 must fit in an int because zeroSigningBlock allocates an int-sized
        // buffer.
        if ((footerBlockSize < blockFooterBuffer.capacity())
                || (footerBlockSize > (Integer.MAX_VALUE - 8))) {
            throw new IOException("APK Signing Block size out of range: " + footerBlockSize);
        }

        // For example, a stored size of 4088 gives a 4096-byte block starting 4096 bytes before
        // the central directory.
        final int signingBlockSize = (int) (footerBlockSize + 8);
        // offset of the apk signing block in the entire file
        final long signingBlockOffset = centralDirStartOffset - signingBlockSize;
        if (signingBlockOffset < 0) {
            throw new IOException("APK Signing Block offset out of range: " + signingBlockOffset);
        }

        fc.position(signingBlockOffset);
        final ByteBuffer blockHeaderBuffer = ByteBuffer.allocate(8);
        fc.read(blockHeaderBuffer);
        blockHeaderBuffer.order(ByteOrder.LITTLE_ENDIAN);

        final long headerBlockSize = blockHeaderBuffer.getLong(0);
        // The leading size field repeats the footer's size. A mismatch means the footer bytes do
        // not belong to a real block.
        if (headerBlockSize != footerBlockSize) {
            throw new IOException("APK Signing Block sizes in header and footer do not match: "
                    + headerBlockSize + " vs " + footerBlockSize);
        }

        // The offset points at the leading size field, and the size spans the whole block through
        // the magic.
        return Pair.of(signingBlockOffset, signingBlockSize);
    }
    @Override
    public void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }
}
