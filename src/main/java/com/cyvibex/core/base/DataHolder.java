package com.cyvibex.core.base;

/**
 * Global holder for a single shared data object.
 *
 */
public class DataHolder {
    /**
     * One value shared process-wide through static access, unsynchronized; null until setData is
     * first called.
     */
    private static Object data;

    public static Object getData() {
        return data;
    }

    public static void setData(Object data) {
        DataHolder.data = data;
    }
}
