// Stand-in for the tracing agent, the host program that loads this plug-in; not the agent itself.
package valvadex.lang.ref;

/**
 * A mutable holder for one value.
 */
public class OBJECT<T> {
    public T value;
}
