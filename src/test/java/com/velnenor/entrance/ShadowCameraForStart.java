package com.velnenor.entrance;

import android.graphics.Camera;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;

/**
 * Stands in for the native side of android.graphics.Camera, which Robolectric's native graphics leave
 * without effect (every matrix comes out as identity). Only the members the flix engine calls.
 * <p>
 * The camera keeps a 3D transform (rotation r, translation t) and a stack of saved ones. getMatrix maps
 * the plane z=0 (canvas Y pointing down, so the plane's Y axis is -Y in camera space) through the
 * transform and projects it from the camera location (default (0,0,-8) inches, 72 px per inch) onto
 * z=0: a point P gives x' = -l.z * (P.x - l.x) / (P.z - l.z), y' = l.z * (P.y - l.y) / (P.z - l.z).
 */
@Implements(Camera.class)
public class ShadowCameraForStart {

    private static final float PX_PER_INCH = 72.0f;

    // Row-major 3x3 rotation followed by the translation (x, y, z).
    private float[] mTransform = {1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0};
    private final ArrayDeque<float[]> mSaved = new ArrayDeque<>();
    private float mLocationX = 0;
    private float mLocationY = 0;
    private float mLocationZ = -8 * PX_PER_INCH;

    @Implementation
    protected void save() {
        mSaved.push(mTransform.clone());
    }

    @Implementation
    protected void restore() {
        if (!mSaved.isEmpty()) {
            mTransform = mSaved.pop();
        }
    }

    @Implementation
    protected void translate(float x, float y, float z) {
        float[] m = mTransform;
        m[9] += m[0] * x + m[1] * y + m[2] * z;
        m[10] += m[3] * x + m[4] * y + m[5] * z;
        m[11] += m[6] * x + m[7] * y + m[8] * z;
    }

    @Implementation
    protected void rotateX(float deg) {
        double a = Math.toRadians(deg);
        float c = (float) Math.cos(a);
        float s = (float) Math.sin(a);
        rotate(new float[] {1, 0, 0, 0, c, -s, 0, s, c});
    }

    @Implementation
    protected void rotateY(float deg) {
        // Turns about -Y: a positive angle turns the plane's right side away from the camera.
        double a = Math.toRadians(deg);
        float c = (float) Math.cos(a);
        float s = (float) Math.sin(a);
        rotate(new float[] {c, 0, -s, 0, 1, 0, s, 0, c});
    }

    @Implementation
    protected void rotateZ(float deg) {
        double a = Math.toRadians(deg);
        float c = (float) Math.cos(a);
        float s = (float) Math.sin(a);
        rotate(new float[] {c, -s, 0, s, c, 0, 0, 0, 1});
    }

    @Implementation
    protected void setLocation(float x, float y, float z) {
        mLocationX = x * PX_PER_INCH;
        mLocationY = y * PX_PER_INCH;
        mLocationZ = z * PX_PER_INCH;
    }

    @Implementation
    protected void getMatrix(Matrix matrix) {
        float[] m = mTransform;
        // Images of the plane's X axis (1,0,0), Y axis (0,-1,0) and origin, relative to the camera.
        float ux = m[0], uy = m[3], uz = m[6];
        float vx = -m[1], vy = -m[4], vz = -m[7];
        float dx = m[9] - mLocationX, dy = m[10] - mLocationY, dz = m[11] - mLocationZ;
        float l = mLocationZ;
        matrix.setValues(new float[] {
                -l * ux / dz, -l * vx / dz, -l * dx / dz,
                l * uy / dz, l * vy / dz, l * dy / dz,
                uz / dz, vz / dz, 1});
    }

    private void rotate(float[] r) {
        float[] m = mTransform;
        float[] out = m.clone();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                out[i * 3 + j] = m[i * 3] * r[j] + m[i * 3 + 1] * r[3 + j] + m[i * 3 + 2] * r[6 + j];
            }
        }
        mTransform = out;
    }
}
