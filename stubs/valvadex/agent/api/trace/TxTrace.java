// Stand-in for the agent's transactions: started from an incoming HTTP request, ended with one
// printed line, and the last ended ones kept in TxTrace.ended.
package valvadex.agent.api.trace;

import java.util.Enumeration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxTrace {
    public static final BlockingQueue<TraceContext> ended = new LinkedBlockingQueue<>(100);

    /** Starts a transaction and makes it the thread's current context. */
    public static TraceContext startHttpTx(Request req, Response res) {
        TraceContext ctx = new TraceContext();
        ctx.method = req.getMethod();
        ctx.path = req.getRequestURI();
        ctx.remoteAddr = req.getRemoteAddr();
        ctx.response = res;
        // A caller's header (mtid,txid,stepId in hex) joins its multi-trace.
        String caller = req.getHeader(ConfMTrace._trace_mtrace_caller_key);
        if (caller != null) {
            ctx.mtid = Long.parseUnsignedLong(caller.split(",")[0], 16);
        } else if (ConfMTrace.mtid_mtrace_enabled) {
            ctx.mtid = ctx.txid;
        }
        TraceContextManager.start(ctx);
        return ctx;
    }

    public static void endHttpTx(TraceContext ctx, Throwable error) {
        ctx.elapsed = System.currentTimeMillis() - ctx.startTime;
        ctx.status = ctx.response.getStatus();
        ctx.error = error;
        if (ConfTrace.trace_webflux_http_body_enabled && ctx.response instanceof ResponseHeaders) {
            Enumeration<?> names = ((ResponseHeaders) ctx.response).getResponseHeaderNames();
            while (names != null && names.hasMoreElements()) {
                ctx.responseHeaderNames.add(String.valueOf(names.nextElement()));
            }
        }
        TraceContextManager.end(ctx);
        Logger.println("TX", ctx.toString());
        while (!ended.offer(ctx)) {
            ended.poll();
        }
    }
}
