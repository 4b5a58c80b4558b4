// Stand-in for the tracing agent, the host program that loads this plug-in; not the agent itself.
package valvadex.agent.api.weaving;

/**
 * Marks a class whose methods the agent weaves into the class of the same name.
 */
public @interface Weaving {
}
