// Stand-in for the tracing agent, the host program that loads this plug-in; not the agent itself.
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

/**
 * One HTTP call: the spec it was opened with and, once closed, its outcome.
 */
public class HttpcContext {
    public final HttpCallSpec spec;
    public int status;
    public String statusText;
    public Throwable failure;

    public HttpcContext(HttpCallSpec spec) {
        this.spec = spec;
    }
}
