import com.bytedance.diff.core.DiffFilePatcher;
import com.bytedance.patch.algorithms.PatchAlgorithmFactory;

import java.io.File;

/**
 * Rebuilds NEW from OLD and DIFF off-device, the way the core is used there:
 * java PatchExample OLD DIFF NEW
 */
public class PatchExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: PatchExample OLD DIFF NEW");
            System.exit(2);
        }
        DiffFilePatcher patcher = new DiffFilePatcher(new File(args[0]), new File(args[1]), new File(args[2]));
        patcher.patch(new PatchAlgorithmFactory());
        System.out.println("patched " + patcher.getDiffFile());
    }
}
