// Stand-in for the Pangle (穿山甲/CSJ) ad SDK, com.bytedance.sdk.openadsdk, which no registry serves.
// Written from the project's calls, with only the members it uses; no ad service is rebuilt.
package com.bytedance.sdk.openadsdk;

/**
 * SDK settings; the stand-in keeps none of them.
 */
public class TTAdConfig {

    public static class Builder {
        /**
         * Every setter here discards its argument, and build() returns an empty config, so the app
         * id and debug flag have no effect.
         */
        public Builder appId(String appId) {
            return this;
        }

        public Builder useTextureView(boolean use) {
            return this;
        }

        public Builder appName(String appName) {
            return this;
        }

        public Builder titleBarTheme(int theme) {
            return this;
        }

        public Builder allowShowNotify(boolean allow) {
            return this;
        }

        public Builder directDownloadNetworkType(int... types) {
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            return this;
        }

        public Builder customController(TTCustomController controller) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig();
        }
    }
}
