// Stand-in for the agent's log: lines on stderr. The forms with an interval print a line of the
// same id at most once in that many seconds.
package valvadex.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Logger {
    private static final Map<String, Long> lastPrinted = new ConcurrentHashMap<>();

    public static void println(String id, String message) {
        System.err.println("[valvadex] " + id + " " + message);
    }

    public static void println(String id, Throwable t) {
        println(id, t.toString());
        t.printStackTrace();
    }

    public static void println(String id, int intervalSeconds, String message) {
        println(id, intervalSeconds, message, null);
    }

    public static void println(String id, int intervalSeconds, String message, Throwable t) {
        long now = System.currentTimeMillis();
        Long last = lastPrinted.get(id);
        if (last == null || now - last >= intervalSeconds * 1000L) {
            lastPrinted.put(id, now);
            println(id, t == null ? message : message + " " + t);
        }
    }
}
