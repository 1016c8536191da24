/*
 * Checks the package helpers. The MD5 verifier must give the same info for a file and for its
 * bytes, and must reject unknown types. The APK Signing Block must be located, hashed and zeroed
 * in a copy, and a zip without one must be refused. ZeroPaddedFileInputStream must blank exactly
 * its range whatever the read sizes.
 */
package com.bytedance.diff.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.bytedance.diff.core.apk.ApkSigningBlockReader;
import com.bytedance.diff.core.utils.Md5Utils;
import com.bytedance.diff.core.verify.Md5PackageVerifier;
import com.bytedance.diff.core.verify.PackageVerifier;
import com.bytedance.diff.core.verify.PackageVerifyInfo;
import com.bytedance.patch.VEDiffPatch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackageFilesTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void md5VerifierGivesTheSameInfoForFileAndBytes() throws Exception {
        byte[] data = "abc".getBytes(StandardCharsets.US_ASCII);
        PackageVerifier<Object> verifier = PackageVerifier.Factory.create(Md5PackageVerifier.TYPE);
        PackageVerifyInfo info = verifier.verify(TestFiles.write(folder.newFile(), data));
        // For "abc" the info must hold the 32-character MD5 hex and the 3-byte length, and equal
        // the info computed from the byte array.
        assertEquals(new PackageVerifyInfo(32, 3, 1, "900150983cd24fb0d6963f7d28e17f72"), info);
        assertEquals(info, verifier.verify(data));
        try {
            // A verify type the factory doesn't know must throw IllegalArgumentException.
            PackageVerifier.Factory.create(2);
            fail("unknown verify type");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void signingBlockIsFoundHashedAndZeroed() throws Exception {
        byte[] zip = TestFiles.zip(TestFiles.random(3000, 4));
        int offset = TestFiles.centralDirOffset(zip);
        // Splices a 4096-byte signing block in at the zip's original central directory offset.
        byte[] apk = TestFiles.signed(zip, 4096);
        File apkFile = TestFiles.write(folder.newFile(), apk);
        File stripped = folder.newFile();
        try (ApkSigningBlockReader reader = new ApkSigningBlockReader(apkFile)) {
            // The block must be found at that offset with size 4096.
            assertEquals(Pair.of((long) offset, 4096), reader.findSigningBlock());
            reader.zeroSigningBlock(stripped);
        }
        // The APK hash must be the MD5 of exactly the block's 4096 bytes.
        assertEquals(Md5Utils.md5(Arrays.copyOfRange(apk, offset, offset + 4096)), VEDiffPatch.computeApkHash(apkFile));

        byte[] expected = apk.clone();
        // The copy must match the APK byte for byte, same length, except for the block range,
        // which is zeros.
        Arrays.fill(expected, offset, offset + 4096, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(stripped.toPath()));
    }

    @Test
    public void zipWithoutSigningBlockIsRefused() throws Exception {
        File zipFile = TestFiles.write(folder.newFile(), TestFiles.zip(TestFiles.random(3000, 4)));
        File copy = folder.newFile();
        try (ApkSigningBlockReader reader = new ApkSigningBlockReader(zipFile)) {
            reader.zeroSigningBlock(copy);
            fail("zeroed a block that is not there");
        } catch (IOException expected) {
        }
        // Even after the IOException, the copy must not be left open.
        assertFalse(TestFiles.isOpen(copy));
        try {
            VEDiffPatch.computeApkHash(zipFile);
            fail("hashed a block that is not there");
        } catch (IOException expected) {
        }
    }

    @Test
    public void zeroPaddedStreamZeroesExactlyTheRangeInAnyChunking() throws Exception {
        // Zeroes the 35 bytes from offset 10, that is [10, 45), while the other 65 bytes keep
        // their values.
        byte[] data = TestFiles.random(100, 5);
        byte[] expected = data.clone();
        Arrays.fill(expected, 10, 45, (byte) 0);
        File file = TestFiles.write(folder.newFile(), data);
        // Chunks of 1 and 3 cross both range edges, 10 ends exactly at the range start, 35 equals
        // the range length, 44 straddles both edges, and 64 and 200 take the rest in one or two
        // reads.
        for (int chunk : new int[]{1, 3, 10, 35, 44, 64, 200}) {
            try (InputStream in = new ZeroPaddedFileInputStream(file, 10, 35)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reading at buffer offset 2 checks that the stream honors the off argument, not
                // just position 0.
                byte[] buffer = new byte[chunk + 2];
                int read;
                while ((read = in.read(buffer, 2, chunk)) != -1) {
                    out.write(buffer, 2, read);
                }
                assertArrayEquals("chunk " + chunk, expected, out.toByteArray());
            }
        }
    }
}
