/*
 * Adapts a reactive ServerHttpResponse to the tracing Response and ResponseHeaders interfaces:
 * status and headers are read from the wrapped response, while the redirect, message, HTML and
 * cookie actions report false.
 */
package valvadex.spring2_1;

import java.util.Enumeration;
import java.util.Set;

import org.springframework.http.server.reactive.ServerHttpResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.ResponseHeaders;
import valvadex.agent.api.util.IteratorEnumeration;

public class ResponseW implements Response,ResponseHeaders {
    /**
     * Shared across all instances and unsynchronized, this counter limits the version-mismatch
     * message to about ten log lines; later failures just return 0.
     */
    private static int logCount = 10;

    private ServerHttpResponse resp;

    public ResponseW(ServerHttpResponse resp) {
        this.resp = resp;
    }

    @Override
    public int getStatus() {
        try {
            // getStatusCode() may return null before a status is set, and that case also lands in
            // the catch and yields 0.
            return resp.getStatusCode().value();
        } catch (Throwable t) {
            if (logCount-- > 0)
                Logger.println("Spring Boot 2.1.x", "invalid spring-boot plugin version: " + t.toString());
        }
        return 0;
    }

    @Override
    public boolean sendRedirect(String url) {
        return false;
    }

    @Override
    public boolean sendMessage(String message) {
        return false;
    }

    @Override
    public boolean sendHtml(String html) {
        return false;
    }

    @Override
    public String getHeader(String key) {
        return resp.getHeaders().getFirst(key);
    }

    @Override
    public boolean setNewClientCookie(long wclientid) {
        return false;
    }
    
    @Override
    public Enumeration getResponseHeaderNames() {
    	// Returns null rather than an empty enumeration when the headers cannot be read, so
    	// callers must check for null.
    	try {
    		Set<String> names = resp.getHeaders().keySet();
        	return new IteratorEnumeration(names.iterator());
    	}catch(Throwable t) {
    		Logger.println("HttpBody", 30, "ResponseW.getResponseHeaderNames error " + t);
    		return null;
    	}
    }
}
