/*
 * Builds a round floating button from stacked children: a faint drop-shadow image, a static image
 * rendered once from a circle holding five vertical bars, and a RippleCircularButton on top. The
 * component sizes itself to the rendered circle image, and a layout handler offsets the shadow on
 * each layout pass. Callers attach click handling through getButton.
 */
package com.velnenor.entrance.view;

import com.velnenor.entrance.R;
import com.velnenor.flix.components.Circle;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.RippleCircularButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;

public class FloatingActionButton extends Component {

    private final RippleCircularButton mRippleButton;

    public FloatingActionButton(Scene scene) {
        super(scene);

        final Image shadow = new Image(scene, R.drawable.fab_dropshadow50);
        // Scaled by 2 at 33% alpha. Its offset is set in the layout handler rather than here, so
        // it is applied again on each layout.
        shadow.setScaling(2);
        shadow.setAlpha(0.33f);
        addChild(shadow);

        int size = U.dpi(168.0f);
        Circle circle = new Circle(scene, size, size,
                Utils.ColorUtils.multiplyArgb(0xff60727a, 1.f, 1.25f));
        int barCount = 5;
        for (int i = 0; i < barCount; i++) {
            Rectangle rectangle = new Rectangle(scene, U.dpi(10.0f), U.dpi(64.0f));
            circle.addChild(rectangle);
            // barCount / 2 is integer division, giving 2. So i - 2 runs from -2 to 2, and the
            // bars sit at -40.2 to 40.2 dp, centered on the circle.
            rectangle.setX((i - barCount / 2) * U.dpi(20f + .1f));
        }
        // The circle is never added as a child; only the bitmap made from it, with its bars, is.
        Image circleImage = new Image(scene, circle.createBitmap(1));
        addChild(circleImage);

        // Same 168 dp size as the circle, and added last so it sits above the shadow and the
        // circle image.
        mRippleButton = new RippleCircularButton(scene, size, size);
        mRippleButton.setCircleSizeFactor(1);
        addChild(mRippleButton);

        setSizeTo(circleImage);
        addLayoutHandler(new LayoutHandler() {
            @Override
            public void onLayout(Component component, float width, float height) {
                shadow.setPosition(U.dpi(4.0f), U.dpi(16.0f));
            }
        });
    }

    public RippleCircularButton getButton() {
        return mRippleButton;
    }

}
