package com.velnenor.flix.debug;

/**
 * Runtime configuration values for Flix.
 */
public class FlixConfiguration {

    /** The debug flag returned by isDebugEnabled(). */
    public final static boolean DEBUG_ENABLED = false;

    /** If the auto id functionality is enabled for debugging. */
    public final static boolean DEBUG_COMPONENT_AUTO_ID = true;

    /** If the origins should be tracked for the components, to track whence the component was added. */
    public final static boolean DEBUG_COMPONENT_ORIGIN_TRACE = false;

    /** Flag indicating if all components should be prepared before drawing. */
    public final static boolean AUTO_PREPARE_COMPONENTS_FOR_DRAWING = false;

    /** Snap drawing of positions to integers. */
    public final static boolean DRAW_ONLY_ON_INTEGER_POSITIONS = false;

    /**
     * Written by setDebugEnabled(). isDebugEnabled() returns the compile-time constant instead, so
     * its result does not follow this field.
     */
    public static boolean sDebugEnabled = true;

    /** Set the runtime debug flag.
     * @param enabled if the current application should be in the debug state
     */
    public static void setDebugEnabled(boolean enabled) {
        sDebugEnabled = enabled;
    }

    /** Get if flix should be in the debug state. When false it should not cause any objects to be constructed
     * or instruction path executed.
     * @return if flix should be in the debug state
     */
    public static boolean isDebugEnabled() {
        // DEBUG_ENABLED is a compile-time constant, fixed at build time.
        return DEBUG_ENABLED;
    }
}
