package com.bytedance.diff.core.extra;

/**
 * Holds the configs that {@link ExtraInfoParser} fills from the diff file's extra info.
 */
public class ExtraInfoSource {

    public final SignatureConfig signatureConfig = new SignatureConfig();
}
