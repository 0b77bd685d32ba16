/*
 * A popup options menu that builds its content only once it is added to a parent. It then adds a
 * button that covers any area and an Android ListView inside a ViewWrapper, and plays a scale and
 * fade-in animation on the list. The list holds up to two entries, refresh and show hidden, chosen
 * from the constructor flag and the controller's state. A touch on the covering button or a click
 * on any entry calls close(), which starts a fade-out and reports onClosed to the listener when
 * that animation finishes. The menu's own size follows the wrapper's size through a bounds
 * listener.
 */
package com.velnenor.entrance.mainview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;

import java.util.ArrayList;

public class MainViewOptionsMenu extends Component {

    /**
     * Called from the slide-out animation's finish callback; this class never removes the menu
     * from its parent itself.
     */
    public interface OptionsMenuListener {
        void onClosed(MainViewOptionsMenu mainViewOptionsMenu);
    }

    /**
     * Bounds that getDesiredWidth clamps the list width to.
     */
    protected static final float MIN_WIDTH = U.xdpi(430, 0.3f);
    protected static final float MAX_WIDTH = U.xdpi(760, 0.3f);
    private final EntranceController mController;
    private final OptionsMenuListener mListener;
    /**
     * Gates both menu entries; when false the list is built with no options.
     */
    private final boolean mShowUCOptions;
    private ViewWrapper mListWrapper;
    /**
     * Removed first in close() so it stops catching touches while the list animates out.
     */
    private Button mTouchBlockingArea;

    public MainViewOptionsMenu(Scene s, EntranceController controller, boolean showUCOptions, OptionsMenuListener listener) {
        super(s);
        mController = controller;
        mListener = listener;
        mShowUCOptions = showUCOptions;
    }

    /**
     * Children are built here rather than in the constructor. The covering button is added before
     * the list, and the list is sized inside createListView before it is placed, so the placement
     * uses its final size.
     */
    @Override
    public void onAddedTo(Component parent) {
        Scene scene = getScene();

        mTouchBlockingArea = createTouchBlockingArea(scene);
        addChild(mTouchBlockingArea);

        mListWrapper = createListView(scene);
        addChild(mListWrapper);

        // Puts the wrapper's centre on this component's top-centre point.
        Layouter.place(mListWrapper, 0.5f, 0.5f, this, 0.5f, 0f);

        // Scale from the top center
        mListWrapper.setPivotPoint(0.5f, 0f);

        triggerSlideInAnimation();
    }

    public void close() {
        removeChild(mTouchBlockingArea);
        triggerSlideOutAnimation();
    }

    /**
     * Builds the adapter from the enabled options and inflates a themed ListView. Its height is
     * the sum of the item heights, the dividers and the list's own padding, capped at three
     * quarters of the scene height.
     */
    private ViewWrapper createListView(Scene scene) {
        ArrayList<String> menuOptions = new ArrayList<String>();

        // Kept final so the click listener below can capture it and map list positions back to
        // actions.
        final boolean hasRefreshOption = mShowUCOptions && mController.canTriggerUpdateCenterSync();
        if(hasRefreshOption) {
            menuOptions.add(scene.getContext().getResources().getString(R.string.menu_item_refresh));
        }
        // Shown only when the flag is set, the data handler hides updates and the hidden list is
        // not empty.
        if (mShowUCOptions && mController.getDataHandler().hideUpdates() && mController.hasItemsInHiddenList()) {
            menuOptions.add(scene.getContext().getResources().getString(R.string.menu_item_show_hidden));
        }

        Context context = scene.getContext();
        int menuListItemThemeId = R.layout.menu_list_item_dark;
        if (EntrancePreferences.isLightTheme()) {
            menuListItemThemeId = R.layout.menu_list_item;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                menuListItemThemeId, menuOptions);

        int layout = R.layout.options_menu_dark;
        if (EntrancePreferences.isLightTheme()) {
            layout = R.layout.options_menu;
        }

        // The inflated layout's root must be a ListView, or this cast fails.
        ListView listview = (ListView) LayoutInflater.from(context).inflate(layout, null);
        listview.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));

        // Converts the alpha fraction to the 0..255 range; for example 0.5 gives 128, because
        // Math.round rounds 127.5 up.
        int backgroundAlpha = Math.round(Theme.MenuBackgroundAlpha * 255);
        listview.getBackground().setAlpha(backgroundAlpha);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without the refresh option, the first item is "show hidden"
                switch (hasRefreshOption ? position : position + 1) {
                    // Position mapping: with both entries, 0 is refresh and 1 is show hidden; with
                    // only show hidden, position 0 is shifted to 1; with only refresh, position 0
                    // stays 0.
                    case 0:
                        MainView mainView = MainView.getMainView(mScene);
                        mainView.refreshUpdates();
                        break;
                    // Clears the hidden list and requests the updates data again, so the hidden
                    // items come back.
                    case 1:
                        mController.clearHiddenList();
                        mController.requestDataForFilter(false, PromoFilter.UPDATES);
                        break;
                    default:
                        break;
                }
                // Every click, including on an unmapped position, closes the menu.
                close();
            }
        });

        // Created at zero size; the real size is set near the end of this method, and that also
        // resizes this menu through the listener below.
        ViewWrapper listWrapper = new ViewWrapper(scene, listview, 0, 0);
        listWrapper.getListeners().addListener(new ComponentListeners.BoundsChangeListener() {
            @Override
            public void onSizeChanged(Component component, float newWidth, float newHeight) {
                // Keeps the menu exactly as large as the list wrapper.
                setSize(component.getWidth(), component.getHeight());
            }
        });

        float listItemHeight = 0;
        View listItem = menuOptions.isEmpty() ? null : listview.getAdapter().getView(0, null, listview);
        if (listItem != null) {
            Utils.measureView(listItem);
            listItemHeight = listItem.getMeasuredHeight();
        }

        Utils.measureView(listview);
        // Whatever the measured list height has beyond one item counts as the list's vertical
        // padding.
        float ninePatchVerticalPadding = listview.getMeasuredHeight() - listItemHeight;
        int dividers = menuOptions.size() - 1;
        int totalTopBottomDividerHeight = dividers * listview.getDividerHeight();

        // Example: item height 48, two options, divider 1 and measured list height 64 give padding
        // 16, so 48*2 + 1 + 16 = 113.
        float height = listItemHeight * menuOptions.size() + totalTopBottomDividerHeight + ninePatchVerticalPadding;
        float maxHeight = scene.getHeight() * 0.75f;

        // Past the cap the list keeps its scrollbar and scrolls; otherwise everything fits, so the
        // scrollbar is turned off.
        if (height > maxHeight) {
            height = maxHeight;
        } else {
            listview.setVerticalScrollBarEnabled(false);
        }

        float desiredWidth = getDesiredWidth(listview, MIN_WIDTH, MAX_WIDTH);
        listWrapper.setSize(desiredWidth, height);

        return listWrapper;
    }

    /**
     * Measures every adapter item and takes the widest item plus the list's left and right
     * padding, then clamps. Example: items 300 and 520 wide with padding 16+16 give 552, kept if
     * within the bounds. An empty adapter gives 0, which is raised to minWidth.
     */
    private static float getDesiredWidth(ListView listview, float minWidth, float maxWidth) {
        float desiredWidth = 0;
        for (int i = 0; i < listview.getAdapter().getCount(); i++) {
            View view = listview.getAdapter().getView(i, null, listview);
            if (view != null) {
                Utils.measureView(view);
                float itemWidth = view.getMeasuredWidth() + listview.getPaddingLeft() + listview.getPaddingRight();
                desiredWidth = Math.max(desiredWidth, itemWidth);
            }
        }

        if (desiredWidth > maxWidth) {
            desiredWidth = maxWidth;
        } else if (desiredWidth < minWidth) {
            desiredWidth = minWidth;
        }
        return desiredWidth;
    }

    /**
     * A button with an infinite area; any touch on it, and any click, closes the menu, and the
     * touch handler returns true to consume the event.
     */
    private Button createTouchBlockingArea(Scene scene) {
        Button touchBlockingArea = new Button(scene);
        touchBlockingArea.setInfiniteArea(true);
        touchBlockingArea.addTouchAreaListener(new TouchArea.Listener.Adapter() {
            @Override
            public boolean onTouch(TouchArea component, int action, boolean inside, float nx, float ny, MotionEvent motionEvent) {
                close();
                return true;
            }
        });
        touchBlockingArea.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float nx, float ny) {
                close();
            }
        });
        return touchBlockingArea;
    }

    private void triggerSlideInAnimation() {
        // Hidden until the animation starts, which makes it visible again through
        // setVisibleOnStart.
        mListWrapper.setVisible(false);

        // 200 ms, decelerating, scaling 0.9 to 1.0 from the top-centre pivot while fading 0 to 1.
        ComponentAnimation slideInAnim = new ComponentAnimation(mListWrapper, 200);
        slideInAnim.setInterpolator(new DecelerateInterpolator());
        slideInAnim.setScaling(0.9f, 1.0f);
        slideInAnim.setAlpha(0.0f,1.0f);
        slideInAnim.setVisibleOnStart(true);

        getScene().addTask(slideInAnim);
    }

    private void triggerSlideOutAnimation() {
        // 150 ms, accelerating, scaling 1.0 to 0.8 while fading 1 to 0, and left invisible at the
        // end.
        ComponentAnimation slideOutAnim = new ComponentAnimation(mListWrapper, 150);
        slideOutAnim.setInterpolator(new AccelerateInterpolator());
        slideOutAnim.setScaling(1.0f, 0.8f);
        slideOutAnim.setAlpha(1.0f, 0f);
        slideOutAnim.setInvisibleOnEnd(true);
        slideOutAnim.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(Animation a) {
                mListener.onClosed(MainViewOptionsMenu.this);
            }
        });
        getScene().addTask(slideOutAnim);
    }

    /**
     * Clearing the click listener means the ListView no longer holds the anonymous listener, which
     * refers back to this menu.
     */
    @Override
    public void onRemovedFromScene(Scene s) {
        //Remove our listener from ListView
        ListView lv = (ListView) mListWrapper.getView();
        lv.setOnItemClickListener(null);
    }
}
