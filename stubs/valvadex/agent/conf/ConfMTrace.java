// Stand-in for the agent's multi-trace (propagation) switches and header names, read from
// Configure and again on each reload.
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfMTrace {
    public static boolean mtrace_enabled;
    public static boolean stat_mtrace_enabled;
    public static boolean mtid_mtrace_enabled;
    public static boolean mtrace_traceparent_enabled;

    public static String _trace_mtrace_poid_key;
    public static String _trace_mtrace_spec_key1;
    public static String _trace_mtrace_caller_key;
    public static String _trace_mtrace_traceparent_key;

    static {
        config();
        ConfObserver.add("ConfMTrace", ConfMTrace::config);
    }

    private static void config() {
        Configure conf = Configure.getInstance();
        mtrace_enabled = conf.getBoolean("mtrace_enabled", true);
        stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", false);
        mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", true);
        mtrace_traceparent_enabled = conf.getBoolean("mtrace_traceparent_enabled", true);
        _trace_mtrace_poid_key = conf.getValue("mtrace_poid_key", "x-valvadex-poid");
        _trace_mtrace_spec_key1 = conf.getValue("mtrace_spec_key1", "x-valvadex-spec");
        _trace_mtrace_caller_key = conf.getValue("mtrace_caller_key", "x-valvadex-caller");
        _trace_mtrace_traceparent_key = conf.getValue("mtrace_traceparent_key", "traceparent");
    }
}
