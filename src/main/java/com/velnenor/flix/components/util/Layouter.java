package com.velnenor.flix.components.util;

import android.graphics.RectF;

import com.velnenor.flix.components.Component;

/**
 * Static helpers for placing components relative to each other.
 * <p>
 * Points are given as fractions of a component's size: 0 is the left or top edge, 0.5 the centre
 * and 1 the right or bottom edge. Unless an edge is given, a point is taken on the outer edge
 * (padding included); {@link Component#EDGE_OWN} and {@link Component#EDGE_INNER} select the area
 * inside the padding or inside the inner margin. A point of {@link Component#UNCHANGED}
 * ({@code Float.MIN_VALUE}) leaves that axis alone.
 * <p>
 * All measurements are made in scene coordinates (the sum of the positions up the tree; scaling
 * and rotation are ignored), so the reference component may be the parent, a sibling or any other
 * component in the same scene.
 */
public final class Layouter {

    private Layouter() {
    }

    /**
     * Moves the component so its point (pointX, pointY) lies on the target's point
     * (targetX, targetY). Example: place(c, 0.5f, 0.5f, parent, 0.5f, 0.5f) centres c in its
     * parent, and place(label, 0, 0, icon, 1, 0) puts the label's top-left at the icon's top-right.
     */
    public static void place(Component component, float pointX, float pointY,
            Component target, float targetX, float targetY) {
        place(component, pointX, pointY, Component.EDGE_OUTER, target, targetX, targetY,
                Component.EDGE_OUTER);
    }

    /**
     * As {@link #place(Component, float, float, Component, float, float)}, with the target's point
     * taken on the given edge of the target.
     */
    public static void place(Component component, float pointX, float pointY,
            Component target, float targetX, float targetY, int targetEdge) {
        place(component, pointX, pointY, Component.EDGE_OUTER, target, targetX, targetY,
                targetEdge);
    }

    /**
     * As {@link #place(Component, float, float, Component, float, float)}, with the component's
     * point taken on the given edge of the component.
     */
    public static void place(Component component, float pointX, float pointY, int edge,
            Component target, float targetX, float targetY) {
        place(component, pointX, pointY, edge, target, targetX, targetY, Component.EDGE_OUTER);
    }

    /**
     * As {@link #place(Component, float, float, Component, float, float)}, with both points taken
     * on the given edges.
     */
    public static void place(Component component, float pointX, float pointY, int edge,
            Component target, float targetX, float targetY, int targetEdge) {
        placeX(component, pointX, edge, target, targetX, targetEdge);
        placeY(component, pointY, edge, target, targetY, targetEdge);
    }

    /**
     * Moves the component so the same point on it and on the target coincide. Example:
     * place(c, parent, 1, 0) puts c in the top-right corner of its parent.
     */
    public static void place(Component component, Component target, float x, float y) {
        place(component, x, y, target, x, y);
    }

    /**
     * Moves the component horizontally only, so its point pointX lies on the target's point
     * targetX.
     */
    public static void placeX(Component component, float pointX, Component target,
            float targetX) {
        placeX(component, pointX, Component.EDGE_OUTER, target, targetX, Component.EDGE_OUTER);
    }

    public static void placeX(Component component, float pointX, Component target,
            float targetX, int targetEdge) {
        placeX(component, pointX, Component.EDGE_OUTER, target, targetX, targetEdge);
    }

    /**
     * Moves the component vertically only, so its point pointY lies on the target's point
     * targetY.
     */
    public static void placeY(Component component, float pointY, Component target,
            float targetY) {
        placeY(component, pointY, Component.EDGE_OUTER, target, targetY, Component.EDGE_OUTER);
    }

    public static void placeY(Component component, float pointY, Component target,
            float targetY, int targetEdge) {
        placeY(component, pointY, Component.EDGE_OUTER, target, targetY, targetEdge);
    }

    private static void placeX(Component component, float pointX, int edge, Component target,
            float targetX, int targetEdge) {
        if (pointX == Component.UNCHANGED || targetX == Component.UNCHANGED) {
            return;
        }
        component.moveX(getSceneX(target, targetX, targetEdge)
                - getSceneX(component, pointX, edge));
    }

    private static void placeY(Component component, float pointY, int edge, Component target,
            float targetY, int targetEdge) {
        if (pointY == Component.UNCHANGED || targetY == Component.UNCHANGED) {
            return;
        }
        component.moveY(getSceneY(target, targetY, targetEdge)
                - getSceneY(component, pointY, edge));
    }

    /**
     * Moves the component so its top-left corner is at the given scene coordinates, for example
     * the left and top of bounds measured on screen.
     */
    public static void placeAt(Component component, float x, float y) {
        component.setWorldPosition(x, y, 0, 0);
    }

    /**
     * Gives the second component the size and position of the first.
     */
    public static void setBoundsTo(Component source, Component component) {
        component.setSizeTo(source);
        place(component, 0, 0, source, 0, 0);
    }

    /**
     * @return the horizontal distance from a's point to b's point, positive when b's lies to the
     *         right. Example: a label's left at x 40 and a container's left at x 900 give 860.
     */
    public static float measureBetweenX(Component a, float pointA, Component b, float pointB) {
        return measureBetweenX(a, pointA, Component.EDGE_OUTER, b, pointB, Component.EDGE_OUTER);
    }

    public static float measureBetweenX(Component a, float pointA, int edgeA, Component b,
            float pointB, int edgeB) {
        return getSceneX(b, pointB, edgeB) - getSceneX(a, pointA, edgeA);
    }

    /**
     * @return the vertical distance from a's point to b's point, positive when b's lies below
     */
    public static float measureBetweenY(Component a, float pointA, Component b, float pointB) {
        return measureBetweenY(a, pointA, Component.EDGE_OUTER, b, pointB, Component.EDGE_OUTER);
    }

    public static float measureBetweenY(Component a, float pointA, int edgeA, Component b,
            float pointB, int edgeB) {
        return getSceneY(b, pointB, edgeB) - getSceneY(a, pointA, edgeA);
    }

    /**
     * @return the straight-line distance between a's point and b's point
     */
    public static float measureBetweenXY(Component a, float pointAX, float pointAY, Component b,
            float pointBX, float pointBY) {
        float dx = getSceneX(b, pointBX, Component.EDGE_OUTER)
                - getSceneX(a, pointAX, Component.EDGE_OUTER);
        float dy = getSceneY(b, pointBY, Component.EDGE_OUTER)
                - getSceneY(a, pointAY, Component.EDGE_OUTER);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Moves the component by less than a pixel so its top-left corner lies on a whole pixel.
     */
    public static void snapToPixel(Component component) {
        float left = getSceneX(component, 0, Component.EDGE_OUTER);
        float top = getSceneY(component, 0, Component.EDGE_OUTER);
        component.move(Math.round(left) - left, Math.round(top) - top);
    }

    /**
     * Snaps every descendant of the component to whole pixels, parents before their children. The
     * component itself is not moved.
     */
    public static void snapDescendantsToPixel(Component component) {
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            Component child = component.getChild(i);
            snapToPixel(child);
            snapDescendantsToPixel(child);
        }
    }

    /**
     * Fits the component around its visible children, see
     * {@link #envelopChildren(Component, boolean, boolean)}.
     */
    public static void envelopChildren(Component component) {
        envelopChildren(component, false, false);
    }

    /**
     * Fits the component around its children, see
     * {@link #envelopChildren(Component, boolean, boolean)}; with includeHidden the children set
     * invisible and the children's descendants are measured too (WelcomeView fits its content around
     * the buttons and texts held in a nested, hidden or shown, welcome part).
     */
    public static void envelopChildren(Component component, boolean includeHidden) {
        envelopChildren(component, includeHidden, includeHidden);
    }

    /**
     * Resizes and moves the component so its own area (inside any padding) is exactly the bounds
     * of its children, while the children keep their place in the scene. A component without
     * children to measure keeps its position and gets size 0.
     *
     * @param includeInvisible also measure children set invisible
     * @param includeDescendants also measure the children's descendants
     */
    public static void envelopChildren(Component component, boolean includeInvisible,
            boolean includeDescendants) {
        // The bounds are relative to the component's pivot point.
        RectF bounds = component.measureBounds(false, true, includeDescendants, includeInvisible);
        component.setSize(bounds.width(), bounds.height());
        float dx = bounds.left - component.getPointX(0, Component.EDGE_OWN);
        float dy = bounds.top - component.getPointY(0, Component.EDGE_OWN);
        if (bounds.width() == 0 && bounds.height() == 0) {
            return;
        }
        component.move(dx, dy);
        component.moveChildren(-dx, -dy);
    }

    /**
     * Fits the component around all its visible descendants, see
     * {@link #envelopChildren(Component, boolean, boolean)}.
     */
    public static void envelopDescendants(Component component) {
        envelopChildren(component, false, true);
    }

    private static float getSceneX(Component component, float point, int edge) {
        return component.getWorldX() + component.getPointX(point, edge);
    }

    private static float getSceneY(Component component, float point, int edge) {
        return component.getWorldY() + component.getPointY(point, edge);
    }
}
