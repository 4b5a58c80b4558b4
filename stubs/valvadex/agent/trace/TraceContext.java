// Stand-in for the tracing agent, the host program that loads this plug-in; not the agent itself.
package valvadex.agent.trace;

/**
 * One traced transaction. The woven code keeps its open call in {@link #option}.
 */
public class TraceContext {
    private static final ThreadLocal<Long> NEXT_CALLER_STEP_ID = new ThreadLocal<Long>();

    public Object option;

    /** Makes a step id available to the next call opened on this thread. */
    public static void setNextCallerStepId(Long stepId) {
        NEXT_CALLER_STEP_ID.set(stepId);
    }

    /** Returns and takes the step id made available on this thread, or null when there is none. */
    public static Long getNextCallerStepId() {
        Long stepId = NEXT_CALLER_STEP_ID.get();
        NEXT_CALLER_STEP_ID.remove();
        return stepId;
    }
}
