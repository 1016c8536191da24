/*
 * Declares a versioned verifier that turns an input into a PackageVerifyInfo digest, plus a
 * factory that maps a numeric type to a verifier instance.
 */
package com.bytedance.diff.core.verify;

import androidx.annotation.NonNull;

import com.bytedance.diff.core.compat.Versioned;

public interface PackageVerifier<Input> extends Versioned {

    /**
     * 校验指定文件，计算文件的摘要信息
     */
    PackageVerifyInfo verify(@NonNull Input input);

    /**
     * 目前只实现了默认的 {@link Md5PackageVerifier} 实现
     */
    int getType();

    class Factory {

        public static <Input> PackageVerifier<Input> create(int type) {
            //根据当前的 type 创建不同的文件校验器
            switch (type) {
                // Type 1 is the only value handled; any other type reaches the throw below.
                case Md5PackageVerifier.TYPE:
                    return new Md5PackageVerifier<>();
            }
            throw new IllegalArgumentException("Unknown package verify type");
        }
    }
}
