package oracle.commonx.utils.ux;

import oracle.commonx.io.StdUtil;

/**
 * A progress indicator on the console, redrawn on its own line by a background thread until the
 * progress reaches 100; then the closing message is printed. Styles: "SPIN" (a turning bar and
 * the percentage) and "CLASSIC" (a bar of 50 cells and the percentage).
 */
public class ProgressBar extends Thread {

    private static final char[] SPINNER = {'|', '/', '-', '\\'};
    private static final int WIDTH = 50;
    private static final long REDRAW_MILLIS = 200;

    private final String closingMessage;
    private final boolean classic;
    /**
     * Volatile so the drawing thread sees values set from the caller's thread.
     */
    private volatile int progress = 0;

    /**
     * @param closingMessage printed when the progress reaches 100
     * @param style          "SPIN" or "CLASSIC"
     */
    public ProgressBar(String closingMessage, String style) {
        this.closingMessage = closingMessage;
        this.classic = "CLASSIC".equals(style);
        // A daemon thread, so a bar that never reaches 100 does not keep the JVM running.
        setDaemon(true);
    }

    /**
     * @param progress the percentage done, from 0 to 100; at 100 the call waits until the bar
     *                 and the closing message are drawn, so they come before what the caller
     *                 prints next
     */
    public void setProgress(double progress) {
        // Clamped and truncated: 150 gives 100, -5 gives 0, and 42.9 gives 42.
        this.progress = (int) Math.max(0, Math.min(100, progress));
        // The join is skipped before start or after the end, and when called from the bar thread,
        // which would wait on itself.
        if (this.progress >= 100 && isAlive() && Thread.currentThread() != this) {
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        int turn = 0;
        while (true) {
            // Read once so the value drawn and the stop check always agree.
            int done = progress;
            StdUtil.print("\r" + draw(done, turn++));
            if (done >= 100) {
                StdUtil.println(closingMessage);
                return;
            }
            try {
                Thread.sleep(REDRAW_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private String draw(int done, int turn) {
        if (!classic) {
            return "[" + (done >= 100 ? '*' : SPINNER[turn % SPINNER.length]) + "] " + done + "%";
        }
        // For example, 42 gives 21 '#' cells and 29 spaces.
        int cells = done * WIDTH / 100;
        return "[" + "#".repeat(cells) + " ".repeat(WIDTH - cells) + "] " + done + "%";
    }
}
