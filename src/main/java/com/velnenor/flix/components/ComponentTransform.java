package com.velnenor.flix.components;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Static geometry helpers. The shared scratch buffers are only used inside a block synchronized on
 * that buffer.
 */
public class ComponentTransform {

    private ComponentTransform() {
        // Prevent instantiation
    }

    /**
     * Written to outputs when the component has not been drawn, so callers can tell there is no
     * position.
     */
    private static final float NO_VALUE = Float.NEGATIVE_INFINITY;

    /**
     * Shared scratch buffers. Locks in this class are taken in the order TEMP_RECT1, TEMP_RECT2,
     * TEMP_FLOATS_8, then TEMP_FLOATS_9 or TEMP_FLOATS_2. Keeping that order keeps two threads
     * from waiting on each other.
     */
    private static final float[] TEMP_FLOATS_8 = new float[8];
    private static final float[] TEMP_FLOATS_9 = new float[9];
    private static final float[] TEMP_FLOATS_2 = new float[2];

    private static final RectF TEMP_RECT1 = new RectF();
    private static final RectF TEMP_RECT2 = new RectF();

    /**
     * Transform a rectangle with a matrix.
     * The input values are the x,y coordinates of the top left corner and bottom right corner.
     * The output array will be filled with the corners of the new rectangle in the following order:
     * <p>
     * 0---------2
     * |         |
     * 1---------3
     *
     * @param left The left position of the input rectangle.
     * @param top The top position of the input rectangle.
     * @param right The right position of the input rectangle.
     * @param bottom The bottom position of the input rectangle.
     * @param matrix The transform to be applied.
     * @param outPoints The array to place the transformed corner points. Must not be <code>null</code>.
     */
    public static void transformRectangle(float left, float top, float right, float bottom, Matrix matrix, float[] outPoints) {
        // Corners are written as top-left, bottom-left, top-right, bottom-right. Indexes 0..5 are
        // then the top-left, bottom-left and top-right corners that projectPointOnRectangle
        // expects.
        outPoints[0] = left;
        outPoints[1] = top;
        outPoints[2] = left;
        outPoints[3] = bottom;
        outPoints[4] = right;
        outPoints[5] = top;
        outPoints[6] = right;
        outPoints[7] = bottom;
        // Transforms in place. This works because transformPoints reads each x,y before writing it
        // back.
        transformPoints(outPoints, 0, 4, matrix, outPoints);
    }

    /**
     * Transforms a point on the component fixed coordinate system to the global coordinate system.
     * @param x The x coordinate on the component fixed coordinate system.
     * @param y The y coordinate on the component fixed coordinate system.
     * @param matrix The transform to be applied.
     * @param outPoints The array to place the transformed point with indexes 0 and 1 as (x,y). Must not be <code>null</code>.
     */
    public static void transformPoint(float x, float y, Matrix matrix, float[] outPoints) {
        outPoints[0] = x;
        outPoints[1] = y;
        transformPoints(outPoints, 0, 1, matrix, outPoints);
    }

    /**
     * Transform points with a matrix.
     *
     * @param points The points to be transformed. (Interleaved x,y)
     * @param startIndex The index of the first point to be transformed.
     * @param nbrPoints The number of points to transform.
     * @param matrix The transform to be applied.
     * @param outPoints The array to place the transformed points. Must not be <code>null</code>.
     * The array should start with the x,y of the first point and proceed in the same order as the input values.
     */
    public static void transformPoints(float[] points, int startIndex, int nbrPoints, Matrix matrix, float[] outPoints) {
        // The matrix values are copied into the shared 9-float buffer, so it stays locked for the
        // whole loop.
        synchronized (TEMP_FLOATS_9) {
            float[] temp_m = TEMP_FLOATS_9;
            matrix.getValues(temp_m);

            float x,y,z,invz;
            // n is an end index counted in floats, at 2 per point. Example: startIndex 0 and 4
            // points give n = 8.
            for (int n = startIndex + nbrPoints * 2, i = startIndex; i < n;) {

                final float sx = points[i];
                final float sy = points[i+1];

                // Transform using the matrix
                x = temp_m[0] * sx + temp_m[1] * sy + temp_m[2];
                y = temp_m[3] * sx + temp_m[4] * sy + temp_m[5];
                // Third row of the 3x3 matrix. It is 1 for an affine matrix and varies with a
                // perspective one.
                z = temp_m[6] * sx + temp_m[7] * sy + temp_m[8];
                // Dividing only when z is nonzero avoids an infinite result. A point with z == 0
                // keeps its undivided x,y.
                if (z != 0f) {
                    invz = 1f / z;
                    x *= invz;
                    y *= invz;
                }

                // Save the transformed x,y
                outPoints[i] = x;
                // Output goes to the same indexes as the input, so outPoints may be the same array
                // as points.
                outPoints[++i] = y;
                ++i; // Prepare to do next x,y
            }
        }
    }

    /**
     * Project a point on a triangle.
     * Assuming point C is drawn as point A with AB vector + AC vector. Then uv will be the weights for how much of AB and AC were added.
     *
     * @param px x coordinate of the point to project
     * @param py y coordinate of the point to project
     * @param ax x coordinate of corner A on the triangle.
     * @param ay y coordinate of corner A on the triangle.
     * @param bx x coordinate of corner B on the triangle.
     * @param by y coordinate of corner B on the triangle.
     * @param cx x coordinate of corner C on the triangle.
     * @param cy y coordinate of corner C on the triangle.
     * @param outCoords uv coordinates. (May be <code>null</code>)
     * @return <code>true</code> if it was located on the triangle, <code>false</code> otherwise.
     */
    public static boolean projectPointOnTriangle(float px, float py,
                                                 float ax, float ay,
                                                 float bx, float by,
                                                 float cx, float cy,
                                                 float[] outCoords) {

        // a is the weight along AC and b the weight along AB, so P = A + a*AC + b*AB. Example:
        // A(0,0), B(0,10), C(10,0), P(5,2) gives a = 0.5 and b = 0.2.
        float a,b, v0x,v0y, v1x,v1y, v2x,v2y;

        v0x = cx-ax; v0y = cy-ay; // Vector from A to C
        v1x = bx-ax; v1y = by-ay; // Vector from A to B
        v2x = px-ax; v2y = py-ay; // Vector from A to Point

        // Compute dot products
        final float dot00 = v0x*v0x+v0y*v0y;
        final float dot01 = v0x*v1x+v0y*v1y;
        final float dot02 = v0x*v2x+v0y*v2y;
        final float dot11 = v1x*v1x+v1y*v1y;
        final float dot12 = v1x*v2x+v1y*v2y;

        // Barycentric coordinates
        final float invDenom = 1 / (dot00 * dot11 - dot01 * dot01);
        a = (dot11 * dot02 - dot01 * dot12) * invDenom;
        b = (dot00 * dot12 - dot01 * dot02) * invDenom;

        if (outCoords != null) {
            outCoords[0] = a;
            outCoords[1] = b;
        }

        // Points on edges AB and AC count as inside; points on edge BC (a + b == 1) do not.
        return (a >= 0.0f && b >= 0.0f && a + b < 1.0f);
    }

    /**
     * Project a point on a rectangle.
     * The points needs to be in the order: top-left, bottom-left, top-right, bottom-right.
     *
     * @param px x coordinate of the point to project.
     * @param py y coordinate of the point to project.
     * @param x0 x coordinate of top-left corner.
     * @param y0 y coordinate of top-left corner.
     * @param x1 x coordinate of bottom-left corner.
     * @param y1 y coordinate of bottom-left corner.
     * @param x2 x coordinate of top-right corner.
     * @param y2 y coordinate of top-right corner.
     * @param outCoords out coordinates from top-left as 0,0 to bottom-right as 1,1.
     * @return <code>true</code> if it was located on the rectangle,<code>false</code> otherwise
     */
    public static boolean projectPointOnRectangle(float px, float py,
                                               float x0, float y0,
                                               float x1, float y1,
                                               float x2, float y2,
                                               float[] outCoords) {

        // Only the top-left, bottom-left and top-right corners are used, with top-left as A. u is
        // the fraction along top-left to top-right, v the fraction along top-left to bottom-left.
        // The shape tested is the parallelogram those two edges span.
        boolean insideQuad;
        synchronized (TEMP_FLOATS_2) {
            // Without a caller array the results go into the shared scratch buffer.
            if (outCoords == null) {
                outCoords = TEMP_FLOATS_2;
            }
            projectPointOnTriangle(px,py, x0,y0, x1,y1, x2,y2, outCoords);
            float u = outCoords[0];
            float v = outCoords[1];
            // Half-open range: the left and top edges count as inside, the right and bottom edges as
            // outside.
            insideQuad = u >= 0 && v >= 0 && u < 1 && v < 1;
        }

        return insideQuad;
    }

    /**
     * Calculate a bounding box for a set of points.
     * The resulting bounding box in the order left, top, right, bottom.
     *
     * @param coords The coordinates to be measured around.
     * @param startIndex The first value used.
     * @param nbrCoords The number of coordinates.
     * @param outBoundingRect The resulting bounding box.
     */
    public static void calculateBoundingRect(
            float[] coords, int startIndex, int nbrCoords,
            RectF outBoundingRect) {
        // nbrCoords counts floats, not points: 4 points take 8. With nbrCoords 0 the rect is left
        // at +inf left/top and -inf right/bottom, which RectF reports as empty.
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        float x,y;
        // The index advances twice per pass, once in the body for y and once in the header.
        for (int n = startIndex + nbrCoords, i = startIndex; i < n; ++i) {
            x = coords[i];
            y = coords[++i];
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
        }
        outBoundingRect.left = minX;
        outBoundingRect.top = minY;
        outBoundingRect.right = maxX;
        outBoundingRect.bottom = maxY;
    }

    /**
     * Check if the point collides with an axis aligned bounding rectangle.
     *
     * @param px x coordinate of the point to check.
     * @param py y coordinate of the point to check.
     * @param coords The coordinates to be measured around.
     * @param startIndex The first value used.
     * @param nbrCoords The number of coordinates.
     * @return <code>true</code> if the point is inside the rectangle, <code>false</code> otherwise.
     */
    public static boolean intersectPointWithBoundingRect(
            float px, float py,
            float[] coords, int startIndex, int nbrCoords) {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        float x,y;
        for (int n = startIndex + nbrCoords, i = startIndex; i < n; ++i) {
            x = coords[i];
            y = coords[++i];
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
        }
        // Inclusive on every edge, unlike projectPointOnRectangle.
        return px >= minX && px <= maxX && py >= minY && py <= maxY;
    }

    /**
     * Project a point on the scene onto a component location.
     *
     * @param component The component to check.
     * @param pointX x coordinate on the scene.
     * @param pointY y coordinate on the scene.
     * @param outCoords
     *              The location of the point on the component.
     *              The coordinates are in the order 0,0 = top-left of component and
     *              ( {@link Component#mWidth},{@link Component#mHeight} ) = bottom right of component.
     * @return <code>true</code> if the point collided with the component bounds,
     * or <code>false</code> and the resulting coordinates still will be set.
     */
    public static boolean projectScreenPointOnComponent(Component component, float pointX, float pointY, float[] outCoords) {
        return projectScreenPointOnComponent(component, 1, pointX, pointY, true, outCoords);
    }

    /**
     * Project a point on the scene onto a component location. Returns <code>true</code> if the
     * point collides with the component bounds.
     * If <code>projectIfOutside</code> is <code>true</code> the location result will be set regardless of such collision.
     *
     * @param component The component to check.
     * @param pointX x coordinate on the scene.
     * @param pointY y coordinate on the scene.
     * @param projectIfOutside If <code>true</code> the location result will set regardless of such collision.
     * @param outCoords
     *              The location of the point on the component.
     *              The coordinates are in the order 0,0 = top-left of component and
     *              ( {@link Component#mWidth},{@link Component#mHeight} ) = bottom right of component.
     * @return <code>true</code> if the point collided with the component bounds,
     * or
     * <code>false</code> and the resulting coordinates still will be set if <code>projectIfOutside</code> is <code>true</code>.
     */
    public static boolean projectScreenPointOnComponent(Component component, float pointX, float pointY, boolean projectIfOutside, float[] outCoords) {
        return projectScreenPointOnComponent(component, 1, pointX, pointY, projectIfOutside, outCoords);
    }

    /**
     * Project a point on the scene onto a component location. Returns <code>true</code> if the
     * point collides with the chosen area of the component.
     * If <code>projectIfOutside</code> is <code>true</code> the location result will be set regardless of such collision.
     *
     * @param component The component to check.
     * @param drawArea
     *                  Which area of the component that is checked:
     *                  1 for the total area, 0 for the area including the padding,
     *                  any other value for the area inside the inner margin.
     *                  The area is calculated as a quad using the transform matrix.
     * @param pointX x coordinate on the scene.
     * @param pointY y coordinate on the scene.
     * @param projectIfOutside If <code>true</code> the location result will set regardless of such collision.
     * @param outCoords
     *              The location of the point on the component.
     *              The coordinates are in the order 0,0 = top-left of component and
     *              ( {@link Component#mWidth},{@link Component#mHeight} ) = bottom right of component.
     * @return <code>true</code> if the point collided with the component bounds,
     * or
     * <code>false</code> and the resulting coordinates still will be set if <code>projectIfOutside</code> is <code>true</code>.
     */
    public static boolean projectScreenPointOnComponent(Component component, int drawArea, float pointX, float pointY, boolean projectIfOutside, float[] outCoords) {
        boolean hasCollided;

        // Check if the component has been drawn
        if (!component.hasBeenDrawn()) {
            if (outCoords != null) {
                outCoords[0] = NO_VALUE;
                outCoords[1] = NO_VALUE;
            }
            hasCollided = false;
        } else {

            float top, left, right, bottom;
            // drawArea 1 is the full size, 0 grows the area by the padding, and any other value
            // shrinks it by the inner margin. Example: width 100 with padding left 10 and right 5
            // gives left -10 and right 105.
            if (drawArea == 1) {

                // Total draw area
                top = 0;
                left = 0;
                bottom = component.mHeight;
                right = component.mWidth;
            } else if (drawArea != 0) {

                // Inner draw area
                RectF m = component.getInnerMargin();
                top = m.top;
                left = m.left;
                bottom = component.mHeight - m.bottom;
                right = component.mWidth - m.right;
            } else {

                // Overflow draw area
                RectF padding = component.getPadding();
                top = -padding.top;
                left = -padding.left;
                bottom = component.mHeight + padding.bottom;
                right = component.mWidth + padding.right;
            }

            // Check with matrix if there is one
            Matrix matrix = component.getTransformMatrix();
            // With no matrix the component is axis-aligned at its drawn position. The hit test is
            // inclusive on every edge. Out values are offsets from the chosen area's top-left.
            // Example: drawn left 50, area left 0 and pointX 70 give 20.
            if (matrix == null) {

                // Translate to screen coordinates
                top += component.mDrawnTop;
                left += component.mDrawnLeft;
                bottom += component.mDrawnTop;
                right += component.mDrawnLeft;

                hasCollided = pointX >= left && pointY >= top &&
                        pointX <= right && pointY <= bottom;

                if (outCoords != null && (projectIfOutside || hasCollided)) {
                    outCoords[0] = pointX - left;
                    outCoords[1] = pointY - top;
                }
            } else {
                synchronized (TEMP_FLOATS_8) {
                    float[] corners = TEMP_FLOATS_8;
                    transformRectangle(left, top, right, bottom, matrix, corners);

                    // The cheap bounding-box rejection is skipped only when the caller wants
                    // coordinates even for points outside.
                    if ((!projectIfOutside || outCoords == null) &&
                        !intersectPointWithBoundingRect(pointX, pointY, corners, 0, 8)) {
                        hasCollided = false;
                    } else {
                        // Corners 0..5 are top-left, bottom-left and top-right, as laid out by
                        // transformRectangle.
                        hasCollided = projectPointOnRectangle(pointX, pointY,
                                corners[0], corners[1], corners[2], corners[3],
                                corners[4], corners[5], outCoords);

                        if (outCoords != null && (projectIfOutside || hasCollided)) {

                            // Scale by size
                            outCoords[0] *= right - left;
                            outCoords[1] *= bottom - top;
                        }
                    }
                }
            }
        }
        return hasCollided;
    }

    /**
     * Project the current location of the component into the screen space.
     * The order of the corner coordinates will be:
     * <pre>(top-left) , (bottom-left) , (top-right) , (bottom-right)</pre>
     * <p>
     * @param component The component to use.
     * @param out Array to put the four corners in.
     */
    public static void projectComponentOnScreen(Component component, float[] out) {
        if (!component.hasBeenDrawn()) {
            out[0] = NO_VALUE;
            out[1] = NO_VALUE;
            return;
        }

        // Check if it has a matrix
        Matrix matrix = component.getTransformMatrix();
        // Same corner order as transformRectangle. Without a matrix the rectangle is only offset
        // by the drawn position.
        if (matrix == null) {
            final float top = component.mDrawnTop;
            final float left = component.mDrawnLeft;
            final float bottom = top + component.mHeight;
            final float right = left + component.mWidth;
            out[0] = left;
            out[1] = top;
            out[2] = left;
            out[3] = bottom;
            out[4] = right;
            out[5] = top;
            out[6] = right;
            out[7] = bottom;
        } else {
            // Transform using the matrix
            transformRectangle(0, 0, component.mWidth, component.mHeight, matrix, out);
        }
    }

    /**
     * Project a point on the component into the screen space.
     * <p>
     * The point (0.0, 0.0) is the top left of component, and
     * (1.0, 1.0) will be bottom right of component.
     *
     * @param component The component to use.
     * @param pointX Point x coordinate to project. [0.0 - 1.0]
     * @param pointY Point y coordinate to project. [0.0 - 1.0]
     * @param outCoords Array to put the result in.
     */
    public static void projectComponentPointOnScreen(Component component, float pointX, float pointY, float[] outCoords) {
        if (!component.hasBeenDrawn()) {
            outCoords[0] = NO_VALUE;
            outCoords[1] = NO_VALUE;
            return;
        }

        // Check if it has a matrix
        Matrix matrix = component.getTransformMatrix();
        if (matrix == null) {
            // pointX and pointY are fractions of the size. Example: drawn left 10, width 200 and
            // pointX 0.5 give 110.
            outCoords[0] = component.mDrawnLeft + pointX * component.mWidth;
            outCoords[1] = component.mDrawnTop + pointY * component.mHeight;
        } else {
            // Transform using the matrix
            transformPoint(pointX * component.mWidth, pointY * component.mHeight, matrix, outCoords);
        }
    }

    /**
     * Calculate the bounding box for the current location of the component.
     * @param component The component to use.
     * @return A new RectF with the bounding box.
     */
    public static RectF calculateComponentBoundingRectOnScreen(Component component) {
        RectF result = new RectF();
        calculateComponentBoundingRectOnScreen(component, result);
        return result;
    }

    /**
     * Calculate the bounding box for the current location of the component.
     * @param component The component to use.
     * @param outRect Where to save the axis-aligned bounding box.
     */
    public static void calculateComponentBoundingRectOnScreen(Component component, RectF outRect) {
        if (!component.hasBeenDrawn()) {
            outRect.set(NO_VALUE,NO_VALUE,NO_VALUE,NO_VALUE);
            return;
        }
        Matrix matrix = component.getTransformMatrix();
        if (matrix == null) {
            outRect.left = component.mDrawnLeft;
            outRect.top = component.mDrawnTop;
            outRect.right = outRect.left + component.mWidth;
            outRect.bottom = outRect.top + component.mHeight;
        } else {
            // The box encloses all four transformed corners, so a rotated component gets a box
            // larger than its own size.
            synchronized (TEMP_FLOATS_8) {
                float[] temp = TEMP_FLOATS_8;
                transformRectangle(0, 0, component.mWidth, component.mHeight, matrix, temp);
                calculateBoundingRect(temp,0,8, outRect);
            }
        }
    }

    /**
     * Check if two components intersects on the screen.
     *
     * @param component The first component to use.
     * @param componentToIntersectWith The second component to use.
     * @return <code>true</code> if they intersect, <code>false</code> otherwise.
     */
    public static boolean intersectComponentWithComponentOnScreen(Component component, Component componentToIntersectWith) {
        // Both scratch rects are locked for the whole check. Each is filled by a call that itself
        // locks TEMP_FLOATS_8.
        synchronized (TEMP_RECT1) {
            synchronized (TEMP_RECT2) {
                RectF r1 = TEMP_RECT1;
                RectF r2 = TEMP_RECT2;
                calculateComponentBoundingRectOnScreen(component, r1);
                // RectF.isEmpty is true for zero or negative width or height, so such a component
                // never intersects.
                if (r1.isEmpty()) return false;
                calculateComponentBoundingRectOnScreen(componentToIntersectWith, r2);
                if (r2.isEmpty()) return false;
                // RectF.intersect overwrites r1 with the overlap. r1 is scratch, so only the
                // boolean matters.
                return r1.intersect(r2);
            }
        }
    }

    /**
     * Check if a point on one component intersect with another component on the screen.
     *
     * @param component The first component.
     * @param pointX x coordinate of point on first component. (0.0 - 1.0) from top-left to bottom-right.
     * @param pointY y coordinate of point on first component. (0.0 - 1.0) from top-left to bottom-right.
     * @param componentToIntersectWith The second component.
     * @return <code>true</code> if the point intersects with the second component.
     */
    public static boolean intersectComponentPointWithComponentOnScreen(Component component, float pointX, float pointY, Component componentToIntersectWith) {
        float x,y;
        // The scratch pair is released before the second projection, which locks TEMP_FLOATS_8 and
        // TEMP_FLOATS_2 on its own.
        synchronized (TEMP_FLOATS_2) {
            ComponentTransform.projectComponentPointOnScreen(component, pointX, pointY, TEMP_FLOATS_2);
            x = TEMP_FLOATS_2[0];
            y = TEMP_FLOATS_2[1];
        }
        // A null out array and projectIfOutside false make this a pure hit test against the full
        // component area.
        return ComponentTransform.projectScreenPointOnComponent(componentToIntersectWith, x, y, false, null);
    }
}
