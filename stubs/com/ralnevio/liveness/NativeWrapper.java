package com.ralnevio.liveness;

import android.content.Context;

/**
 * Stand-in for the native liveness core (skeleton; being written).
 */
public class NativeWrapper {
    public static int a = 1;

    public NativeWrapper() {
    }

    public Result Process(Context context, int cmd, byte[] data, String params) {
        return new Result();
    }

    public static class Result {
        public int code;
        public String response;
        public byte[] data;
    }
}
