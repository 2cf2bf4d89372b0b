/*
 * Runs each exchange that reaches DispatcherHandler.handle under a trace context. A new
 * transaction is started, or, when WebServerUtil.getTxid finds an existing id on the request, that
 * transaction's context is reattached to the thread. When enabled, the request and response bodies
 * are decorated for capture. After OriginMethod.call() yields the Mono, the context is marked with
 * asyncForward, detached from the thread and handed with the Mono to HookReactive.traceSubscriber.
 */
package org.springframework.web.reactive;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.reactive.HookReactive;
import valvadex.reactive.RequestBodyWrapper;
import valvadex.reactive.ResponseBodyWrapper;
import valvadex.spring2_1.RequestW;
import valvadex.spring2_1.ResponseW;
import valvadex.spring2_1.WebServerUtil;

@Weaving
public class DispatcherHandler {
    public Mono<Void> handle(ServerWebExchange exchange) {
        TraceContext ctx = null;
        try {
            ServerHttpRequest request = exchange.getRequest();
            ServerHttpResponse response = exchange.getResponse();

            Request req = new RequestW(request, exchange);
            Response res = new ResponseW(response);

            // TX -------- Start
            final long txid = WebServerUtil.getTxid(request);
            // A txid of 0 means no earlier stage started a transaction for this request, so a new
            // one begins. Otherwise the existing context is attached to this thread. Any failure
            // here leaves ctx null and the request proceeds untraced.
            if (txid == 0) {
                ctx = TxTrace.startHttpTx(req, res);
            } else {
                ctx = TraceContextManager.getContext(txid);
                TraceContextManager.attach(ctx);
            }
        } catch (Throwable t) {
            Logger.println("spring-boot-2.1", t);
        }

        // Wrap request/response bodies so they can be captured
        if(ctx != null && ConfTrace.trace_webflux_http_body_enabled) {
            try {
                ServerHttpRequest decoratedReq = new RequestBodyWrapper(exchange.getRequest(), ctx);
                ServerHttpResponse decoratedResp = new ResponseBodyWrapper(exchange.getResponse(), ctx);
                // The exchange is rebuilt around the decorated request and response, and the
                // reassigned local is what the debug log reads. If decoration throws, the original
                // exchange stays in place.
                exchange = exchange.mutate().request(decoratedReq).response(decoratedResp).build();
                if(ConfTrace.debug_http_body_enabled) {
                    final String uri = exchange.getRequest().getURI().getPath();
                    // Concatenating with an empty string turns a null content type into the text
                    // null instead of throwing.
                    final String contentType = exchange.getRequest().getHeaders().getContentType() + "";
                    Logger.println("HttpBody", "decorated exchange txid=" + ctx.txid + " uri=" + uri + " contentType=" + contentType);
                }
            }catch(Throwable t) {
                Logger.println("HttpBody", 30, "decoration failed " + t);
            }
        }

        Mono<Void> mono = OriginMethod.call();

        // Without a context the Mono is returned unwrapped.
        if (ctx == null) {
            return mono;
        }
        try {
            // The context is detached from this thread because the response completes later in the
            // reactive pipeline, and traceSubscriber receives the context explicitly instead.
            ctx.asyncForward();
            TraceContextManager.detach();
        } catch (Throwable t) {
            Logger.println("spring-boot-2.1", t);
        }

        return HookReactive.traceSubscriber(mono, ctx);
    }
}
