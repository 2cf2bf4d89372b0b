// Stand-in for the agent: the response headers the agent reads.
package valvadex.agent.api.trace;

import java.util.Enumeration;

public interface ResponseHeaders {
    String getHeader(String key);

    Enumeration getResponseHeaderNames();
}
