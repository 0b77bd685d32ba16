/*
 * Sets up a 400 by 300 scene with two boxes. The left box sits inside an offset parent with a
 * top-left pivot, and the right box has padding and an inner margin. The tests compare Layouter
 * results against edges read back in scene coordinates. left and top take a component's world
 * position plus its getPointX(0) or getPointY(0). The second test checks envelopChildren with
 * padding and a hidden child.
 */
package com.velnenor.flix;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Layouter places and measures in scene coordinates, whatever the parents and pivots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlixLayouterTest {

    private Scene mScene;
    private Component mLeftBox;
    private Component mRightBox;

    @Before
    public void setUp() {
        mScene = new Scene(RuntimeEnvironment.getApplication());
        mScene.setSize(400, 300);
        mScene.setPosition(200, 150);
        // Two boxes under different parents with different pivots.
        Component leftParent = new Component(mScene);
        mScene.addChild(leftParent);
        // The left box's world position includes this parent's offset of -50, 20.
        leftParent.setPosition(-50, 20);
        mLeftBox = new Component(mScene);
        leftParent.addChild(mLeftBox);
        mLeftBox.setSize(40, 20);
        mLeftBox.setPivotPoint(0, 0);
        mRightBox = new Component(mScene);
        mScene.addChild(mRightBox);
        mRightBox.setSize(60, 30);
        // Right box centre at (100, -40); the test's comment adds the scene position to get scene
        // (300, 110).
        mRightBox.setPosition(100, -40);
        // 10 px padding and a 5 px inner margin around the right box's own area.
        mRightBox.setPadding(10);
        mRightBox.setInnerMargin(5);
    }

    private static float left(Component c) {
        return c.getWorldX() + c.getPointX(0);
    }

    private static float top(Component c) {
        return c.getWorldY() + c.getPointY(0);
    }

    @Test
    public void placePutsAPointOnTheTargetPointOnTheChosenEdges() {
        // Right box outer size 80 x 50, centred at scene (300, 110): outer corner (260, 85).
        Layouter.place(mLeftBox, 1, 1, mRightBox, 0, 0);
        // The left box's corner (1, 1) goes on the right box's outer corner (0, 0): 260 - 40 = 220
        // and 85 - 20 = 65.
        assertEquals(260 - 40, left(mLeftBox), 0.001f);
        assertEquals(85 - 20, top(mLeftBox), 0.001f);
        // From the left box's left edge at 220 to the right box's at 260 is 40, its own width.
        assertEquals(40, Layouter.measureBetweenX(mLeftBox, 0, mRightBox, 0), 0.001f);

        // The inner edge starts inside the padding and the inner margin.
        Layouter.place(mLeftBox, 0, 0, mRightBox, 0, 0, Component.EDGE_INNER);
        // The inner corner lies 10 padding plus 5 margin inside: 260 + 15 = 275 and 85 + 15 = 100.
        assertEquals(260 + 15, left(mLeftBox), 0.001f);
        assertEquals(85 + 15, top(mLeftBox), 0.001f);

        // An unchanged axis is left where it is.
        Layouter.place(mLeftBox, Component.UNCHANGED, 0.5f, mRightBox, Component.UNCHANGED, 1);
        // x stays at 275; with no edge given, target y 1 is the outer bottom 135, so the top is
        // 135 - 10 = 125.
        assertEquals(275, left(mLeftBox), 0.001f);
        assertEquals(135 - 10, top(mLeftBox), 0.001f);

        // move shifts the box to 275.4, 125.6, and snapToPixel rounds this to 275 and 126.
        mLeftBox.move(0.4f, 0.6f);
        Layouter.snapToPixel(mLeftBox);
        assertEquals(275, left(mLeftBox), 0.001f);
        assertEquals(126, top(mLeftBox), 0.001f);
    }

    @Test
    public void envelopChildrenFitsTheVisibleChildrenWithoutMovingThem() {
        Component container = new Component(mScene);
        mScene.addChild(container);
        container.setPadding(4);
        Component a = new Component(mScene);
        Component b = new Component(mScene);
        Component hidden = new Component(mScene);
        container.addChild(a);
        container.addChild(b);
        container.addChild(hidden);
        a.setSize(10, 10);
        b.setSize(20, 20);
        hidden.setSize(10, 10);
        Layouter.placeAt(a, 30, 40);
        Layouter.placeAt(b, 50, 70);
        // The hidden child is placed at the origin and then made invisible, so the first envelop
        // ignores it.
        Layouter.placeAt(hidden, 0, 0);
        hidden.setVisible(false);

        Layouter.envelopChildren(container);

        // The own area spans the children from (30, 40) to (70, 90); the padding lies outside.
        assertEquals(40, container.getWidth(Component.EDGE_OWN), 0.001f);
        assertEquals(50, container.getHeight(Component.EDGE_OWN), 0.001f);
        // Padding 4 puts the outer edge at 30 - 4 = 26 and 40 - 4 = 36.
        assertEquals(26, left(container), 0.001f);
        assertEquals(36, top(container), 0.001f);
        assertEquals(30, left(a), 0.001f);
        assertEquals(70, top(b), 0.001f);

        // With true, the hidden child counts too, so the span runs from 0 to 70 and the hidden
        // child stays put.
        Layouter.envelopChildren(container, true);
        assertEquals(70, container.getWidth(Component.EDGE_OWN), 0.001f);
        assertEquals(0, left(hidden), 0.001f);
    }
}
