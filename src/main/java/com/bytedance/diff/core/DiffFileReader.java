/*
 * Parses a diff file laid out as in DiffFile's format notes. The constructor opens the file,
 * checks the magic bytes, reads the version, checks the minimum SDK and reads the algorithm code,
 * closing the file if any of these throws. parse then follows the offset fields at 20, 24, 28 and
 * 60 to each section, aligning each start up to 4 bytes, and records the binary section location
 * that readBinaryData needs. All reads share one file position, so every method seeks before it
 * reads.
 */
package com.bytedance.diff.core;

import androidx.annotation.NonNull;

import com.bytedance.diff.core.exception.DiffFileParseException;
import com.bytedance.diff.core.exception.MagicNotMatchException;
import com.bytedance.diff.core.exception.VersionNotSupportException;
import com.bytedance.diff.core.utils.IoUtils;
import com.bytedance.diff.core.verify.PackageVerifyInfo;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Header fields are read in the constructor; the sections they point to are read only by parse.
 */
public class DiffFileReader implements Closeable {

    public final File file;
    public final int version;
    public final int minSdkVersion;
    public final int algorithm;

    public final RandomAccessReader reader;

    /**
     * Null until parse runs; readBinaryData refuses to run before then.
     */
    public DiffFile.BinaryDiffData binaryDataInfo;

    public DiffFileReader(@NonNull File diffFile) throws IOException {
        this.file = diffFile;
        this.reader = new RandomAccessReader(diffFile);

        // A header that is refused closes the file here, since no caller gets a reader to close.
        try {
            checkMagic();
            this.version = readVersion();

            this.minSdkVersion = readSdkVersion();
            this.algorithm     = readAlgorithm();
        } catch (Throwable t) {
            // The original Throwable is rethrown after closing, so callers see the real cause.
            IoUtils.closeQuietly(reader);
            throw t;
        }
    }

    /**
     * Read the first four bytes of the file.
     */
    private void checkMagic() throws IOException {
        // A one-byte probe separates an empty file from a short one. An empty file fails here with
        // DiffFileParseException; otherwise the position goes back to 0 for the full read.
        try {
            reader.readByte();
            reader.rewind();
        } catch (IOException e) {
            throw new DiffFileParseException("Failed to parse magic, diff file is empty", e);
        }

        char[] actualMagic = new char[FormatConstants.MAGIC.length];

        // Each byte is widened to char for the error message. A non-empty file shorter than the
        // magic ends here with EOFException.
        for (int i = 0, len = actualMagic.length; i < len; ++i) {
            actualMagic[i] = (char) reader.readByte();
        }

        int index = 0;

        for (byte magic : FormatConstants.MAGIC) {
            if (actualMagic[index++] != magic) {
                throw new MagicNotMatchException(
                        "the magic does not match, the read is " +
                                new String(actualMagic));
            }
        }
    }

    private int readVersion() throws IOException {
        return reader.readIntAt(FormatConstants.VERSION_OFFSET);
    }

    /**
     * Seeks to offset 8. Any value above 1 is rejected with VersionNotSupportException, so 0 and 1
     * pass and 2 fails.
     */
    private int readSdkVersion() throws IOException {
        reader.seek(FormatConstants.MIN_SDK_OFFSET);

        // 1 is the sdk version of this library
        final int sdkVersion = reader.readInt();
        if (sdkVersion > 1) {
            throw new VersionNotSupportException("the supported minSdkVersion is " +
                    sdkVersion + ", but sdk version is " + 1);
        }

        return sdkVersion;
    }

    private int readAlgorithm() throws IOException {
        return reader.readIntAt(FormatConstants.ALGORITHM_OFFSET);
    }

    @NonNull
    private PackageVerifyInfo readVerifyInfo(int verifyInfoOffset) throws IOException {
        reader.seek(verifyInfoOffset);
        reader.alignTo(4);

        final int type = reader.readInt();
        final int fileDigestLength = reader.readInt();
        long fileSize = reader.readLong();

        byte[] fileDigest = reader.readBytes(fileDigestLength);

        return new PackageVerifyInfo(fileDigestLength, fileSize, type,
                new String(fileDigest, StandardCharsets.UTF_8));
    }

    @NonNull
    private JSONObject readJsonInfo(long extraInfoOffset) throws IOException {
        reader.seek(extraInfoOffset);
        reader.alignTo(4);

        final int extraInfoLength = reader.readInt();
        final byte[] extraInfoData = reader.readBytes(extraInfoLength);
        return new JSONObject(new String(extraInfoData, StandardCharsets.UTF_8));
    }

    @NonNull
    private DiffFile.BinaryDiffData readBinaryDataInfo() throws IOException {
        final int offset = reader.readIntAt(FormatConstants.BINARY_DATA_OFFSET_POINTER);

        reader.seek(offset);
        reader.alignTo(4);

        final long dataSize = reader.readLong();
        final int dataOffset   = (int) reader.getPosition();

        return new DiffFile.BinaryDiffData(dataSize, dataOffset);
    }

    @NonNull
    public DiffFile parse() throws IOException {
        final int oldPkgOffset = reader.readIntAt(FormatConstants.OLD_VERIFY_OFFSET);
        final int newPkgOffset = reader.readIntAt(FormatConstants.NEW_VERIFY_OFFSET);
        final int extraInfoOffset = reader.readIntAt(FormatConstants.EXTRA_INFO_OFFSET);

        final PackageVerifyInfo oldPkgVerifyInfo = readVerifyInfo(oldPkgOffset);
        final PackageVerifyInfo newPkgVerifyInfo = readVerifyInfo(newPkgOffset);

        final JSONObject extraInfo = readJsonInfo(extraInfoOffset);

        binaryDataInfo = readBinaryDataInfo();

        DiffFile diffFile = new DiffFile();
        diffFile.setVersion(version);
        diffFile.setMinSdkVersion(minSdkVersion);
        diffFile.setAlgorithm(algorithm);
        diffFile.setOldPkgVerifyInfo(oldPkgVerifyInfo);
        diffFile.setNewPkgVerifyInfo(newPkgVerifyInfo);
        diffFile.setExtraInfo(extraInfo);
        diffFile.setBinaryDiffData(binaryDataInfo);
        diffFile.setFile(file);
        return diffFile;
    }

    @NonNull
    public byte[] readBinaryData() throws IOException {
        // Needs binaryDataInfo, which is only set by parse.
        DiffFile.BinaryDiffData binaryDiffData = binaryDataInfo;
        if (binaryDiffData == null) {
            throw new DiffFileParseException("should invoke parse() first");
        }

        // The size is a long, but a Java array holds at most Integer.MAX_VALUE elements, so larger
        // sections are refused before any read.
        if (binaryDiffData.getSize() > Integer.MAX_VALUE) {
            throw new IllegalStateException("binary data length is grater than Integer.MAX_VALUE," +
                    " not allowed to be parsed as an byte array");
        }

        // The stored offset already lies past the length field and its alignment, so no alignTo is
        // needed here.
        reader.seek(binaryDiffData.getOffset());
        return reader.readBytes((int) binaryDiffData.getSize());
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
