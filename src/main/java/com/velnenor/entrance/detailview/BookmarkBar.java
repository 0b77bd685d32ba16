/*
 * Draws a vertical strip of the controller's filter icons over a translucent drawer-coloured
 * background. The constructor adds the background and a content holder, then populateContent turns
 * each PromoFilter's icon id into an Image. layout sizes the strip and stacks the images top to
 * bottom in filter order.
 */
package com.velnenor.entrance.detailview;

import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;

import java.util.ArrayList;

public class BookmarkBar extends Component {

    private final EntranceController mController;
    private Rectangle mBackground;
    private Component mContent;

    public BookmarkBar(Scene scene, EntranceController controller) {
        super(scene);
        mController = controller;

        mBackground = new Rectangle(scene, Utils.ColorUtils.setAlpha(Theme.DrawerColorRgb,
                Theme.DialogBackgroundAlpha));
        addChild(mBackground);

        mContent = new Component(scene);
        addChild(mContent);

        populateContent();
    }

    private void populateContent() {
        ArrayList<PromoFilter> filters = mController.getFilterList();
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (PromoFilter filter : filters){
            list.add(filter.getIconId());
        }

        // Each icon id also becomes that image's component id. The padding centres the image in a
        // 150 xdpi slot, so a 60-high icon in a 150 slot gets padding 45.
        for (int resId : list){
            Image item = new Image(getScene(), resId);
            item.setId(resId);
            mContent.addChild(item);
            float padding = (U.xdpi(150.0f) - item.getHeight()) * 0.5f;
            item.setPadding(padding);
        }
    }

    @Override
    public void layout(float width, float height) {
        setSize(width, height);

        mContent.setSizeToParent();

        Layouter.place(mContent, Float.MIN_VALUE, 0.5f, getParent(), Float.MIN_VALUE, 0.5f);

        // The background spans the whole scene height, not just the bar's own height, and is
        // centred vertically on the parent.
        mBackground.setSize(getWidth(), getScene().getHeight());

        Layouter.place(mBackground, Float.MIN_VALUE, 0.5f, getParent(), Float.MIN_VALUE, 0.5f);

        // The first item's top centre sits on the content's top centre, and each later item's top
        // centre sits on the previous item's bottom centre, so the stack grows downward.
        Component prev = null;
        for (int i = 0; i < mContent.getNbrChildren(); i++) {
            Component item = mContent.getChild(i);
            if (prev != null) {
                Layouter.place(item, 0.5f, 0.0f, prev, 0.5f, 1.0f);
            } else {
                Layouter.place(item, 0.5f, 0.0f, mContent, 0.5f, 0.0f);
            }
            prev = item;
        }
    }

}
