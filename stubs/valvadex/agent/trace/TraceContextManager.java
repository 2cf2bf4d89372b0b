// Stand-in for the agent: the thread's current trace context and the running contexts by txid.
package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceContextManager {
    private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();
    private static final Map<Long, TraceContext> contexts = new ConcurrentHashMap<>();

    public static TraceContext getLocalContext() {
        return local.get();
    }

    public static TraceContext getContext(long txid) {
        return contexts.get(txid);
    }

    public static void attach(TraceContext ctx) {
        local.set(ctx);
    }

    public static void detach() {
        local.remove();
    }

    /** A started transaction runs under the starting thread and can be found by its txid. */
    public static void start(TraceContext ctx) {
        contexts.put(ctx.txid, ctx);
        attach(ctx);
    }

    public static void end(TraceContext ctx) {
        contexts.remove(ctx.txid);
    }
}
