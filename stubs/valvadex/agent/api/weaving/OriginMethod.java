// Stand-in for the tracing agent, the host program that loads this plug-in; not the agent itself.
package valvadex.agent.api.weaving;

import java.util.function.Supplier;

/**
 * The real agent replaces {@link #call()} with the woven method's original body. This stand-in
 * runs the body that the agent's part bound beforehand for the current thread.
 */
public final class OriginMethod {
    private static final ThreadLocal<Supplier<?>> ORIGINAL = new ThreadLocal<Supplier<?>>();

    private OriginMethod() {
    }

    /** Binds the original body that the next woven calls on this thread run. */
    public static void bind(Supplier<?> original) {
        ORIGINAL.set(original);
    }

    public static Object call() {
        return ORIGINAL.get().get();
    }
}
