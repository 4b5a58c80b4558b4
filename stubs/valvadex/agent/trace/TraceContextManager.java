// Stand-in for the tracing agent, the host program that loads this plug-in; not the agent itself.
package valvadex.agent.trace;

/**
 * Holds the current thread's transaction.
 */
public final class TraceContextManager {
    private static final ThreadLocal<TraceContext> LOCAL = new ThreadLocal<TraceContext>();

    private TraceContextManager() {
    }

    /** Returns the current thread's transaction, or null outside one. */
    public static TraceContext getLocalContext() {
        return LOCAL.get();
    }

    /** Opens a transaction on this thread with a context, or closes it with null. */
    public static void setLocalContext(TraceContext ctx) {
        LOCAL.set(ctx);
    }
}
