/*
 * Wraps the Mono that finishes a request's handling so that the agent's trace context is the
 * thread's local context while subscription runs. The HTTP transaction is closed from doFinally
 * with any error that was seen.
 */
package valvadex.reactive;

import java.util.concurrent.atomic.AtomicReference;

import reactor.core.CoreSubscriber;
import reactor.core.publisher.Mono;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Carries a trace context into the Mono that WebFlux subscribes to.
 */
public class HookReactive {
    /**
     * While the returned Mono is being subscribed, ctx is the thread's local context, so the
     * handler's work is recorded in it. The transaction ends when the Mono completes, fails or is
     * cancelled.
     */
    public static Mono<Void> traceSubscriber(Mono<Void> mono, TraceContext ctx) {
        // doFinally gets only the signal type, so the error from doOnError is kept here for
        // endHttpTx. It stays null on completion or cancel.
        AtomicReference<Throwable> error = new AtomicReference<>();
        Mono<Void> traced = mono.doOnError(error::set).doFinally(signal -> TxTrace.endHttpTx(ctx, error.get()));
        return new Mono<Void>() {
            @Override
            public void subscribe(CoreSubscriber<? super Void> actual) {
                // Attaching before subscribe lets work that runs synchronously during subscription
                // find the context on the thread. The detach in finally clears the thread even if
                // subscribe throws, so later work on that thread does not inherit this
                // transaction.
                TraceContextManager.attach(ctx);
                try {
                    traced.subscribe(actual);
                } finally {
                    TraceContextManager.detach();
                }
            }
        };
    }
}
