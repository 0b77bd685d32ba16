package com.velnenor.flix.test;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;

import java.util.ArrayList;

/**
 * Mirrors components of a scene as plain Android views, so view-based UI test tools can find them
 * and click them. After each drawn frame, every component of the chosen types that is drawn on
 * screen gets a proxy view at its screen bounds. A proxy's content description is the
 * component's text, or its name; clicking a proxy of a button sends a click to the button
 * through the scene. The proxies draw nothing and take no touches.
 */
public class ProxyViewRoot extends ViewGroup {

    /** Mirror buttons. */
    public static final int TYPE_BUTTON = 1;
    /** Mirror components with text. */
    public static final int TYPE_TEXT = 2;
    /** Mirror every named component. */
    public static final int TYPE_NAMED = 4;
    public static final int TYPE_ALL = TYPE_BUTTON | TYPE_TEXT | TYPE_NAMED;

    protected final Scene mScene;
    protected final int mComponentTypes;
    protected final ArrayList<Component> mComponents = new ArrayList<>();
    protected boolean mUpdatePosted;

    protected final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            mUpdatePosted = false;
            updateProxies();
        }
    };

    public ProxyViewRoot(Context context, Scene scene) {
        this(context, scene, TYPE_ALL);
    }

    /**
     * @param componentTypes the TYPE_ flags of the components to mirror
     */
    public ProxyViewRoot(Context context, Scene scene, int componentTypes) {
        super(context);
        mScene = scene;
        mComponentTypes = componentTypes;
        setWillNotDraw(true);
        scene.addDrawListener(new Scene.DrawListener() {
            @Override
            public void onScenePreDraw(Scene scene, Canvas canvas) {
            }

            @Override
            public void onScenePostDraw(Scene scene, Canvas canvas) {
                // The views change after the frame, not while it is drawn.
                if (!mUpdatePosted) {
                    mUpdatePosted = true;
                    post(mUpdateRunnable);
                }
            }
        });
    }

    /**
     * Rebuilds the proxies from the components drawn in the last frame.
     */
    protected void updateProxies() {
        mComponents.clear();
        collect(mScene);
        int nbrComponents = mComponents.size();
        while (getChildCount() > nbrComponents) {
            removeViewAt(getChildCount() - 1);
        }
        while (getChildCount() < nbrComponents) {
            addView(new ProxyView(getContext()));
        }
        for (int i = 0; i < nbrComponents; i++) {
            ((ProxyView) getChildAt(i)).setComponent(mComponents.get(i));
        }
        // The components may have moved, so the proxies are laid out again.
        requestLayout();
    }

    protected void collect(Component component) {
        if (!component.isVisible() || !component.isVisibleOnScreen()) {
            return;
        }
        if (component != mScene && isMirrored(component)) {
            mComponents.add(component);
        }
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            collect(component.getChild(i));
        }
    }

    protected boolean isMirrored(Component component) {
        return ((mComponentTypes & TYPE_BUTTON) != 0 && component instanceof Button)
                || ((mComponentTypes & TYPE_TEXT) != 0
                        && component instanceof Component.TextComponent)
                || ((mComponentTypes & TYPE_NAMED) != 0 && component.getName() != null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            ProxyView view = (ProxyView) getChildAt(i);
            Component component = view.mComponent;
            int left = Math.round(component.getDrawnLeft());
            int top = Math.round(component.getDrawnTop());
            view.measure(MeasureSpec.makeMeasureSpec(Math.round(component.getWidth()),
                    MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                    Math.round(component.getHeight()), MeasureSpec.EXACTLY));
            view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * The stand-in view of one component.
     */
    protected class ProxyView extends View {

        protected Component mComponent;

        public ProxyView(Context context) {
            super(context);
            setWillNotDraw(true);
        }

        protected void setComponent(Component component) {
            mComponent = component;
            CharSequence description = component instanceof Component.TextComponent
                    ? ((Component.TextComponent) component).getText() : component.getName();
            setContentDescription(description);
            setClickable(component instanceof Button);
        }

        @Override
        public boolean performClick() {
            super.performClick();
            if (mComponent instanceof Button) {
                // The scene takes screen coordinates; the click lands on the centre.
                mScene.sendClick(mComponent, getLeft() + getWidth() * 0.5f,
                        getTop() + getHeight() * 0.5f);
                return true;
            }
            return false;
        }
    }
}
