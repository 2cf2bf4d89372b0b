/*
 * Decorates a reactive request so that each body chunk the application reads is also appended to
 * the trace context's requestBody. The static copy helper is also used by the response decorator.
 */
package valvadex.reactive;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;

import reactor.core.publisher.Flux;

import valvadex.agent.trace.TraceContext;

/**
 * Records the request body the application reads into the transaction.
 */
public class RequestBodyWrapper extends ServerHttpRequestDecorator {
    private final TraceContext ctx;

    public RequestBodyWrapper(ServerHttpRequest delegate, TraceContext ctx) {
        super(delegate);
        this.ctx = ctx;
    }

    @Override
    public Flux<DataBuffer> getBody() {
        // Chunks are copied as they pass downstream, in arrival order, so chunks "hel" and "lo"
        // leave "hello" in requestBody. A body the application never subscribes to is never
        // recorded.
        return super.getBody().doOnNext(buffer -> copy(buffer, ctx.requestBody));
    }

    /** Copies the readable bytes through a view, leaving the buffer's positions as they are. */
    static void copy(DataBuffer buffer, ByteArrayOutputStream out) {
        ByteBuffer view = buffer.asByteBuffer();
        // remaining() counts the bytes between the view's position and limit, the readable part,
        // so a buffer with 5 readable bytes fills a 5-byte array.
        byte[] bytes = new byte[view.remaining()];
        view.get(bytes);
        out.write(bytes, 0, bytes.length);
    }
}
