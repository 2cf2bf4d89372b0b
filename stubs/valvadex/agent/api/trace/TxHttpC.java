// Stand-in for the agent: outbound HTTP calls recorded in the thread's current transaction.
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxHttpC {
    /** Returns null outside a transaction. */
    public static HttpcContext startHttpCall(HttpCallSpec spec) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        return ctx == null ? null : new HttpcContext(ctx, spec);
    }

    public static void endHttpCall(HttpcContext hctx, int status, String reason, Throwable thr) {
        if (hctx == null) {
            return;
        }
        hctx.elapsed = System.currentTimeMillis() - hctx.startTime;
        hctx.status = status;
        hctx.reason = reason;
        hctx.error = thr;
        hctx.ctx.calls.add(hctx);
    }
}
