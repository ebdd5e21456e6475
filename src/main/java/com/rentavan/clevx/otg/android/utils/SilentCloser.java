package com.rentavan.clevx.otg.android.utils;

import java.io.Closeable;

/**
 * Closes a stream that may be null, ignoring any failure.
 */
public class SilentCloser {

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
