package com.rentavan.clevx.otg.android.utils;

/**
 * Sleeps without reporting an interruption; an interrupted sleep keeps the thread's interrupt flag.
 */
public class SilentSleep {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
