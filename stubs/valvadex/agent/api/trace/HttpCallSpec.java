// Stand-in for the agent: the description of one outbound HTTP call.
package valvadex.agent.api.trace;

public class HttpCallSpec {
    public String driver;
    public String url;
    public String host;
    public int port;
    public String parameter;
    public long stepId;
}
