/*
 * Chooses one of four actions for a preview and maps each action code to a log label.
 */
package io.github.solvatra.xiaobu;

/** 预览处理计划：skip / keep / write / rebuild。 */
final class PreviewPlan {
    static final int SKIP = 0;
    static final int KEEP = 1;
    static final int WRITE = 2;
    static final int REBUILD = 3;

    private PreviewPlan() {}

    static int action(boolean visible, boolean homeReady, String wanted,
            String current, boolean canWrite) {
        // Any missing precondition gives SKIP before the strings are compared.
        if (!visible || !homeReady || wanted == null || wanted.length() == 0) return SKIP;
        if (wanted.equals(current)) return KEEP;
        // A differing value, including a null current, gives WRITE when writing is possible and
        // REBUILD otherwise.
        return canWrite ? WRITE : REBUILD;
    }

    static boolean writes(int action) {
        // Both WRITE and REBUILD change the preview; SKIP and KEEP do not.
        return action == WRITE || action == REBUILD;
    }

    static String label(int action) {
        switch (action) {
            case KEEP: return "keep";
            case WRITE: return "write";
            case REBUILD: return "rebuild";
            // Any unknown code is also labelled "skip".
            default: return "skip";
        }
    }
}
