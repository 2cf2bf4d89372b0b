/*
 * Exposes a reactive request's method, path, peer address and headers through the agent's Request
 * interface, so a transaction can be started from it.
 */
package valvadex.spring2_1;

import java.net.InetSocketAddress;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import valvadex.agent.api.trace.Request;

/**
 * Adapts a reactive ServerHttpRequest to the agent's Request.
 */
public class RequestW implements Request {
    private ServerHttpRequest req;

    public RequestW(ServerHttpRequest req, ServerWebExchange exchange) {
        this.req = req;
    }

    @Override
    public String getMethod() {
        return req.getMethodValue();
    }

    @Override
    public String getRequestURI() {
        // The path value carries no query string, so /call?url=x gives /call.
        return req.getPath().value();
    }

    @Override
    public String getRemoteAddr() {
        // Null when the server does not know the peer.
        InetSocketAddress addr = req.getRemoteAddress();
        // getHostAddress gives the numeric address without the port, such as 127.0.0.1.
        return addr == null ? null : addr.getAddress().getHostAddress();
    }

    @Override
    public String getHeader(String key) {
        // A repeated header yields only its first value, and an absent header yields null.
        return req.getHeaders().getFirst(key);
    }
}
