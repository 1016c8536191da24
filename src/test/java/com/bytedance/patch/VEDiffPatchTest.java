/*
 * Tests the diff patcher end to end under Robolectric: each test writes an old file and a diff
 * file to a temporary folder, runs a patch, and checks the callback result, the rebuilt file and
 * the single monitor event. A diff is built from a chosen old file, the shared newData, a JSON
 * extra info and an algorithm id, so a test can make the old file match or not. The monitor event
 * is read back from the Log line tagged SDKMonitor, in the form "service=… status=… …
 * device_id=…". The last test also checks that temp-directory cleanup runs no more than once an
 * hour.
 */
package com.bytedance.patch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bytedance.diff.core.DiffFile;
import com.bytedance.diff.core.FormatConstants;
import com.bytedance.diff.core.TestFiles;
import com.bytedance.diff.core.exception.DiffFilePatchException;
import com.bytedance.diff.core.exception.PatchException;
import com.bytedance.diff.core.exception.UnknownAlgorithmException;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class VEDiffPatchTest {

    /**
     * Extra info asking the patcher to remove the old package's signing block before it checks and
     * patches the old file.
     */
    static final String DELETE_SIGNATURE = "{\"signature\":{\"delete_old_pkg_signature\":true}}";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * 20000 random bytes; the success test expects old_pkg_size 20000 and new_pkg_size 20300 for
     * this pair.
     */
    private final byte[] oldData = TestFiles.random(20000, 1);
    private final byte[] newData = TestFiles.modified(oldData);

    /**
     * Keeps whichever callback fired; the tests read the fields as soon as patch returns, so they
     * expect the callback to have run by then.
     */
    static class Result implements PatchRequest.PatchCallback {
        DiffFile diffFile;
        Throwable error;

        @Override
        public void onSuccess(@NonNull DiffFile diffFile) {
            this.diffFile = diffFile;
        }

        @Override
        public void onFailure(@NonNull Throwable tr) {
            error = tr;
        }
    }

    /**
     * Old and diff bytes go to fresh temp files; the user id and device id set here come back in
     * the event as user_id and device_id.
     */
    private Result patch(byte[] old, byte[] diff, File newFile) throws Exception {
        Result result = new Result();
        VEDiffPatch.builder(context, "user-1").setDeviceId("device-1")
                .build(TestFiles.write(folder.newFile(), old), TestFiles.write(folder.newFile(), diff), newFile)
                .patch(result);
        return result;
    }

    private byte[] diff(byte[] verifiedOld, String extra, int algorithm) throws Exception {
        // The bsdiff payload and the recorded old-file info both come from verifiedOld, so
        // patching succeeds only when the old file given to patch matches it.
        return TestFiles.diffFile(verifiedOld, newData, extra, algorithm, TestFiles.bsdiff(verifiedOld, newData));
    }

    private static String monitorLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SDKMonitor");
        // Exactly one event is expected per patch; a second event would fail here.
        assertEquals(1, logs.size());
        return logs.get(0).msg;
    }

    @Test
    public void patchRebuildsTheNewFileAndReportsSuccess() throws Exception {
        // The parent folder "out" does not exist yet, so the patcher must create it.
        File newFile = new File(folder.getRoot(), "out/new.apk");
        byte[] diff = diff(oldData, "{}", FormatConstants.ALGORITHM_WP0000);
        Result result = patch(oldData, diff, newFile);

        assertNull(result.error);
        assertEquals(newData.length, result.diffFile.getNewPkgVerifyInfo().getFileSize());
        assertArrayEquals(newData, Files.readAllBytes(newFile.toPath()));
        String log = monitorLog();
        assertTrue(log, log.startsWith("service=pkg_patch status=1 "));
        for (String part : new String[]{"\"user_id\":\"user-1\"", "\"algorithms\":\"WP0000\"", "\"result_code\":0",
                "\"old_pkg_size\":20000", "\"diff_pkg_size\":" + diff.length, "\"new_pkg_size\":20300",
                "\"duration\":", "device_id=device-1"}) {
            assertTrue(part + " in " + log, log.contains(part));
        }
    }

    @Test
    public void oldFileThatDoesNotMatchFailsWith1003() throws Exception {
        File newFile = new File(folder.getRoot(), "new.apk");
        byte[] other = oldData.clone();
        // One changed byte is enough for the old file to fail verification, giving 1003 and no new
        // file.
        other[5]++;
        Result result = patch(other, diff(oldData, "{}", FormatConstants.ALGORITHM_WP0000), newFile);

        assertEquals(1003, ((PatchException) result.error).getErrorCode());
        assertNull(result.diffFile);
        assertFalse(newFile.exists());
        String log = monitorLog();
        assertTrue(log, log.startsWith("service=pkg_patch status=0 "));
        assertTrue(log, log.contains("\"error_code\":1003"));
        assertTrue(log, log.contains("\"disk_free_size\":"));
    }

    @Test
    public void binaryDataThatTheNativeSideRefusesFailsWithItsCode() throws Exception {
        byte[] diff = diff(oldData, "{}", FormatConstants.ALGORITHM_WP0000);
        // The offset assumes the bsdiff bytes are the last part of the diff file.
        int binaryOffset = diff.length - TestFiles.bsdiff(oldData, newData).length;
        diff[binaryOffset + 32] = 'X'; // the control block's bzip2 magic
        Result result = patch(oldData, diff, folder.newFile());

        // Checks the exact class, so a subclass of DiffFilePatchException would fail.
        assertEquals(DiffFilePatchException.class, result.error.getClass());
        assertEquals(1004, ((PatchException) result.error).getErrorCode());
        assertTrue(result.error.getMessage().contains("algorithmCode: 9"));
    }

    @Test
    public void unknownAlgorithmFails() throws Exception {
        // 2 << 16 is 131072, an algorithm value the patcher rejects.
        Result result = patch(oldData, diff(oldData, "{}", 2 << 16), folder.newFile());
        assertEquals(UnknownAlgorithmException.class, result.error.getClass());
    }

    @Test
    public void signingBlockIsDeletedFirstWhenTheExtraInfoAsksForIt() throws Exception {
        byte[] zip = TestFiles.zip(oldData);
        int offset = TestFiles.centralDirOffset(zip);
        byte[] signedApk = TestFiles.signed(zip, 4096);
        byte[] strippedApk = signedApk.clone();
        // The signed file holds a 4096-byte block at the old central directory offset; zeroing
        // that range gives the bytes the diff is built against.
        Arrays.fill(strippedApk, offset, offset + 4096, (byte) 0);
        File newFile = new File(folder.getRoot(), "new.apk");

        Result result = patch(signedApk, diff(strippedApk, DELETE_SIGNATURE, FormatConstants.ALGORITHM_WP0000), newFile);
        assertNull(result.error);
        assertArrayEquals(newData, Files.readAllBytes(newFile.toPath()));
        assertTrue(monitorLog().contains("\"delete_old_pkg_signature\":"));
        // The temp directory must be empty again after a successful patch that removed the signing
        // block.
        String[] temp = TempFileManager.getInstance().getTempDir(context).list();
        assertNotNull(temp);
        assertEquals(0, temp.length);

        // Without the delete flag the signed file is checked as it is, does not match the stripped
        // bytes, and fails with 1003.
        result = patch(signedApk, diff(strippedApk, "{}", FormatConstants.ALGORITHM_WP0000), newFile);
        assertEquals(1003, ((PatchException) result.error).getErrorCode());

        // An unsigned old file with the delete flag fails with 1006 and leaves no temp files.
        result = patch(oldData, diff(oldData, DELETE_SIGNATURE, FormatConstants.ALGORITHM_WP0000), newFile);
        assertEquals(1006, ((PatchException) result.error).getErrorCode());
        assertEquals(0, TempFileManager.getInstance().getTempDir(context).list().length);
    }

    @Test
    public void tempEntriesTwoHoursOldAreRemovedAtMostOnceAnHour() throws Exception {
        // A new TempFileManager is created, so its cleanup timing starts fresh for this test.
        TempFileManager.instance = null;
        File tempDir = TempFileManager.getInstance().getTempDir(context);
        File junk = new File(tempDir, "junk");
        File fresh = new File(tempDir, "fresh");
        File laterJunk = new File(tempDir, "later-junk");
        long now = System.currentTimeMillis();
        assertTrue(junk.mkdir() && new File(junk, "part").createNewFile() && fresh.createNewFile());
        // junk is two hours old and should be removed; fresh is one hour old and should stay.
        junk.setLastModified(now - 2 * 3600 * 1000);
        fresh.setLastModified(now - 3600 * 1000);

        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // An empty diff is enough, as only the temp directory is checked here.
        patch(oldData, new byte[0], folder.newFile());
        // laterJunk is made after the first cleanup and is already old enough to be removed.
        assertTrue(laterJunk.createNewFile() && laterJunk.setLastModified(now - 3 * 3600 * 1000));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(59));
        // Only 59 minutes after the first cleanup, so no new cleanup may run and laterJunk must
        // survive.
        patch(oldData, new byte[0], folder.newFile());
        // Waiting on an empty task lets cleanup work queued earlier on this executor finish before
        // the checks.
        TempFileManager.getInstance().executor.submit(() -> { }).get();

        assertFalse(junk.exists());
        assertTrue(fresh.exists());
        assertTrue(laterJunk.exists());

        // A full hour has now passed, so the next patch may clean again and remove laterJunk.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        patch(oldData, new byte[0], folder.newFile());
        TempFileManager.getInstance().executor.submit(() -> { }).get();
        assertFalse(laterJunk.exists());
    }
}
