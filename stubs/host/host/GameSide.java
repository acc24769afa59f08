/*
 * Takes the place of WJUtils's natives: calls only append "name(args)" to one shared, locked list
 * that calls() copies and reset() clears, and nativeIsV2 always answers false without being
 * recorded.
 */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import wj.utils.WJUtils;

/**
 * The host's part: stands for the game's C++ library behind WJUtils's natives. Every call the app
 * makes into the game is recorded in order as "name(arg1,arg2,...)"; {@link GameJni} records into
 * the same list. The game answers nativeIsV2() with false.
 */
@Implements(WJUtils.class)
public class GameSide {

    private static final List<String> CALLS = new ArrayList<>();

    /** A copy of what the game was told so far, oldest first. */
    public static List<String> calls() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }

    /** Forgets what the game was told. */
    public static void reset() {
        synchronized (CALLS) {
            CALLS.clear();
        }
    }

    static void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(args[i]);
        }
        synchronized (CALLS) {
            CALLS.add(sb.append(')').toString());
        }
    }

    @Implementation
    protected static void sendMessageToCpp(int actionType, int value, String param) {
        record("sendMessageToCpp", actionType, value, param);
    }

    @Implementation
    protected static boolean nativeIsV2() {
        return false; // a query, not something the game is told: not recorded
    }
}
