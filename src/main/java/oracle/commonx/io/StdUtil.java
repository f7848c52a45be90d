/*
 * Process-wide console output switch: each print method writes to System.out or System.err only
 * while the static verbose flag is true, which it is by default. A second static flag,
 * dbuaExecution, is stored and returned but not read anywhere else in this class. Both flags are
 * plain statics shared by every caller.
 */
package oracle.commonx.io;

public class StdUtil {

    private static boolean verbose = true;
    private static boolean dbuaExecution =  false;

    private StdUtil() { }

    public static void println(StringBuilder s) {
        if (verbose) {
            System.out.println(s);
        }
    }

    public static void println(String s) {
        if (verbose) {
            System.out.println(s);
        }
    }

    public static void println() {
        if (verbose) {
            System.out.println();
        }
    }

    public static void errPrintln(String s) {
        if (verbose) {
            System.err.println(s);
        }
    }

    public static void print(String s) {
        if (verbose) {
            System.out.print(s);
        }
    }

    public static boolean isVerbose() {
        return verbose;
    }

    public static void setVerbose(boolean verbose) {
        StdUtil.verbose = verbose;
    }

    public static boolean isDbuaExecution() {
        return dbuaExecution;
    }

    public static void setDbuaExecution(boolean dbuaExecution) {
        StdUtil.dbuaExecution = dbuaExecution;
    }
}
