// Stand-in for the Pangle (穿山甲/CSJ) ad SDK, com.bytedance.sdk.openadsdk, which no registry serves.
// Written from the project's calls, with only the members it uses; no ad service is rebuilt.
package com.bytedance.sdk.openadsdk;

public class CSJAdError {
    private final int code;
    private final String msg;

    public CSJAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
