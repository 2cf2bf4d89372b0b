/*
 * Integration tests that run the example application on a random port with the agent's plug-in
 * woven in. They drive it through WebTestClient, and a local JDK HTTP server plays the downstream
 * service, whose received headers are kept for checks. Each test first rewrites the agent's
 * configuration file through conf, which waits for the reload and clears transactions that ended
 * earlier. The tests then read the transactions the agent ends from TxTrace.ended. They run in
 * name order, j1 to j6, and share static state: the downstream server, the reload semaphore and
 * the last received headers.
 */
package valvadex.spring2_1;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.support.InterceptingHttpAccessor;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.http.server.reactive.MockServerHttpResponse;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.example.ExampleApplication;
import valvadex.lang.conf.ConfObserver;

/** Drives the example, woven by the -javaagent, over HTTP; a local server is its downstream. */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PluginTest {
    /**
     * Gains one permit each time the agent reloads its configuration, through the observer that
     * start registers. conf takes one permit to wait for its own reload.
     */
    private static final Semaphore reloaded = new Semaphore(0);
    /**
     * Appended to every written file, so each file differs from the one before even when the
     * switch lines repeat. Starting from nanoTime most likely makes it differ from a file left by
     * an earlier run as well.
     */
    private static long reloads = System.nanoTime();
    private static HttpServer downstream;
    /**
     * Headers of the last request the downstream received. Volatile because the server's thread
     * writes it and the test thread reads it.
     */
    private static volatile Headers received;

    @Autowired
    private WebTestClient client;
    @Autowired
    private ExampleApplication app;

    @BeforeClass
    public static void start() throws Exception {
        // The switch classes read the configuration first, so their observers run before this one.
        WeaveConf.config();
        Class.forName("valvadex.agent.conf.ConfTrace");
        Class.forName("valvadex.agent.conf.ConfMTrace");
        ConfObserver.add("test", reloaded::release);
        // Port 0 lets the system pick a free port, which downstream(path) reads back to build
        // URLs.
        downstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        downstream.createContext("/", exchange -> {
            received = exchange.getRequestHeaders();
            // A length of -1 sends no body, so a successful call through the example answers "200
            // ". Only /fail answers 500.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, -1);
            exchange.close();
        });
        downstream.start();
    }

    /** Writes the agent's configuration file and waits until the agent has reloaded it. */
    private static void conf(String... lines) throws Exception {
        String file = System.getProperty("valvadex.config");
        // The file is written next to the target and then moved over it atomically, so the watcher
        // never reads a half-written file.
        Files.write(Paths.get(file + ".tmp"), (String.join("\n", lines) + "\ntest_reload=" + ++reloads).getBytes());
        Files.move(Paths.get(file + ".tmp"), Paths.get(file), StandardCopyOption.ATOMIC_MOVE);
        // Fails the test if no reload is seen within 10 seconds. The clear afterwards drops
        // transactions that ended under the previous configuration, so ended() returns only this
        // test's transactions.
        assertTrue(reloaded.tryAcquire(10, TimeUnit.SECONDS));
        TxTrace.ended.clear();
    }

    private static String downstream(String path) {
        return "http://127.0.0.1:" + downstream.getAddress().getPort() + path;
    }

    private static TraceContext ended() throws InterruptedException {
        // Blocks for up to 10 seconds for the next ended transaction, in end order, and fails
        // instead of returning null.
        TraceContext ctx = TxTrace.ended.poll(10, TimeUnit.SECONDS);
        assertNotNull("no transaction ended", ctx);
        return ctx;
    }

    /** Has the example fetch url, with the URI variables a and 7. */
    private WebTestClient.ResponseSpec call(String url, String... header) {
        // url is passed as a URI variable, so its path and query become the url parameter's value
        // instead of being read as part of /call's URI. var=a and var=7 fill the downstream URL's
        // first two placeholders.
        WebTestClient.RequestHeadersSpec<?> request = client.get().uri("/call?url={url}&var=a&var=7", url);
        // header is either empty or one name and value pair. Any element past the second is
        // ignored.
        return (header.length == 0 ? request : request.header(header[0], header[1])).exchange();
    }

    private static String stderrOf(Runnable action) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush sends each println to the buffer at once. The finally restores the real stderr
        // even when an assertion inside action fails.
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    private static void assertPropagated(TraceContext ctx, HttpcContext call) {
        // The downstream must have received all three propagation headers, each equal to what the
        // context derives. The last two are derived for this call's stepId.
        assertEquals(TraceContext.transferPOID(), received.getFirst(ConfMTrace._trace_mtrace_poid_key));
        assertEquals(ctx.transferMTID_CALLERTX(call.spec.stepId), received.getFirst(ConfMTrace._trace_mtrace_caller_key));
        assertEquals(ctx.trasferMTID_TRACEPARENT(call.spec.stepId), received.getFirst(ConfMTrace._trace_mtrace_traceparent_key));
    }

    @Test
    public void j1_tracesRequest() throws Exception {
        // An empty conf resets every switch to its default, so switches set by earlier tests do
        // not carry over.
        conf();
        client.post().uri("/echo").syncBody("hi").exchange().expectStatus().isOk();
        TraceContext ctx = ended();
        // The fields are joined into one string so that a failure shows all five at once.
        assertEquals("POST /echo 127.0.0.1 200 true", ctx.method + " " + ctx.path + " " + ctx.remoteAddr + " " + ctx.status + " " + ctx.async);
        // A failure in the tracing (the agent rejects this caller header) is logged; the request is served.
        String log = stderrOf(() -> client.post().uri("/echo").header(ConfMTrace._trace_mtrace_caller_key, "zz").syncBody("hi")
                .exchange().expectStatus().isOk());
        assertTrue(log, log.contains("[valvadex] spring-boot-2.1 java.lang.NumberFormatException"));
    }

    @Test
    public void j2_joinsTransactionFromHeader() throws Exception {
        conf();
        // Only the outer transaction's txid in the header can lead the /call request into it,
        // because outerTransaction detaches it from this thread.
        TraceContext outer = outerTransaction();
        call(downstream("/a"), WeaveConf.wtp_tx_exchange, "" + outer.txid).expectStatus().isOk();
        // Joining means the same context object ends, and it holds the call to /a.
        assertSame(outer, ended());
        assertEquals("/a", outer.calls.get(0).spec.url);
        // An unreadable txid gives 0, so the request starts its own transaction, whose path is
        // /call.
        call(downstream("/a"), WeaveConf.wtp_tx_exchange, "not-a-txid").expectStatus().isOk();
        assertEquals("/call", ended().path);
        // Header exchange is off only when both the reactor handler and undertow are off.
        conf("springboot_reactor_handler_enabled=false", "springboot_undertow_enabled=false");
        outer = outerTransaction();
        call(downstream("/a"), WeaveConf.wtp_tx_exchange, "" + outer.txid).expectStatus().isOk();
        // With header exchange off, the header is ignored and a transaction with a different txid
        // ends.
        assertNotEquals(outer.txid, ended().txid);
    }

    private static TraceContext outerTransaction() {
        TraceContext outer = TxTrace.startHttpTx(new RequestW(MockServerHttpRequest.get("/outer").build(), null),
                new ResponseW(new MockServerHttpResponse()));
        // startHttpTx made the outer context current on the test thread; detaching it keeps the
        // test's later code out of it.
        TraceContextManager.detach();
        return outer;
    }

    @Test
    public void j3_capturesBodies() throws Exception {
        // With both switches on, the body-capture decorators are applied, and the debug switch
        // makes the plug-in log "decorated exchange", which the assertion below looks for.
        conf("trace_webflux_http_body_enabled=true", "debug_http_body_enabled=true");
        String log = stderrOf(() -> client.post().uri("/echo").syncBody("hello").exchange().expectBody(String.class).isEqualTo("hello"));
        assertTrue(log, log.contains("decorated exchange"));
        TraceContext ctx = ended();
        // Both the request body and the response body hold the echoed text.
        assertEquals("hello/hello", ctx.requestBody + "/" + ctx.responseBody);
        assertTrue(ctx.responseHeaderNames.contains("Content-Type"));
        // Back on the defaults, bodies are no longer captured, so requestBody stays empty.
        conf();
        client.post().uri("/echo").syncBody("hello").exchange().expectStatus().isOk();
        assertEquals(0, ended().requestBody.size());
    }

    @Test
    public void j4_recordsCallWithCallbacks() throws Exception {
        conf();
        // Without the interceptor switch the call is recorded by the callback path. The template
        // /v/{a}/{b} is sent as /v/a/7.
        call(downstream("/v/{a}/{b}")).expectBody(String.class).isEqualTo("200 ");
        TraceContext ctx = ended();
        HttpcContext call = ctx.calls.get(0);
        // In the recorded call the url keeps its placeholders, parameter lists the values joined
        // by a comma (a,7), status is 200 and reason is null.
        assertEquals("RestTemplate 127.0.0.1:" + downstream.getAddress().getPort() + "/v/{a}/{b} a,7 200 null",
                call.spec.driver + " " + call.spec.host + ":" + call.spec.port + call.spec.url + " " + call.spec.parameter + " " + call.status + " " + call.reason);
        assertPropagated(ctx, call);
        call(downstream("/fail")).expectStatus().is5xxServerError();
        call = ended().calls.get(0);
        // On the callback path a 500 is recorded as status 0, with the thrown
        // HttpServerErrorException as its error.
        assertTrue(call.status == 0 && call.error instanceof HttpServerErrorException);
        // Outside a transaction the call passes through unrecorded.
        app.restTemplate.execute(downstream("/a"), HttpMethod.GET, null, null);
        assertNull(received.getFirst(ConfMTrace._trace_mtrace_poid_key));
    }

    @Test
    public void j5_recordsCallWithInterceptor() throws Exception {
        conf("trace_resttemplate_interceptor_enabled=true");
        // The query ?x=1 reaches the downstream, but the recorded url drops it while the
        // query-string switch is off.
        call(downstream("/q?x=1")).expectStatus().isOk();
        TraceContext ctx = ended();
        assertEquals("/q", ctx.calls.get(0).spec.url);
        assertPropagated(ctx, ctx.calls.get(0));
        call(downstream("/fail")).expectStatus().is5xxServerError();
        HttpcContext call = ended().calls.get(0);
        // With the interceptor, a 500 answer is recorded as a status and a reason with no error,
        // unlike the callback path's status 0.
        assertEquals("500 Internal Server Error null", call.status + " " + call.reason + " " + call.error);
        List<?> interceptors = ((InterceptingHttpAccessor) (Object) app.restTemplate).getInterceptors();
        // The application's template must hold exactly one interceptor, and it must be the
        // plug-in's.
        assertTrue(interceptors.size() == 1 && interceptors.get(0) instanceof ValvadexRestTemplateInterceptor);
        // First calls at once from two threads on a new template register one interceptor.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        // Running 200 rounds on fresh templates raises the chance that both threads reach the
        // first-call registration together.
        for (int round = 0; round < 200; round++) {
            RestTemplate shared = new RestTemplate();
            AtomicInteger ready = new AtomicInteger();
            pool.invokeAll(Collections.nCopies(2, () -> {
                ready.incrementAndGet();
                // Busy-waits until both tasks have started, so the two execute calls begin almost
                // at once.
                while (ready.get() < 2) { }
                // These pool threads run outside any transaction, so this loop checks registration
                // only, not recording.
                return shared.execute(downstream("/a"), HttpMethod.GET, null, null);
            }));
            assertEquals(1, ((InterceptingHttpAccessor) (Object) shared).getInterceptors().size());
        }
        pool.shutdown();
        // Turning on the query-string switch keeps ?x=1 in the recorded url.
        conf("trace_resttemplate_interceptor_enabled=true", "trace_resttemplate_query_string_enabled=true");
        call(downstream("/q?x=1")).expectStatus().isOk();
        assertEquals("/q?x=1", ended().calls.get(0).spec.url);
        app.restTemplate.execute(downstream("/a"), HttpMethod.GET, null, null);
        assertNull(received.getFirst(ConfMTrace._trace_mtrace_poid_key));
    }

    @Test
    public void j6_reloadsSwitches() throws Exception {
        conf("trace_resttemplate_interceptor_enabled=true", "springboot_reactor_handler_enabled=false");
        // Turning off only the reactor handler leaves header exchange on, which matches the rule
        // noted in j2 that both must be off. The interceptor switch reads as set.
        assertTrue(WeaveConf.trace_resttemplate_interceptor_enabled && WeaveConf.springboot_header_exchange_enabled);
    }
}
