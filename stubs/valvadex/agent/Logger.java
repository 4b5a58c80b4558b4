// Stand-in for the tracing agent, the host program that loads this plug-in; not the agent itself.
package valvadex.agent;

/**
 * The agent's log, here standard error.
 */
public final class Logger {
    private Logger() {
    }

    public static void println(String id, Throwable t) {
        System.err.println("[" + id + "] " + t);
    }
}
