package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * A component whose children are drawn through a mask. While the mask is enabled, the children
 * only show where the mask component is opaque; the mask's alpha is multiplied into them. The mask
 * is not a child. It is drawn centred on this layer, and nothing outside the layer's area shows.
 */
public class MaskLayer extends Component {

    protected Component mMask;
    protected boolean mMaskEnabled;
    protected Paint mMaskPaint;

    public MaskLayer(Scene scene) {
        super(scene);
        mMaskEnabled = true;
        mMaskPaint = new Paint();
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /**
     * @param mask the component whose alpha masks the children, or null for none.
     */
    public void setMaskComponent(Component mask) {
        mMask = mask;
    }

    public Component getMask() {
        return mMask;
    }

    public void setMaskEnabled(boolean enabled) {
        mMaskEnabled = enabled;
    }

    /**
     * The children are drawn into a layer of this component's area, and the mask is then drawn
     * over it with DST_IN. The canvas origin here is this component's pivot point.
     */
    @Override
    protected void drawChildren(Canvas canvas, float parentX, float parentY, DrawingState state) {
        if (!mMaskEnabled || mMask == null) {
            super.drawChildren(canvas, parentX, parentY, state);
            return;
        }
        final float left = getPointX(0);
        final float top = getPointY(0);
        final float right = getPointX(1);
        final float bottom = getPointY(1);
        final int saveCount = canvas.saveLayer(left, top, right, bottom, null);
        super.drawChildren(canvas, parentX, parentY, state);
        canvas.saveLayer(left, top, right, bottom, mMaskPaint);
        mMask.drawAt(canvas, getPointX(0.5f), getPointY(0.5f), 0.5f, 0.5f);
        canvas.restoreToCount(saveCount);
    }
}
