/*
 * Runs the native WP0000 patch through WPPatchAlgorithm.patchNative on BSDIFF40 patches made by
 * jbsdiff, loading the library before each test. A patch applied with tiny buffers must rebuild
 * the new data exactly. Each kind of bad input must return its own code: a missing old file, an
 * output path that is a directory, a length past the patch, a bad header, an oversized block,
 * corrupt bzip2 data, a truncated block, and reads outside the old file. patchOf builds minimal
 * patches by hand for the last two cases.
 */
package com.bytedance.patch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bytedance.diff.core.TestFiles;
import com.bytedance.diff.core.algorithms.WPPatchAlgorithm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native WP0000 patch, called as WPPatchAlgorithm calls it. */
@RunWith(RobolectricTestRunner.class)
public class NativePatchTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] oldData = TestFiles.random(20000, 1);
    private final byte[] newData = TestFiles.modified(oldData);
    private byte[] bsdiff;
    private File oldFile;

    @Before
    public void setUp() throws Exception {
        // patchNative needs the wppatch library loaded first.
        PatchLibraryLoader.getInstance().loadLibrary("wppatch");
        bsdiff = TestFiles.bsdiff(oldData, newData);
        oldFile = TestFiles.write(folder.newFile(), oldData);
    }

    private int patch(File old, byte[] patch, int maxBufferSize, long length, File newFile) throws Exception {
        // The patch starts 5 bytes into the file, and 5 is passed as its offset, so the native
        // side must read from the offset rather than from the file start.
        byte[] inFile = new byte[patch.length + 5];
        System.arraycopy(patch, 0, inFile, 5, patch.length);
        File patchFile = TestFiles.write(folder.newFile(), inFile);
        return WPPatchAlgorithm.patchNative(old.getPath(), patchFile.getPath(), newFile.getPath(),
                maxBufferSize, 5, length);
    }

    private int patch(byte[] patch) throws Exception {
        // The default buffer size and the whole patch length, varying only the patch bytes.
        return patch(oldFile, patch, WPPatchAlgorithm.maxBufferSize, patch.length, folder.newFile());
    }

    @Test
    public void smallBuffersGiveTheSameFile() throws Exception {
        File newFile = folder.newFile();
        // A 7-byte buffer forces many partial reads and writes, yet the output must match newData.
        assertEquals(0, patch(oldFile, bsdiff, 7, bsdiff.length, newFile));
        assertArrayEquals(newData, Files.readAllBytes(newFile.toPath()));
    }

    @Test
    public void badPatchesGiveDistinctCodes() throws Exception {
        // After the 8-byte magic come the little-endian lengths of the ctrl block at 8 and the
        // diff block at 16, with the new size at 24.
        ByteBuffer header = ByteBuffer.wrap(bsdiff).order(ByteOrder.LITTLE_ENDIAN);
        long ctrlLength = header.getLong(8);
        long diffLength = header.getLong(16);

        // In order: an old file that doesn't exist, an output path that is a folder, and a length
        // one byte beyond the patch data.
        assertEquals(1, patch(new File(folder.getRoot(), "missing"), bsdiff, 1024, bsdiff.length, folder.newFile()));
        assertEquals(3, patch(oldFile, bsdiff, 1024, bsdiff.length, folder.getRoot()));
        assertEquals(4, patch(oldFile, bsdiff, 1024, bsdiff.length + 1, folder.newFile()));

        byte[] wrongMagic = bsdiff.clone();
        // Byte 7 is the last magic character. A length of 31, shorter than the 32-byte header,
        // gives the same code 7.
        wrongMagic[7] = '1';
        assertEquals(7, patch(wrongMagic));
        assertEquals(7, patch(oldFile, bsdiff, 1024, 31, folder.newFile()));

        byte[] longBlock = bsdiff.clone();
        // Claims a diff block one byte longer than everything after the header and ctrl block, so
        // the blocks can't fit.
        ByteBuffer.wrap(longBlock).order(ByteOrder.LITTLE_ENDIAN).putLong(16, bsdiff.length - 32 - ctrlLength + 1);
        assertEquals(8, patch(longBlock));

        byte[] corrupt = bsdiff.clone();
        // Flips a byte in the middle of the bzip2 diff block so decompression fails.
        corrupt[(int) (32 + ctrlLength + diffLength / 2)] ^= 0x55;
        assertEquals(9, patch(corrupt));

        // Cuts off half of the extra block, the part after header, ctrl and diff.
        long truncated = bsdiff.length - (bsdiff.length - 32 - ctrlLength - diffLength) / 2;
        assertEquals(10, patch(oldFile, bsdiff, 1024, truncated, folder.newFile()));

        // reads one byte past the old file
        assertEquals(11, patch(patchOf(oldData.length + 1, oldData.length + 1, 0, 0)));
        // seeks before the start of the old file
        assertEquals(11, patch(patchOf(10, 5, 0, -6)));
    }

    /** A BSDIFF40 patch of one control triple, whose diff and extra blocks are zeros. */
    private static byte[] patchOf(long newSize, long x, long y, long z) throws Exception {
        // One ctrl triple: add x diff bytes to old, insert y extra bytes, then move the old
        // position by z. Zero diff bytes leave the old bytes unchanged.
        byte[] ctrl = bzip2(signMagnitude(x, y, z));
        byte[] diff = bzip2(new byte[(int) x]);
        byte[] extra = bzip2(new byte[(int) y]);
        ByteBuffer patch = ByteBuffer.allocate(32 + ctrl.length + diff.length + extra.length);
        // The header reuses sign-magnitude encoding for the ctrl length, diff length and new size.
        patch.put("BSDIFF40".getBytes("US-ASCII")).put(signMagnitude(ctrl.length, diff.length, newSize));
        return patch.put(ctrl).put(diff).put(extra).array();
    }

    private static byte[] signMagnitude(long... values) {
        ByteBuffer buffer = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (long value : values) {
            // Stores negatives as magnitude with the top bit set, so -6 becomes
            // 0x8000000000000006.
            buffer.putLong(value < 0 ? -value | Long.MIN_VALUE : value);
        }
        return buffer.array();
    }

    private static byte[] bzip2(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream bz = new BZip2CompressorOutputStream(out)) {
            bz.write(data);
        }
        return out.toByteArray();
    }
}
