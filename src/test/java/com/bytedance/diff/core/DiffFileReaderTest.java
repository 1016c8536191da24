/*
 * Checks DiffFileReader and ExtraInfoParser against files built by TestFiles.diffFile. A
 * well-formed file must parse back into its header fields, both verify infos, its extra JSON and
 * its binary range. Malformed files must fail with one exact exception type and error code and
 * leave no descriptor open. Signature deletion must be on only when the extra info sets it to
 * true.
 */
package com.bytedance.diff.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bytedance.diff.core.exception.DiffFileParseException;
import com.bytedance.diff.core.exception.MagicNotMatchException;
import com.bytedance.diff.core.exception.PatchException;
import com.bytedance.diff.core.exception.VersionNotSupportException;
import com.bytedance.diff.core.extra.ExtraInfoParser;
import com.bytedance.diff.core.extra.ExtraInfoSource;
import com.bytedance.diff.core.verify.Md5PackageVerifier;

import java.io.File;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiffFileReaderTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] oldData = TestFiles.random(1000, 1);
    private final byte[] newData = TestFiles.modified(oldData);
    private final byte[] binary = TestFiles.random(50, 2);
    private final String extra = "{\"signature\":{\"delete_old_pkg_signature\":true}}";
    /**
     * Algorithm WP0000, with the 50 binary bytes last in the file. For this 47-byte extra JSON,
     * TestFiles puts the binary length at 212 and the binary data at 220, for 270 bytes in all.
     */
    private final byte[] diff = TestFiles.diffFile(oldData, newData, extra, FormatConstants.ALGORITHM_WP0000, binary);

    @Test
    public void parsesHeaderSectionsAndBinaryData() throws Exception {
        File file = TestFiles.write(folder.newFile(), diff);
        try (DiffFileReader reader = new DiffFileReader(file)) {
            DiffFile diffFile = reader.parse();
            assertEquals(1, diffFile.getVersion());
            assertEquals(1, diffFile.getMinSdkVersion());
            assertEquals("WP0000", diffFile.getAlgorithmString());
            // The expected verify infos are computed from the raw bytes, so they equal what the
            // writer stored for the same data.
            assertEquals(new Md5PackageVerifier<byte[]>().verify(oldData), diffFile.getOldPkgVerifyInfo());
            assertEquals(new Md5PackageVerifier<byte[]>().verify(newData), diffFile.getNewPkgVerifyInfo());
            assertTrue(diffFile.getExtraInfo().similar(new JSONObject(extra)));
            // Expects the range to cover exactly the final 50 bytes, which TestFiles writes after
            // their 8-byte length.
            assertEquals(new DiffFile.BinaryDiffData(50, diff.length - 50), diffFile.getBinaryDiffData());
            assertEquals(file, diffFile.getFile());
            assertArrayEquals(binary, reader.readBinaryData());
        }
    }

    @Test
    public void refusesWhatIsNotASupportedDiff() throws Exception {
        byte[] wrongMagic = diff.clone();
        // Changing the first byte of the magic must give MagicNotMatchException, code 1001.
        wrongMagic[0] = 'D';
        assertParseFails(wrongMagic, MagicNotMatchException.class, 1001);
        // An empty file must give the base DiffFileParseException with code 1000. The type is
        // compared exactly, so a subclass would not pass.
        assertParseFails(new byte[0], DiffFileParseException.class, 1000);
        byte[] newerSdk = diff.clone();
        // The default ByteBuffer order is big-endian, so offset + 3 is the low byte of the min sdk
        // int. Setting it to 2 must give VersionNotSupportException, code 1002.
        newerSdk[FormatConstants.MIN_SDK_OFFSET + 3] = 2;
        assertParseFails(newerSdk, VersionNotSupportException.class, 1002);

        // readBinaryData before parse must throw DiffFileParseException.
        try (DiffFileReader reader = new DiffFileReader(TestFiles.write(folder.newFile(), diff))) {
            reader.readBinaryData();
            fail("binary data read before parse");
        } catch (DiffFileParseException expected) {
        }
    }

    private void assertParseFails(byte[] data, Class<? extends PatchException> type, int code) throws Exception {
        File file = TestFiles.write(folder.newFile(), data);
        try {
            // Either the constructor or close must throw here. Reaching fail means the bad file
            // was accepted.
            new DiffFileReader(file).close();
            fail("parsed " + type.getSimpleName());
        } catch (PatchException e) {
            assertEquals(type, e.getClass());
            assertEquals(code, e.getErrorCode());
        }
        // After the failure no descriptor may stay open on the file. This is checked through
        // /proc/self/fd.
        assertFalse(TestFiles.isOpen(file));
    }

    @Test
    public void extraInfoLeavesSignatureDeletionOffUnlessSet() {
        // The missing section, the missing key and an explicit false must all leave the option
        // off; only the full extra turns it on.
        assertFalse(parse("{}"));
        assertFalse(parse("{\"signature\":{}}"));
        assertFalse(parse("{\"signature\":{\"delete_old_pkg_signature\":false}}"));
        assertTrue(parse(extra));
    }

    private static boolean parse(String json) {
        ExtraInfoParser parser = new ExtraInfoParser(new ExtraInfoSource());
        parser.parse(new JSONObject(json));
        return parser.getSignatureConfig().isDeleteOldPkgSignature();
    }
}
