/*
 * Decorates a reactive response so that each buffer the application passes to writeWith is
 * appended to the trace context's responseBody before the delegate writes it.
 */
package valvadex.reactive;

import org.reactivestreams.Publisher;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.http.server.reactive.ServerHttpResponseDecorator;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import valvadex.agent.trace.TraceContext;

/**
 * Records the response body the application writes into the transaction.
 */
public class ResponseBodyWrapper extends ServerHttpResponseDecorator {
    private final TraceContext ctx;

    public ResponseBodyWrapper(ServerHttpResponse delegate, TraceContext ctx) {
        super(delegate);
        this.ctx = ctx;
    }

    @Override
    public Mono<Void> writeWith(Publisher<? extends DataBuffer> body) {
        // Flux.from adapts any Publisher so doOnNext can tap it. copy reads through a view, so the
        // delegate still writes every byte, and buffers join responseBody in write order.
        return super.writeWith(Flux.from(body).doOnNext(buffer -> RequestBodyWrapper.copy(buffer, ctx.responseBody)));
    }
}
