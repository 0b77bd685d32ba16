package com.velnenor.entrance.view;

import com.velnenor.entrance.R;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * Component that displays a shadow under another component.
 * Should be added as the first child to the parent component
 * so it is drawn under everything else in the parent component.
 */
public class Shadow extends Component {
    private NinePatchImage mNinePatchImage;
    private final Component mComponentWithShadow;

    /**
     * Constructor with the component to draw the shadow for.
     *
     * @param scene Scene component.
     * @param componentWithShadow The component to draw the shadow for.
     */
    public Shadow(Scene scene, Component componentWithShadow) {
        // The default opacity comes from the theme's small shadow alpha.
        this(scene, Theme.SmallShadowAlpha, componentWithShadow);
    }

    /**
     * Constructor with opacity and component to draw shadow for.
     *
     * @param scene Scene component.
     * @param opacity Opacity of the shadow.
     * @param componentWithShadow The component to draw the shadow for.
     */
    public Shadow(Scene scene, float opacity, Component componentWithShadow) {
        super(scene);

        mNinePatchImage = new NinePatchImage(scene, R.drawable.item_shadow);
        addChild(mNinePatchImage);
        // Opacity is applied to the image, not to this component.
        mNinePatchImage.setAlpha(opacity);

        mComponentWithShadow = componentWithShadow;
    }

    @Override
    protected void onLayout(float w, float h) {
        // Reads the target's size at layout time, so the target must be sized first. The 2 px
        // shrink plus the 1 px move below inset the shadow content by 1 px per side relative to
        // the target.
        mNinePatchImage.setContentSize(mComponentWithShadow.getWidth()-2.0f, mComponentWithShadow.getHeight()-2.0f);
        setSizeTo(mNinePatchImage);
        setInnerMargin(mNinePatchImage.getInnerMargin());
        setPadding(mNinePatchImage.getPadding());
        Layouter.place(this, 0.0f, 0.0f, EDGE_INNER, mComponentWithShadow, 0.0f, 0.0f);
        move(1.0f, 1.0f);
    }
}
