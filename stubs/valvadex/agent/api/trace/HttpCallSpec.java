// Stand-in for the tracing agent, the host program that loads this plug-in; not the agent itself.
package valvadex.agent.api.trace;

/**
 * What an HTTP call is opened with.
 */
public class HttpCallSpec {
    public String driver;
    public String host;
    public int port;
    public String url;
    public long stepId;
}
