// Stand-in for the agent's trace switches, read from Configure and again on each reload.
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfTrace {
    public static boolean trace_webflux_http_body_enabled;
    public static boolean debug_http_body_enabled;

    static {
        config();
        ConfObserver.add("ConfTrace", ConfTrace::config);
    }

    private static void config() {
        Configure conf = Configure.getInstance();
        trace_webflux_http_body_enabled = conf.getBoolean("trace_webflux_http_body_enabled", false);
        debug_http_body_enabled = conf.getBoolean("debug_http_body_enabled", false);
    }
}
