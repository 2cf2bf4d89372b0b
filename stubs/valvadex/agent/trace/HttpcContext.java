// Stand-in for the agent: one outbound HTTP call of a transaction.
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

public class HttpcContext {
    public final TraceContext ctx;
    public final HttpCallSpec spec;
    public final long startTime = System.currentTimeMillis();
    public int status;
    public String reason;
    public Throwable error;
    public long elapsed;

    public HttpcContext(TraceContext ctx, HttpCallSpec spec) {
        this.ctx = ctx;
        this.spec = spec;
    }

    @Override
    public String toString() {
        return spec.driver + " " + spec.host + ":" + spec.port + spec.url + " step=" + TraceContext.hex(spec.stepId)
                + " status=" + status + (error == null ? "" : " error=" + error) + " " + elapsed + "ms";
    }
}
