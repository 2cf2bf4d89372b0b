// Stand-in for the agent's trace context: one transaction, what was recorded in it, and the
// propagation values derived from its ids.
package valvadex.agent.trace;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import valvadex.agent.api.trace.Response;

public class TraceContext {
    private static final String POID = Long.toHexString(ProcessHandle.current().pid());

    public final long txid = newId();
    /** The multi-trace id: the caller's, or this txid when this transaction starts one; 0 for none. */
    public long mtid;
    public final long startTime = System.currentTimeMillis();
    public String method;
    public String path;
    public String remoteAddr;
    public Response response;
    public boolean async;

    public int status;
    public Throwable error;
    public long elapsed;
    public final List<HttpcContext> calls = new CopyOnWriteArrayList<>();
    public final ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
    public final ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
    public final List<String> responseHeaderNames = new CopyOnWriteArrayList<>();

    static String hex(long id) {
        return Long.toHexString(id);
    }

    private static long newId() {
        return ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    }

    /** The transaction goes on in other threads. */
    public void asyncForward() {
        async = true;
    }

    public static String transferPOID() {
        return POID;
    }

    public String transferSPEC_URL1() {
        return hex(txid) + "," + path;
    }

    public static long getNextCallerStepId() {
        return newId();
    }

    public String transferMTID_CALLERTX(long stepId) {
        return hex(mtid) + "," + hex(txid) + "," + hex(stepId);
    }

    public String trasferMTID_TRACEPARENT(long stepId) {
        return mtid == 0 ? null : String.format("00-%032x-%016x-01", mtid, stepId);
    }

    @Override
    public String toString() {
        return hex(txid) + " " + method + " " + path + " from " + remoteAddr + " status=" + status + " "
                + elapsed + "ms" + (async ? " async" : "") + (error == null ? "" : " error=" + error)
                + " calls=" + calls;
    }
}
