/*
 * Holds what DiffFileReader parses out of a diff file: header values, the old and new package
 * check data, the extra JSON and where the binary section sits. The reader fills it through the
 * setters. DiffFilePatcher then reads the algorithm code, both verify infos and the extra info to
 * drive a patch. Equality and hashing use every field except mExtraInfo, so two instances that
 * differ only in extra info compare equal.
 */
package com.bytedance.diff.core;

import androidx.annotation.NonNull;

import com.bytedance.diff.core.verify.PackageVerifyInfo;

import java.io.File;
import java.util.Objects;

import org.json.JSONObject;

/**
 * DiffFile单元格式如下：
 *
 * header(64 bytes)
 * +------------------------------------------+
 * |magic                          4B         |
 * |version                        4B         |
 * |minSdkVersion                  4B         |
 * |flags                          4B         |
 * |algorithm                      4B         |
 * |oldPkgVerifyInfoOffset         4B         |
 * |newPkgVerifyInfoOffset         4B         |
 * |extraInfoOffset                4B         |
 * |reserved                       28B        |
 * |binaryDataOffset               4B         |
 * +------------------------------------------+
 *
 * +---------------------------+
 * |oldPkgVerifyType       4B  |
 * |oldPkgDigestLength     4B  |
 * |oldPkgFileSize         8B  |
 * |oldPkgDigest           var |
 * +---------------------------+
 *
 * +---------------------------+
 * |newPkgVerifyType       4B  |
 * |newPkgDigestLength     4B  |
 * |newPkgFileSize         8B  |
 * |newPkgDigest           var |
 * +---------------------------+
 *
 * +---------------------------+
 * |extraInfoLength 4B         |
 * |extraInfoData   var        |
 * |...                        |
 * +---------------------------+
 *
 * +---------------------------+
 * |binaryDataLength 8B        |
 * |binaryData       var       |
 * +---------------------------+
 *
 */
public class DiffFile {

    /**
     * Raw value read from header offset 4.
     */
    public int mVersion;

    /**
     * Read from header offset 8; DiffFileReader refuses any value above 1, so only 0 or 1 reach
     * this field.
     */
    public int mMinSdkVersion;

    /**
     * 旧包校验
     */
    public PackageVerifyInfo mOldPkgVerifyInfo;

    /**
     * 新包校验
     */
    public PackageVerifyInfo mNewPkgVerifyInfo;


    /**
     * 合并算法
     */
    public int mAlgorithm;

    /**
     * 规范{@link com.bytedance.diff.core.extra.ExtraInfoParser}
     */
    public JSONObject mExtraInfo;

    /**
     * diff文件二进制数据段信息
     */
    public BinaryDiffData mBinaryDiffData;

    /**
     * The diff file the header came from, kept so the binary section can be read again later at
     * the offset in mBinaryDiffData.
     */
    public File mFile;

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        this.mVersion = version;
    }

    public int getMinSdkVersion() {
        return mMinSdkVersion;
    }

    public void setMinSdkVersion(int minSdkVersion) {
        this.mMinSdkVersion = minSdkVersion;
    }

    public PackageVerifyInfo getOldPkgVerifyInfo() {
        return mOldPkgVerifyInfo;
    }

    public void setOldPkgVerifyInfo(@NonNull PackageVerifyInfo oldPkgVerifyInfo) {
        this.mOldPkgVerifyInfo = oldPkgVerifyInfo;
    }

    public PackageVerifyInfo getNewPkgVerifyInfo() {
        return mNewPkgVerifyInfo;
    }

    public void setNewPkgVerifyInfo(@NonNull PackageVerifyInfo newPkgVerifyInfo) {
        this.mNewPkgVerifyInfo = newPkgVerifyInfo;
    }

    /**
     * Returns whatever setExtraInfo stored; DiffFileReader.parse always sets it before handing the
     * object out.
     */
    @NonNull public JSONObject getExtraInfo() {
        return mExtraInfo;
    }

    public void setExtraInfo(@NonNull JSONObject extraInfo) {
        this.mExtraInfo = extraInfo;
    }

    public int getAlgorithm() {
        return mAlgorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.mAlgorithm = algorithm;
    }

    public File getFile() {
        return mFile;
    }

    public void setFile(File file) {
        this.mFile = file;
    }

    /**
     * Requires the exact same class, then compares all header values, both verify infos, the
     * binary section info and the file. mExtraInfo is deliberately left out.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || DiffFile.class != o.getClass()) return false;
        DiffFile that = (DiffFile) o;
        return mVersion == that.mVersion
                && mMinSdkVersion == that.mMinSdkVersion
                && mAlgorithm == that.mAlgorithm
                && Objects.equals(mOldPkgVerifyInfo, that.mOldPkgVerifyInfo)
                && Objects.equals(mNewPkgVerifyInfo, that.mNewPkgVerifyInfo)
                && Objects.equals(mBinaryDiffData, that.mBinaryDiffData)
                && Objects.equals(mFile, that.mFile);
    }

    @Override public int hashCode() {
        return Objects.hash(mVersion, mMinSdkVersion, mOldPkgVerifyInfo, mNewPkgVerifyInfo,
                mAlgorithm, mBinaryDiffData, mFile);
    }

    @Override
    public String toString() {
        return "DiffFile{" +
                "mVersion=" + mVersion +
                ", mMinSdkVersion=" + mMinSdkVersion +
                ", mOldPkgVerifyInfo=" + mOldPkgVerifyInfo +
                ", mNewPkgVerifyInfo=" + mNewPkgVerifyInfo +
                ", mAlgorithm=" + getAlgorithmString() +
                ", mExtraInfo=" + mExtraInfo +
                ", mBinaryDiffData=" + mBinaryDiffData +
                ", mFile=" + mFile +
                '}';
    }

    /**
     * Only ALGORITHM_WP0000, which is 65536, gets a name; any other code, including 0, prints as
     * Unknown.
     */
    @SuppressWarnings("WeakerAccess") public String getAlgorithmString() {
        switch (mAlgorithm) {
            case FormatConstants.ALGORITHM_WP0000:
                return "WP0000";
            default:
                return "Unknown";
        }
    }

    public BinaryDiffData getBinaryDiffData() {
        return mBinaryDiffData;
    }

    public void setBinaryDiffData(@NonNull BinaryDiffData binaryDiffData) {
        this.mBinaryDiffData = binaryDiffData;
    }

    /**
     * Location of the diff payload inside the diff file. For example, if the pointer at header
     * offset 60 holds 130, the reader aligns to 132, reads the 8-byte length there, and the data
     * starts at 140.
     */
    public static class BinaryDiffData {
        /**
         * Payload length taken from the binaryDataLength field. It can exceed the int range, which
         * DiffFileReader.readBinaryData refuses.
         */
        public final long mSize;
        /**
         * File offset just past the 8-byte length field, where the payload bytes begin.
         */
        public final int mOffset;

        public BinaryDiffData(long size, int offset) {
            this.mSize = size;
            this.mOffset = offset;
        }

        public long getSize() {
            return mSize;
        }

        public int getOffset() {
            return mOffset;
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || BinaryDiffData.class != o.getClass()) return false;
            BinaryDiffData that = (BinaryDiffData) o;
            return mSize == that.mSize
                    && mOffset == that.mOffset;
        }

        @Override public int hashCode() {
            return Objects.hash(mSize, mOffset);
        }

        @Override
        public String toString() {
            return "BinaryDiffData{" +
                    "mSize=" + mSize +
                    ", mOffset=" + mOffset +
                    '}';
        }
    }
}
