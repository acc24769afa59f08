// Stand-in for TapTap anti-addiction's (TapSDK 3) AntiAddictionKit. Not served by any registry
// here. It reports the age limit of the account a run hands it, once a user has started up.
package com.tapsdk.antiaddiction;

public final class AntiAddictionKit {

    /** Age limit reported while no user has started up, or none was handed: unknown. */
    public static final int AGE_LIMIT_UNKNOWN = -1;

    private static int handedAgeLimit = AGE_LIMIT_UNKNOWN;
    private static String currentUser;

    private AntiAddictionKit() {
    }

    /** The run's part: the age limit (0, 8, 16, 18) of the account that starts up. */
    public static void handAccount(int ageLimit) {
        handedAgeLimit = ageLimit;
    }

    /** Set by AntiAddictionUIKit on startup and cleared on logout. */
    public static void setCurrentUser(String userIdentifier) {
        currentUser = userIdentifier;
    }

    public static int currentUserAgeLimit() {
        // Only the handed value here; the real SDK takes it from real-name verification.
        return currentUser == null ? AGE_LIMIT_UNKNOWN : handedAgeLimit;
    }
}
