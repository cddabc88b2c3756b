/*
 * Stand-in machinery of the host (not the real thing): waits until the background activity of the
 * host is over — works, bulk commands and stream processors — as the host's
 * Search.WaitForIndexing operation and tests need.
 */
package org.nuxeo.standin;

import java.time.Duration;

public final class Background {

    private Background() {
    }

    /**
     * Waits until no work or bulk command runs and every consumed log is drained (seen twice in a
     * row); false when the timeout came first.
     */
    public static boolean awaitIdle(Duration timeout) {
        long deadline = System.nanoTime() + timeout.toNanos();
        int seen = 0;
        while (true) {
            seen = Works.isIdle() && Bulk.isIdle() && Streams.isIdle() ? seen + 1 : 0;
            if (seen >= 2) {
                return true;
            }
            if (System.nanoTime() > deadline) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
