/*
 * Builds test inputs in memory. Seeded random data and an edited copy of it feed a BSDIFF40 patch
 * made with jbsdiff, a diff file in DiffFile's layout, and a one-entry zip into which an APK
 * Signing Block can be spliced. It also checks through /proc/self/fd whether the process still
 * holds a path open. This works only on Linux.
 */
package com.bytedance.diff.core;

import com.bytedance.diff.core.verify.Md5PackageVerifier;
import com.bytedance.diff.core.verify.PackageVerifyInfo;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds diff files, BSDIFF40 patches and APKs for the tests. */
public final class TestFiles {

    public static File write(File file, byte[] data) throws IOException {
        Files.write(file.toPath(), data);
        return file;
    }

    /** Whether this process holds a descriptor open on a path that starts with path's. */
    public static boolean isOpen(File path) throws IOException {
        // Each entry in /proc/self/fd is a symlink to an open file. The prefix match lets a folder
        // path cover any file beneath it.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd).toString().startsWith(path.getAbsolutePath())) {
                        return true;
                    }
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return false;
    }

    public static byte[] random(int size, long seed) {
        byte[] data = new byte[size];
        // A fixed seed gives the same bytes on every run.
        new Random(seed).nextBytes(data);
        return data;
    }

    /** A new version of old: some bytes changed, some inserted. */
    public static byte[] modified(byte[] old) {
        // For a 1000-byte old, this keeps the first 500 bytes, inserts 300 random ones and appends
        // the last 500, for 1300 bytes. It then increments bytes 0, 97, 194 and so on.
        byte[] data = new byte[old.length + 300];
        System.arraycopy(old, 0, data, 0, old.length / 2);
        System.arraycopy(random(300, 7), 0, data, old.length / 2, 300);
        System.arraycopy(old, old.length / 2, data, old.length / 2 + 300, old.length - old.length / 2);
        for (int i = 0; i < data.length; i += 97) {
            data[i]++;
        }
        return data;
    }

    public static byte[] bsdiff(byte[] oldData, byte[] newData) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // jbsdiff writes the patch in BSDIFF40 format.
        Diff.diff(oldData, newData, out);
        return out.toByteArray();
    }

    /** A diff file as DiffFile lays it out; the binary data comes last. */
    public static byte[] diffFile(byte[] verifiedOld, byte[] newData, String extraInfo, int algorithm,
            byte[] binaryData) {
        byte[] extra = extraInfo.getBytes(StandardCharsets.UTF_8);
        // A 64-byte header and two 48-byte verify infos put the extra info at 160.
        int extraOffset = 64 + 2 * 48;
        // Rounds up to a multiple of 4. A 47-byte extra gives 160 + 4 + 47 = 211, rounded to 212.
        int binaryOffset = (extraOffset + 4 + extra.length + 3) & ~3;
        ByteBuffer buffer = ByteBuffer.allocate(binaryOffset + 8 + binaryData.length);
        // Big-endian ints after the magic: two 1s read back as version and min sdk, then a 0, the
        // algorithm, and offsets 64, 112 and 160 for the old info, new info and extra. The
        // absolute put stores binaryOffset at byte 60.
        buffer.put(FormatConstants.MAGIC).putInt(1).putInt(1).putInt(0).putInt(algorithm)
                .putInt(64).putInt(64 + 48).putInt(extraOffset).putInt(60, binaryOffset);
        // Any header bytes left unwritten before 64 stay zero.
        buffer.position(64);
        putVerifyInfo(buffer, verifiedOld);
        putVerifyInfo(buffer, newData);
        // Extra info is a 4-byte length followed by its UTF-8 bytes. Padding up to binaryOffset
        // stays zero.
        buffer.putInt(extra.length).put(extra);
        buffer.position(binaryOffset);
        // An 8-byte length, then the binary data, which ends the file.
        buffer.putLong(binaryData.length).put(binaryData);
        return buffer.array();
    }

    private static void putVerifyInfo(ByteBuffer buffer, byte[] data) {
        PackageVerifyInfo info = new Md5PackageVerifier<byte[]>().verify(data);
        // 4 + 4 + 8 bytes of numbers plus 32 ASCII hex characters make the 48-byte entry.
        buffer.putInt(info.getType()).putInt(info.getSize()).putLong(info.getFileSize())
                .put(info.getValue().getBytes(StandardCharsets.US_ASCII));
    }

    public static byte[] zip(byte[] content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(content);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** Offset of the central directory of a zip without comment. */
    public static int centralDirOffset(byte[] zip) {
        // Without a comment the end-of-central-directory record is the last 22 bytes. Its
        // little-endian central directory offset sits at +16.
        return ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(zip.length - 22 + 16);
    }

    /** The zip with an APK Signing Block of blockSize bytes spliced in before its central directory. */
    public static byte[] signed(byte[] zip, int blockSize) {
        int cd = centralDirOffset(zip);
        ByteBuffer block = ByteBuffer.allocate(blockSize).order(ByteOrder.LITTLE_ENDIAN);
        // The block's size field excludes its own 8 bytes. One ID-value pair follows: its length
        // is blockSize - 40, covering a 4-byte ID and blockSize - 44 random bytes.
        block.putLong(blockSize - 8).putLong(blockSize - 40).putInt(0x7109871a);
        block.put(random(blockSize - 44, 3));
        // The size is repeated and the 16-byte block magic closes the block. The parts total 8 + 8
        // + 4 + (blockSize - 44) + 8 + 16 = blockSize.
        block.putLong(blockSize - 8).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer apk = ByteBuffer.allocate(zip.length + blockSize).order(ByteOrder.LITTLE_ENDIAN);
        apk.put(zip, 0, cd).put(block.array()).put(zip, cd, zip.length - cd);
        // The central directory moved forward by blockSize, so its offset in the final record is
        // updated to match.
        apk.putInt(apk.capacity() - 22 + 16, cd + blockSize);
        return apk.array();
    }
}
