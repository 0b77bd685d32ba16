package com.velnenor.flix.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.velnenor.flix.debug.Logx;

import java.util.HashSet;

/**
 * Component debugging.
 */
public class ComponentDebug {

    /**
     * Filters only which components are printed. Components that fail it are still traversed and
     * counted.
     */
    public interface DebugCondition {
        boolean evaluate(Component c);
    }

    private static final int THICK_STROKE_WIDTH = 16;
    private static final int THIN_STROKE_WIDTH = 4;

    /**
     * RGB without alpha. Any nonzero value turns borders on in setRenderBorders(int).
     */
    private static final int DEFAULT_COLOR_BORDERS = 0xFFFF00;

    /**
     * The post-increment in getNextDebugId hands out 10000 first. Past Integer.MAX_VALUE the value
     * wraps to negative.
     */
    private static int sCurrentDebugId = 10000;

    protected int mBorderColor;
    protected boolean mRenderBorders;
    protected boolean mRenderName;
    protected boolean mRenderCullingArea;

    /**
     * Stays null unless set elsewhere, and the origin getters then return null.
     */
    protected Throwable mComponentOriginTrace;

    /**
     * The component that this class wraps and debugs.
     */
    protected final Component mComponent;

    /**
     * If true, debug borders are drawn around every component.
     */
    /* package */static boolean sDebugRenderAllBorders = false;

    /**
     * One paint is shared by the debug rendering of every component.
     */
    private static final Paint sPaint = new Paint();
    static {
        sPaint.setTextSize(26);
        sPaint.setAntiAlias(true);
    }

    private static boolean sRenderPivotPoints = true;

    private static boolean sRenderNames = false;

    public ComponentDebug(Component component) {
        mComponent = component;
    }

    /**
     * Returns a running debug id.
     *
     * @return A unique debug id
     */
    public static synchronized int getNextDebugId() {
        return sCurrentDebugId++;
    }

    /**
     * Returns a trace through all stack elements from the point where the component was created.
     *
     * @return A trace through all stack elements between the Component and the creation of it
     * @see #getComponentOrigin()
     */
    public Throwable getComponentOriginTrace() {
        return mComponentOriginTrace;
    }

    /**
     * Returns the first stack element outside the flix package from where the component was
     * created.
     *
     * @return The stack element information from where the component was created
     * @see #getComponentOriginTrace()
     */
    public StackTraceElement getComponentOrigin() {
        // Returns null if every frame after the first lies in a class starting with
        // com.velnenor.flix.
        if (mComponentOriginTrace != null) {
            StackTraceElement[] stack = mComponentOriginTrace.getStackTrace();
            // Skip first, not interesting
            for (int i = 1, end = stack.length; i < end; i++) {
                StackTraceElement ste = stack[i];
                if (!ste.getClassName().startsWith("com.velnenor.flix")) {
                    return ste;
                }
            }
        }
        return null;
    }

    public String getComponentOriginLine() {
        StackTraceElement origin = getComponentOrigin();
        if (origin != null) {
            // Gives text in the form File.java:123. StackTraceElement reports a negative line
            // number when it is unknown.
            return origin.getFileName() + ":" + origin.getLineNumber();
        }
        return null;
    }

    /**
     * Enable rendering of pivot points.
     */
    public static void setRenderAllPivotPoints() {
        setRenderAllPivotPoints(true);
    }

    /**
     * Enable rendering of pivot points.
     *
     * @param enabled True to enable
     */
    public static void setRenderAllPivotPoints(boolean enabled) {
        sRenderPivotPoints = enabled;
    }

    /**
     * Render the names of all components.
     */
    public static void setRenderAllNames() {
        setRenderAllNames(true);
    }

    /**
     * Render the names of all components.
     *
     * @param enabled True to enable
     */
    public static void setRenderAllNames(boolean enabled) {
        sRenderNames = enabled;
    }

    /**
     * Renders default border lines (yellow) against all components.
     * <p>
     * To control borders on a per-component basis, setting color or disabling individual borders,
     * use the {@link ComponentDebug#setRenderBorders(int)} method.
     *
     * @see ComponentDebug#setRenderBorders()
     */
    public static void setRenderAllBorders() {
        setRenderAllBorders(true);
    }

    /**
     * Renders default border lines (yellow) against all components.
     * <p>
     * To control borders on a per-component basis, setting color or disabling individual borders,
     * use the {@link ComponentDebug#setRenderBorders(int)} method.
     *
     * @param enabled True to enable
     *
     * @see ComponentDebug#setRenderBorders()
     */
    public static void setRenderAllBorders(boolean enabled) {
        sDebugRenderAllBorders = enabled;
    }

    /**
     * Renders default border lines (yellow) against the specified components.
     *
     * @see ComponentDebug#setRenderBorders()
     */
    public static void setRenderBordersOn(Component... components) {
        for (Component c : components) {
            c.getDebug().setRenderBorders();
        }
    }

    /**
     * Renders default border lines (yellow) against this component.
     * <p>
     * To control borders on a per-component basis, setting color or disabling individual borders,
     * use the {@link ComponentDebug#setRenderBorders(int)} method.
     *
     * @see ComponentDebug#setRenderBorders(int)
     */
    public ComponentDebug setRenderBorders() {
        return setRenderBorders(DEFAULT_COLOR_BORDERS);
    }

    /**
     * Renders borders around this component.
     * <p>
     * To globally control borders of all components, use {@link ComponentDebug#setRenderAllBorders(boolean)}.
     *
     * @param colorRGB The color, represented in RGB, or 0 to disable borders
     * @return This for chaining
     * @see ComponentDebug#setRenderAllBorders()
     */
    public ComponentDebug setRenderBorders(int colorRGB) {
        mBorderColor = colorRGB;
        // Zero means disabled, so pure black (0x000000) can't be used as a border color.
        mRenderBorders = mBorderColor != 0;
        return this;
    }

    /**
     * Gets the debug border rendering color.
     *
     * @return the rgb color
     */
    public int getBorderColor() {
        return mBorderColor;
    }

    /**
     * Returns true if borders are drawn around this component.
     * <p>
     * To globally control borders of all components, use {@link ComponentDebug#setRenderAllBorders(boolean)}.
     *
     * @return True if borders are rendered
     * @see ComponentDebug#setRenderAllBorders()
     */
    public boolean isRenderingBorders() {
        return mRenderBorders;
    }

    /**
     * Renders borders around all descendants of this component.
     *
     * @return This for chaining
     * @see ComponentDebug#setRenderAllBorders()
     */
    public ComponentDebug setRenderBordersOnDescendants() {
        return setRenderBordersOnDescendants(true);
    }

    /**
     * Renders borders around all descendants of this component.
     *
     * @param enabled To enable border, or set it to false to disable borders
     * @return This for chaining
     * @see ComponentDebug#setRenderAllBorders()
     */
    public ComponentDebug setRenderBordersOnDescendants(boolean enabled) {
        // Walks mChildren directly and treats null as no children. Each descendant's own border
        // color is overwritten with the default or 0, but this component's own borders are left
        // unchanged.
        Component c = mComponent;
        int nbrChildren = c.mChildren != null ? c.mChildren.size() : 0;
        for (int i = 0; i < nbrChildren; i++) {
            Component child = c.mChildren.get(i);
            child.getDebug().setRenderBorders(enabled ? DEFAULT_COLOR_BORDERS : 0);
            child.getDebug().setRenderBordersOnDescendants(enabled);
        }
        return this;
    }

    /**
     * Enables rendering of the name of the component.
     *
     * @see #setRenderName(boolean)
     * @return This for chaining
     */
    public ComponentDebug setRenderName() {
        return setRenderName(true);
    }

    /**
     * Enables or disables rendering of the name of the component.
     * <p>
     * To globally turn on rendering of names, use {@link #setRenderAllNames()}
     *
     * @param enabled Enable or disable name rendering
     * @return This for chaining
     */
    public ComponentDebug setRenderName(boolean enabled) {
        mRenderName = enabled;
        return this;
    }

    /**
     * Enables or disables rendering of the culling area of the component.
     *
     * @param enabled Enable or disable culling area rendering
     * @return This for chaining
     */
    public ComponentDebug setRenderCullingArea(boolean enabled) {
        this.mRenderCullingArea = enabled;
        return this;
    }

    /**
     * Returns true if rendering of the culling area is enabled.
     */
    public boolean isRenderingCullingArea() {
        return mRenderCullingArea;
    }

    protected static void renderDebug(Component c, Canvas canvas) {
    }

    protected static void renderBorders(Component c, Canvas canvas) {
    }

    protected static void renderPivotPoint(Component c, Canvas canvas) {
    }

    protected static void renderName(Component c, Canvas canvas) {
    }

    protected static void renderRect(Canvas canvas, float x0, float y0,
            float x1, float y1, int width, int color) {
    }

    protected static void renderFilledRect(Canvas canvas, float x0, float y0, float x1, float y1, int color) {
    }

    protected static void renderFilledBorder(Canvas canvas, float outerX0, float outerY0,
            float outerX1, float outerY1, float innerX0, float innerY0,
            float innerX1, float innerY1, int color) {
    }

    protected static void renderCullingArea(Component c, Canvas canvas) {
    }

    /**
     * Save count to restore when a no-transform render ends.
     */
    private static int sNoTransformRestore;

    /**
     * Begins a no-transform render, drawing with the root matrix of the scene. For
     * returning to regular rendering, call
     * {@link #endNoTransform(android.graphics.Canvas)}.
     *
     * @param canvas The canvas
     * @param scene The scene whose root matrix is used
     */
    public static void beginNoTransform(Canvas canvas, Scene scene) {
        // setMatrix replaces the whole matrix, so the canvas state is saved first. The save count
        // lives in one static slot, so begin and end calls must pair and cannot nest: a second
        // begin overwrites the count.
        sNoTransformRestore = canvas.save();
        canvas.setMatrix(scene.getRootMatrix());
    }

    public static void endNoTransform(Canvas canvas) {
        // Also pops any save made between begin and end that was left unrestored.
        canvas.restoreToCount(sNoTransformRestore);
    }

    /**
     * Returns the memory used for all the components under the specified component, in bytes. Only
     * components with bitmaps are counted.
     * <p>
     * Multiple uses of the same bitmap are counted only once.
     *
     * @param root The component to use as root, or null for a zero result
     * @return The number of bytes
     * @see Bitmap
     */
    public static int getBitmapMemoryUsage(Component root) {
        return getBitmapMemoryUsage(root, false, new HashSet<Bitmap>());
    }

    /**
     * Returns the memory used for all the components under the specified component, in bytes. Only
     * components with bitmaps are counted.
     * <p>
     * Multiple uses of the same bitmap are counted only once.
     *
     * @param root           The component to use as root, or null for a zero result
     * @param printBitmapUsers True to print components using bitmaps
     * @return The number of bytes
     * @see Bitmap
     */
    public static int getBitmapMemoryUsage(Component root, boolean printBitmapUsers) {
        return getBitmapMemoryUsage(root, printBitmapUsers, new HashSet<Bitmap>());
    }

    /**
     * The set is shared down the recursion. add returns false for a bitmap already seen, so a
     * bitmap used by several components is counted once.
     */
    protected static int getBitmapMemoryUsage(Component root, boolean printBitmapUsers, HashSet<Bitmap> bitmaps) {
        int sum = 0;
        if (root == null) {
            return sum;
        }

        if (root instanceof Component.BitmapComponent) {
            Component.BitmapComponent bc = (Component.BitmapComponent) root;
            Bitmap b = bc.getBitmap();
            if (b != null && bitmaps.add(b)) {
                // Bytes are rows times row stride. For example, 50 rows of 400 bytes give 20000.
                sum += b.getHeight() * b.getRowBytes();
                if (printBitmapUsers) {
                    // At this point sum holds only this component's bitmap; children are added
                    // afterwards.
                    Logx.Short.i("Bitmap memory usage: " + sum + " bytes, used by " + root);
                }
            }
        }

        // Children are visited whether or not this component has a bitmap.
        for (int i = 0, nbrChildren = root.getNbrChildren(); i < nbrChildren; i++) {
            sum += getBitmapMemoryUsage(root.getChild(i), printBitmapUsers, bitmaps);
        }
        return sum;
    }

    /**
     * Prints the entire scene tree under and including the specified component as a tree.
     * <p>
     * This is a convenience function.
     *
     * @param c The root component
     * @see ComponentDebug#printTree(Component, boolean, boolean, boolean, int)
     */
    public static void printTree(Component c) {
        printTree(c, true, true, true, Integer.MAX_VALUE);
    }

    public static void printTree(Component c, String start) {
        printTree(c, start, true, true, true, Integer.MAX_VALUE);
    }

    /**
     * Prints the entire scene tree under and including the specified component as a tree.
     * <p>
     * This is a convenience function.
     *
     * @param c          The root component
     * @param longFormat Print long name of components
     * @see ComponentDebug#printTree(Component, boolean, boolean, boolean, int)
     */
    public static void printTree(Component c, boolean longFormat) {
        printTree(c, true, true, longFormat, Integer.MAX_VALUE);
    }

    public static void printTree(Component c, String start, boolean longFormat) {
        printTree(c, start, true, true, longFormat, Integer.MAX_VALUE);
    }

    /**
     * Prints the entire scene tree under and including the specified component as a tree.
     * <p>
     * This is a convenience function.
     *
     * @param c              The root component
     * @param printInvisible Print invisible components
     * @param printCulled    Print culled components
     * @param longFormat     Print long name of components
     * @see #printTree(Component, boolean, boolean, boolean, int)
     */
    public static void printTree(Component c, boolean printInvisible, boolean printCulled, boolean longFormat) {
        printTree(c, printInvisible, printCulled, longFormat, Integer.MAX_VALUE);
    }

    public static void printTree(Component c, String start, boolean printInvisible, boolean printCulled,
            boolean longFormat) {
        printTree(c, start, printInvisible, printCulled, longFormat, Integer.MAX_VALUE);
    }

    /**
     * Prints the entire scene tree under and including the specified component as a tree.
     * <p>
     * This is a convenience function.
     *
     * @param c          The root component
     * @param longFormat Print long name of components
     * @param maxDepth   Max depth
     * @see ComponentDebug#printTree(Component, boolean, boolean, boolean, int)
     */
    public static void printTree(Component c, boolean longFormat, int maxDepth) {
        printTree(c, true, true, longFormat, maxDepth);
    }

    public static void printTree(Component c, String start, boolean longFormat, int maxDepth) {
        printTree(c, start, true, true, longFormat, maxDepth);
    }

    /**
     * Prints the entire scene tree under and including the specified component as a tree.
     *
     * @param c              The root component
     * @param printInvisible Print invisible components
     * @param printCulled    Print culled components
     * @param longFormat     Print long name of components
     * @param maxDepth       Max depth
     */
    public static void printTree(Component c,
            boolean printInvisible, boolean printCulled, boolean longFormat, int maxDepth) {
        printTree(c, printInvisible, printCulled, longFormat, maxDepth, null);
    }

    public static void printTree(Component c, String start,
            boolean printInvisible, boolean printCulled, boolean longFormat, int maxDepth) {
        printTree(c, start, printInvisible, printCulled, longFormat, maxDepth, null);
    }

    /**
     * Prints the entire scene tree under and including the specified component as a tree.
     *
     * @param c              The root component
     * @param printInvisible Print invisible components
     * @param printCulled    Print culled components
     * @param longFormat     Print long name of components
     * @param maxDepth       Max depth
     * @param debug          Debug condition, components not meeting condition are not printed
     */
    public static void printTree(Component c,
            boolean printInvisible, boolean printCulled, boolean longFormat, int maxDepth, DebugCondition debug) {
        printTree(c, null, printInvisible, printCulled, longFormat, maxDepth, debug);
    }

    public static void printTree(Component c, String start,
            boolean printInvisible, boolean printCulled, boolean longFormat, int maxDepth, DebugCondition debug) {
        StringBuilder sb = new StringBuilder();
        Logx.Short.i("Printing scene tree:");
        // The count includes components left out by the debug condition. The root is printed and
        // counted whatever its visibility or culling; those filters apply to children only.
        int nbr = countTree(c, printInvisible, printCulled, longFormat, maxDepth, 0, debug, 0, start, sb);
        Logx.Short.i("");
        Logx.Short.i("Component count: " + nbr);
    }

    /**
     * Counts the number of components under and including the specified component.
     * <p>
     * This is a convenience function.
     *
     * @param c The root
     * @return The number of components
     * @see #countComponentCount(Component, boolean, boolean, int)
     */
    public static int countComponents(Component c) {
        return countComponentCount(c, true, true, Integer.MAX_VALUE);
    }

    /**
     * Counts the number of components under and including the specified component.
     * <p>
     * This is a convenience function.
     *
     * @param c              The root
     * @param countInvisible Count invisible components
     * @param countCulled    Count culled components
     * @return The number of components
     * @see #countComponentCount(Component, boolean, boolean, int)
     */
    public static int countComponents(Component c, boolean countInvisible, boolean countCulled) {
        return countComponentCount(c, countInvisible, countCulled, Integer.MAX_VALUE);
    }

    /**
     * Counts the number of components under and including the specified component.
     * <p>
     * This is a convenience function.
     *
     * @param c        The root
     * @param maxDepth The max depth
     * @return The number of components
     * @see #countComponentCount(Component, boolean, boolean, int)
     */
    public static int countComponents(Component c, int maxDepth) {
        return countComponentCount(c, true, true, maxDepth);
    }

    /**
     * Counts the number of components under and including the specified component.
     *
     * @param root           The root
     * @param countInvisible Count invisible components
     * @param countCulled    Count culled components
     * @param maxDepth       The max depth
     * @return The number of components
     */
    public static int countComponentCount(Component root, boolean countInvisible, boolean countCulled, int maxDepth) {
        return countTree(root, countInvisible, countCulled, true, maxDepth, 0, null, 0, null, null);
    }

    /**
     * Visits the tree, printing each component when a buffer is given, and returns the number of
     * visited components added to the given count.
     */
    private static int countTree(Component c,
            boolean printInvisible, boolean printCulled, boolean longFormat, int maxDepth, int depth,
            DebugCondition debug, int count, String start, StringBuilder sb) {
        // A null buffer means count-only mode, as used by countComponentCount. count is the
        // running count: for a root with two leaf children, the first child returns 1, the second
        // receives 1 and returns 2, and the root returns 3.
        if (sb != null && (debug == null || debug.evaluate(c))) {
            // One buffer is reused for every line, so it is cleared first.
            sb.setLength(0);
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
            boolean visible = c.isVisible();
            boolean culled = c.isCulled();
            // Invisible components are wrapped in parentheses and culled ones in brackets. A
            // component that is both gets ([...]).
            if (!visible) {
                sb.append('(');
            }
            if (culled) {
                sb.append('[');
            }
            sb.append(longFormat ? c.toLongString() : c);
            if (culled) {
                sb.append(']');
            }
            if (!visible) {
                sb.append(')');
            }
            Logx.Short.i(sb.toString());
        }
        // The root is at depth 0, so maxDepth 0 visits the root alone and maxDepth 1 adds its
        // children.
        if (depth < maxDepth) {
            for (int i = 0, nbrChildren = c.getNbrChildren(); i < nbrChildren; i++) {
                Component child = c.getChild(i);
                // A skipped child drops its whole subtree from both the output and the count.
                if ((printInvisible || child.isVisible()) && (printCulled || !child.isCulled())) {
                    count = countTree(child, printInvisible, printCulled, longFormat, maxDepth, depth + 1, debug, count,
                            start, sb);
                }
            }
        }
        return count + 1;
    }

    public static void printTreeAncestors(Component c) {
        printTreeAncestors(c, true, Integer.MAX_VALUE);
    }

    public static void printTreeAncestors(Component c, boolean longFormat) {
        printTreeAncestors(c, longFormat, Integer.MAX_VALUE);
    }

    public static void printTreeAncestors(Component c, boolean longFormat, int maxDepth) {
        Logx.Short.i(getTreeAncestorsString(c, longFormat, maxDepth));
    }

    public static String getTreeAncestorsString(Component c, boolean longFormat) {
        return getTreeAncestorsString(c, longFormat, Integer.MAX_VALUE);
    }

    /**
     * Output starts at c and climbs, so indentation shrinks going up. For c under parent p under
     * root r, the lines are "    c", "  p" and "r". With maxDepth 1, only "  c" and "p" are
     * printed.
     */
    public static String getTreeAncestorsString(Component c, boolean longFormat, int maxDepth) {
        // Find root
        int depth = 0;
        // Counts ancestors, capped at maxDepth, to set the indent of the first line.
        Component current = c.getParent();
        while (current != null && depth < maxDepth) {
            depth++;
            current = current.getParent();
        }

        StringBuilder sb = new StringBuilder();
        current = c;
        for (; depth >= 0 && current != null; current = current.getParent(), depth--) {
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
            sb.append(longFormat ? current.toLongString() : current).append('\n');
        }

        return sb.toString();
    }

    /**
     * Frames come innermost first. The first frame mentioning Component.layout sets the flag, and
     * the next frame without it, the caller of that run of layout frames, is returned. Returns
     * null when no layout frame is on the stack or no frame follows the run. The contains check
     * also matches methods whose names merely begin with layout.
     */
    public static String getLayoutOrigin() {
        Exception e = new Exception();
        StackTraceElement[] stackTrace = e.getStackTrace();
        boolean inLayoutFrames = false;

        for (int i = 0; i < stackTrace.length; i++) {
            String elemStr = stackTrace[i].toString();
            if (inLayoutFrames && !elemStr.contains("flix.components.Component.layout")) {
                return "at " + elemStr;
            }

            if (elemStr.contains("flix.components.Component.layout")) {
                inLayoutFrames = true;
            }
        }

        return null;
    }

    public static void printLayoutOrigin() {
        Logx.Short.i("Layout origin: " + getLayoutOrigin());
    }
}
