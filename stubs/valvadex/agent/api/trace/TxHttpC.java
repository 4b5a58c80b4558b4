// Stand-in for the tracing agent, the host program that loads this plug-in; not the agent itself.
package valvadex.agent.api.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.trace.HttpcContext;

/**
 * Opens and closes HTTP calls, and keeps the closed ones in order.
 */
public final class TxHttpC {
    private static final List<HttpcContext> CLOSED = new ArrayList<HttpcContext>();

    private TxHttpC() {
    }

    public static HttpcContext startHttpCall(HttpCallSpec spec) {
        return new HttpcContext(spec);
    }

    public static void endHttpCall(HttpcContext call, int status, String statusText, Throwable failure) {
        call.status = status;
        call.statusText = statusText;
        call.failure = failure;
        CLOSED.add(call);
    }

    /** The closed calls, in the order they were closed. */
    public static List<HttpcContext> closedCalls() {
        return CLOSED;
    }
}
