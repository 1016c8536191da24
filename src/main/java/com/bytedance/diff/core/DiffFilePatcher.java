/*
 * Applies a parsed diff to an old package to produce a new one, checking the data at both ends.
 * The constructor parses the diff through DiffFileReader, closing it at once, and loads the extra
 * JSON into an ExtraInfoParser. patch then runs in a fixed order: it optionally swaps oldFile for
 * a copy with its signing block zeroed, checks the old file's size and digest against the diff,
 * runs the algorithm the provider returns for the header code, and checks the written new file the
 * same way. Every temp file made along the way is registered in tempFiles and deleted in a finally
 * block.
 */
package com.bytedance.diff.core;

import androidx.annotation.NonNull;

import com.bytedance.diff.core.apk.ApkSigningBlockReader;
import com.bytedance.diff.core.exception.PackageSignatureException;
import com.bytedance.diff.core.exception.PackageVerifyException;
import com.bytedance.diff.core.extra.ExtraInfoParser;
import com.bytedance.diff.core.extra.ExtraInfoSource;
import com.bytedance.diff.core.step.StepManager;
import com.bytedance.diff.core.utils.FileUtils;
import com.bytedance.diff.core.verify.PackageVerifier;
import com.bytedance.diff.core.verify.PackageVerifyInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public class DiffFilePatcher {

    public static final String TAG = "DiffFilePatcher";

    /**
     * Console output by default; setLogger must be called before patch to send redirect messages
     * elsewhere.
     */
    public PatchLogger logger = PatchLogger.DEFAULT;

    public final DiffFile diffFile;
    /**
     * Not final, because redirectOldFile points it at the stripped temp copy. The old-package
     * check and the algorithm both read this field afterwards.
     */
    public File oldFile;
    public final File newFile;
    /**
     * Directory for the stripped copy. It stays null until setTempDir is called and is passed
     * unchanged to FileUtils.createTempFile.
     */
    public File tempDir;

    /**
     * Files to delete when patch finishes. It is a HashSet, so a file registered twice is deleted
     * once.
     */
    public final Set<File> tempFiles = new HashSet<>();

    public final ExtraInfoParser extraInfo;

    /**
     * Sends before and after notifications around the signature-stripping step to listeners added
     * through addStepListener.
     */
    public final StepManager stepManager = new StepManager();

    /**
     * Both inputs must exist, or IllegalArgumentException is thrown. newFile is not checked
     * because patch writes it. Any parse failure propagates, and no patcher is built.
     */
    public DiffFilePatcher(@NonNull File oldFile, @NonNull File diffFile, @NonNull File newFile) throws IOException {
        if (!oldFile.exists()) {
            throw new IllegalArgumentException("old file not exists " + oldFile);
        }

        if (!diffFile.exists()) {
            throw new IllegalArgumentException("diff file not exists " + diffFile);
        }

        this.oldFile = oldFile;
        // try-with-resources closes the reader right after parse, so the DiffFile keeps only
        // offsets and sizes, never an open handle.
        try (DiffFileReader reader = new DiffFileReader(diffFile)) {
            this.diffFile = reader.parse();
        }
        this.newFile = newFile;

        this.extraInfo = parseExtraInfo(this.diffFile.getExtraInfo());
    }

    @NonNull
    private ExtraInfoParser parseExtraInfo(@NonNull JSONObject extraJsonData) {
        ExtraInfoParser extraInfo = new ExtraInfoParser(new ExtraInfoSource());

        extraInfo.parse(extraJsonData);

        return extraInfo;
    }

    /**
     * Runs only when the extra info asks for it. The tag delete_old_pkg_signature is notified
     * before and after, and oldFile is swapped for the stripped copy so that verification and
     * patching both see the zeroed signing block.
     */
    private void deleteOldPkgSignature() {
        if (extraInfo.getSignatureConfig().isDeleteOldPkgSignature()) {
            stepManager.notifyStep("delete_old_pkg_signature", StepManager.STEP_BEFORE);

            File strippedFile = createStrippedOldFile(oldFile);
            redirectOldFile(strippedFile, String.format("redirect old file to %s after deleting signature", strippedFile));

            stepManager.notifyStep("delete_old_pkg_signature", StepManager.STEP_AFTER);
        }
    }

    @NonNull
    private File createStrippedOldFile(@NonNull File oldFile) {
        final File tempFile;
        try {
            tempFile = FileUtils.createTempFile("sign-delete", "", tempDir);
        } catch (IOException ex) {
            throw new PackageSignatureException("Failed to create temp file for deleting old pkg signature", ex);
        }
        // Registered at once, so the cleanup in patch deletes it even if zeroing fails.
        tempFiles.add(tempFile);

        try (ApkSigningBlockReader reader = new ApkSigningBlockReader(oldFile)) {
            reader.zeroSigningBlock(tempFile);
        } catch (IOException ex) {
            throw new PackageSignatureException("Failed to delete old pkg signature", ex);
        }
        return tempFile;
    }

    private void redirectOldFile(@NonNull File strippedFile, @NonNull String description) {
        logger.info(TAG, description);

        // createStrippedOldFile has already registered the copy, so the finally block in patch
        // deletes it even if a later step throws.
        oldFile = strippedFile;
    }

    /**
     * Compares the current oldFile, which may be the stripped copy, with the old info recorded in
     * the diff. The size check comes first because it needs no pass over the file. For example, a
     * recorded 1000 bytes against a 998-byte file fails at once with code 1003. Otherwise the
     * verifier chosen by the recorded type computes fresh info, and the whole object must equal
     * the recorded one.
     */
    private void verifyOldPackage() {
        // verify old package
        final PackageVerifyInfo oldVerifyInfo = diffFile.getOldPkgVerifyInfo();

        final long controlFileSize = oldVerifyInfo.getFileSize();
        if (controlFileSize != oldFile.length()) {
            throw new PackageVerifyException(1003, "verify old package failed " +
                    "\ncontrol old file size: " + controlFileSize +
                    "\ncalculated old file size: " + oldFile.length());
        }

        PackageVerifier oldPkgVerifier = PackageVerifier.Factory.create(oldVerifyInfo.getType());

        final PackageVerifyInfo calculatedOldVerifyInfo = oldPkgVerifier.verify(oldFile);
        if (!Objects.equals(oldVerifyInfo, calculatedOldVerifyInfo)) {
            throw new PackageVerifyException(1003, "verify old package failed " +
                    "\ncontrol value: " + oldVerifyInfo +
                    "\ncalculated value: " + calculatedOldVerifyInfo);
        }
    }

    /**
     * Runs the same two-stage check as verifyOldPackage, on the file the algorithm just wrote, and
     * fails with code 1005.
     */
    private void verifyNewPackage() {
        // verify new package
        final PackageVerifyInfo newVerifyInfo = diffFile.getNewPkgVerifyInfo();

        final long controlFileSize = newVerifyInfo.getFileSize();
        if (controlFileSize != newFile.length()) {
            throw new PackageVerifyException(1005, "verify new package failed " +
                    "\ncontrol new file value: " + controlFileSize +
                    "\ncalculated new file size: " + newFile.length());
        }

        PackageVerifier newPkgVerifier = PackageVerifier.Factory.create(newVerifyInfo.getType());
        PackageVerifyInfo calculatedNewVerifyInfo = newPkgVerifier.verify(newFile);

        if (!Objects.equals(newVerifyInfo, calculatedNewVerifyInfo)) {
            throw new PackageVerifyException(1005, "verify new package failed " +
                    "\ncontrol value: " + newVerifyInfo +
                    "\ncalculated value: " + calculatedNewVerifyInfo);
        }
    }

    /**
     * Deletes each registered temp file through FileUtils.deleteFile; the set itself is not
     * cleared.
     */
    private void cleanupTempFiles() {
        for (File tempFile : tempFiles) {
            FileUtils.deleteFile(tempFile);
        }
    }

    public void setLogger(@NonNull PatchLogger logger) {
        this.logger = logger;
    }

    public void setTempDir(@NonNull File tempDir) {
        this.tempDir = tempDir;
    }

    public void addStepListener(@NonNull String stepTag, @NonNull StepManager.StepListener stepListener) {
        stepManager.addStepListener(stepTag, stepListener);
    }

    @NonNull
    public DiffFile getDiffFile() {
        return diffFile;
    }

    /**
     * Order matters. Stripping comes first, so the old check and the algorithm read the same
     * bytes; when stripping is enabled, the recorded old size and digest must therefore describe
     * the stripped form. The new check runs last, after newFile has been written. The finally
     * block removes temp files both on success and on any exception, which still reaches the
     * caller.
     */
    public void patch(@NonNull AlgorithmProvider algorithmProvider) {
        try {
            // redirect old file to stripped old file
            deleteOldPkgSignature();

            // verify old package
            verifyOldPackage();

            // patch new package
            algorithmProvider.getPatchAlgorithm(diffFile.getAlgorithm()).patch(oldFile, diffFile, newFile);

            // verify new package
            verifyNewPackage();
        } finally {
            // delete temp files
            cleanupTempFiles();
        }
    }
}
