// Stand-in for the agent: what the agent reads from, or asks of, an HTTP response.
package valvadex.agent.api.trace;

public interface Response {
    int getStatus();

    boolean sendRedirect(String url);

    boolean sendMessage(String message);

    boolean sendHtml(String html);

    boolean setNewClientCookie(long wclientid);
}
