// Stand-in for the agent: what the agent reads from an incoming HTTP request.
package valvadex.agent.api.trace;

public interface Request {
    String getMethod();

    String getRequestURI();

    String getRemoteAddr();

    String getHeader(String key);
}
