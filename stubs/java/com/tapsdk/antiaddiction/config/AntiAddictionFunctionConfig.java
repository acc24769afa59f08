// Stand-in for TapTap anti-addiction's (TapSDK 3) function switches. Not served by any registry
// here. The stand-in's answers don't depend on the switches, so the builder only lets the app's
// calls run.
package com.tapsdk.antiaddiction.config;

public final class AntiAddictionFunctionConfig {

    private AntiAddictionFunctionConfig() {
    }

    public static class Builder {
        public Builder enablePaymentLimit(boolean on) {
            return this;
        }

        public Builder enableOnLineTimeLimit(boolean on) {
            return this;
        }

        public Builder showSwitchAccount(boolean on) {
            return this;
        }

        public AntiAddictionFunctionConfig build() {
            return new AntiAddictionFunctionConfig();
        }
    }
}
