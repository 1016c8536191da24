/*
 * Immutable value holding one digest result: the digest string, its length, the byte length of the
 * hashed input and the numeric verifier type. Equality and hashing cover all four fields, so two
 * results match only when type, sizes and digest all agree.
 */
package com.bytedance.diff.core.verify;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * 包校验信息
 * 目前仅实现了 Md5 类型
 */
public class PackageVerifyInfo {

    public final int mSize;
    public final long mFileSize;
    public final int mType;
    public final String mValue;

    public PackageVerifyInfo(int size, long fileSize, int type, @NonNull String value) {
        this.mSize = size;
        this.mFileSize = fileSize;
        this.mType = type;
        this.mValue = value;
    }

    public int getType() {
        return mType;
    }

    public int getSize() {
        return mSize;
    }

    public long getFileSize() {
        return mFileSize;
    }

    @NonNull
    public String getValue() {
        return mValue;
    }

    @NonNull
    public String getTypeName() {
        // Maps the numeric type back to a display name, which toString uses in place of the raw
        // number; type 1 gives "Md5" and any other value falls through to "Unknown".
        switch (mType) {
            case Md5PackageVerifier.TYPE:
                return "Md5";
        }
        return "Unknown";
    }

    @Override
    public String toString() {
        return "PackageVerifyInfo{" +
                "mType=" + getTypeName() +
                ", mSize=" + mSize +
                ", mFileSize=" + mFileSize +
                ", mValue='" + mValue + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class comparison, rather than instanceof, means an instance of a subclass
        // never equals a plain PackageVerifyInfo.
        if (o == null || PackageVerifyInfo.class != o.getClass()) return false;
        PackageVerifyInfo that = (PackageVerifyInfo) o;
        return mType == that.mType &&
                mSize == that.mSize &&
                mFileSize == that.mFileSize &&
                Objects.equals(mValue, that.mValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mType, mSize, mFileSize, mValue);
    }
}
