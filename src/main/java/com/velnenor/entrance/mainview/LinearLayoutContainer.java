package com.velnenor.entrance.mainview;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.Typed;
import com.velnenor.flix.components.util.Layouter;

/**
 * Similar to a linear layout container widget, organizes an arbitrary number of child components in a single column.
 * This component allows for wrapping regular components into separate "cells" which have separate layout options.
 */
public class LinearLayoutContainer extends Component {

    /**
     * Orientation argument in the {@link #LinearLayoutContainer(Scene, int)} constructor
     */
    public static final int HORIZONTAL = 0;
    /**
     * Orientation argument in the {@link #LinearLayoutContainer(Scene, int)} constructor
     */
    public static final int VERTICAL = 1;

    /**
     * Predefined cell layout strategies.
     */
    public static final class CellLayoutStrategy {
        /**
         * None is null, so the container's onLayout compares against it and skips the cell instead
         * of calling a handler.
         */
        public static final LayoutHandler None = null;
        public static final LayoutHandler ResizeToContent = new ResizeToContentStrategy();
        /**
         * One shared instance serves every cell that uses this constant, so its settings and
         * scratch rectangle are shared by all of them.
         */
        public static final LayoutHandler ResizeToContentAndDescendants = new ResizeToContentStrategy().setIncludeDescendants(true);

        /**
         * Resize to fit the component's children.
         */
        public static class ResizeToContentStrategy implements Component.LayoutHandler {
            private boolean mIncludeDescendants;
            private boolean mIncludeInvisible;
            private RectF mTemp;

            public ResizeToContentStrategy setIncludeDescendants(boolean include) {
                mIncludeDescendants = include;
                return this;
            }
            public ResizeToContentStrategy setIncludeInvisible(boolean include) {
                mIncludeInvisible = include;
                return this;
            }

            @Override
            public void onLayout(Component c, float w, float h) {
                // The scratch rectangle is created on first layout and then reused on every later
                // call.
                if(mTemp == null) {
                    mTemp = new RectF();
                }
                c.setSizeToChildren(mIncludeDescendants, mIncludeInvisible, mTemp);
            }
        }
    }

    /**
     * Predefined cell content layout strategies.
     */
    public static final class ContentLayoutStrategy {
        public static final LayoutHandler None = null;
        public static final LayoutHandler ResizeToCell = new ResizeToCellStrategy();
        public static final LayoutHandler ResizeToFitCell = new ResizeToFitCellStrategy().setOverflow(false);
        public static final LayoutHandler ResizeToFitCellOverflow = new ResizeToFitCellStrategy().setOverflow(true);
        public static final LayoutHandler ResizeToFitCellWidth = new ResizeToFitCellWidthStrategy();
        public static final LayoutHandler ResizeToFitCellHeight = new ResizeToFitCellHeightStrategy();

        /**
         * Resize to the cell's size (to fill the cell).
         */
        public static class ResizeToCellStrategy implements Component.LayoutHandler {
            @Override
            public void onLayout(Component c, float w, float h) {
                c.setSize(w, h);
            }
        }

        /**
         * Resize to fit in the cell's size.
         */
        public static class ResizeToFitCellStrategy implements Component.LayoutHandler {
            /**
             * Overflow defaults to true; ResizeToFitCell turns it off explicitly.
             */
            private boolean mOverflow = true;

            public ResizeToFitCellStrategy setOverflow(boolean overflow) {
                mOverflow = overflow;
                return this;
            }
            @Override
            public void onLayout(Component c, float w, float h) {
                c.setSizeToFit(w, h, mOverflow);
            }
        }

        /**
         * Resize to fit in the cell's width.
         */
        public static class ResizeToFitCellWidthStrategy implements Component.LayoutHandler {
            @Override
            public void onLayout(Component c, float w, float h) {
                c.setSizeToFitWidth(w);
            }
        }

        /**
         * Resize to fit in the cell's height.
         */
        public static class ResizeToFitCellHeightStrategy implements Component.LayoutHandler {
            @Override
            public void onLayout(Component c, float w, float h) {
                c.setSizeToFitHeight(h);
            }
        }
    }

    /**
     * A cell in the linear layout container, for wrapping regular child components of the container.
     */
    public static class Cell extends Component {
        Component mBackground;
        LayoutHandler mBackgroundLayoutStrategy;
        LayoutHandler mCellLayoutStrategy;
        float mCellWeight = 1;
        float mCellSize = -1;

        public Cell(Scene s) {
            super(s);
            mCellLayoutStrategy = CellLayoutStrategy.None;
        }

        /**
         * Sets a background for the cell.<br/>
         * <br/>
         * The cell's background is sized to match the full size of the cell.
         *
         * @param bitmap the Android Bitmap to use
         */
        public void setBackground(Bitmap bitmap) {
            setBackground(new Image(getScene(), bitmap));
        }

        /**
         * Sets a background for the cell.<br/>
         * <br/>
         * The cell's background is sized to match the full size of the cell.
         *
         * @param resId the resource ID of a drawable
         */
        public void setBackground(int resId) {
            setBackground(new Image(getScene(), resId));
        }

        /**
         * Sets a background for the cell.<br/>
         * <br/>
         * The cell's background is sized to match the full size of the cell.
         *
         * @param c the {@link Component} to use as background
         */
        public void setBackground(Component c) {
            if(mBackground != null) {
                removeChild(mBackground);
            }
            mBackground = c;
            addChildAt(0, c);
        }

        /**
         * Gets the background for the cell, if any.
         *
         * @see #setBackground(Bitmap)
         * @see #setBackground(int)
         * @see #setBackground(Component)
         *
         * @return the current background component, or null if no background has been set
         */
        public Component getBackground() {
            return mBackground;
        }

        /**
         * Sets the layout strategy for the cell's background.
         */
        public void setBackgroundLayoutStrategy(LayoutHandler layout) {
            mBackgroundLayoutStrategy = layout;
        }

        /**
         * Sets a custom strategy for laying out the cell contents.
         * Note that the cell will get the size of the LinearLayoutContainer(!) when
         * laying out this cell component.<br/>
         * <br/>
         * Defaults to {@link CellLayoutStrategy#None}.
         *
         * @param layout the layout strategy/handler
         */
        public void setCellLayoutStrategy(LayoutHandler layout) {
            mCellLayoutStrategy = layout;
        }

        /**
         * Sets the weight of this cell.
         *
         * @param weight the weight
         */
        public void setCellWeight(float weight) {
            mCellWeight = weight;
        }

        /**
         * Sets the size of this cell.
         *
         * @param s the size in pixels
         */
        public void setCellSize(float s) {
            mCellSize = s;
        }

        @Override
        protected void onLayout(float parentWidth, float parentHeight) {
            // A cell takes the full size its parent passes in, and so does its background, if one
            // is set and no background layout strategy is given.
            setSize(parentWidth, parentHeight);
            if(mBackground != null) {
                if(mBackgroundLayoutStrategy != null) {
                    mBackgroundLayoutStrategy.onLayout(mBackground, parentWidth, parentHeight);
                } else {
                    mBackground.setSize(parentWidth, parentHeight);
                }
            }
        }
    }

    private Component mBackgroundContainer;
    private Component mBackground;
    private Component.LayoutHandler mBackgroundLayoutStrategy;
    private boolean mBackgroundClippingEnabled;
    private boolean mAutoLayout;

    private Typed.Component<Cell> mCells;

    /**
     * Creates a new vertical layout (same as new LinearLayoutContainer(s, {@link LinearLayoutContainer#VERTICAL}))
     *
     * @param s the scene
     */
    public LinearLayoutContainer(Scene s) {
        this(s, VERTICAL);
    }

    /**
     * Creates a new layout.
     *
     * @param s the scene
     * @param orientation the orientation, one of {@link LinearLayoutContainer#HORIZONTAL} or {@link LinearLayoutContainer#VERTICAL}; not used by the layout
     */
    public LinearLayoutContainer(Scene s, int orientation) {
        super(s);

        // Cells live in their own typed child, so cell indexes stay independent of the background
        // container that is later inserted at index 0 of this component.
        mCells = new Typed.Component<Cell>(s, Cell.class);
        super.addChild(mCells);

        mBackgroundLayoutStrategy = ContentLayoutStrategy.ResizeToFitCellOverflow;
        mBackgroundClippingEnabled = true;
        mAutoLayout = true;
    }

    /**
     * Turns automatic (default) re-layout on or off. By default, automatic layout is on.<br/>
     * <br/>
     * If automatic layout is off, you have to explicitly call {@link #layout()} to perform layouting.<br/>
     * Otherwise, layout will be performed every time a cell is added.
     *
     * @param enabled whether automatic layouting should be on or off
     */
    public void setAutoLayout(boolean enabled) {
        // Turning auto layout back on lays out at once, covering cells added while it was off.
        // Enabling it when it is already on does nothing.
        if(enabled && !mAutoLayout) {
            layout();
        }
        mAutoLayout = enabled;
    }

    /**
     * Adds a new cell of a specified size to the layout.
     *
     * @param w the width
     * @param h the height
     * @return the new {@link Cell}
     */
    public Cell addCell(float w, float h) {
        // Appending uses the current cell count as the index.
        return addCellAt(mCells.getNbrChildren(), w, h);
    }

    /**
     * Adds a new cell of a specified size at a specified index to the layout.
     *
     * @param idx the child index
     * @param w the width
     * @param h the height
     * @return the new {@link Cell}
     */
    public Cell addCellAt(int idx, float w, float h) {
        Cell c = new Cell(getScene());
        // The size is set before the cell is added, so the automatic layout already sees it.
        c.setSize(w, h);
        mCells.addChildAt(idx, c);
        autoLayout();
        return c;
    }

    /**
     * Adds a new cell for wrapping the specified component.
     *
     * @param descriptor the content descriptor
     * @return the new {@link Cell}
     */
    public Cell addCell(Component descriptor) {
        return addCellAt(mCells.getNbrChildren(), descriptor);
    }

    /**
     * Adds a new cell for wrapping the specified component at a specified index.
     *
     * @param idx the child index
     * @param descriptor the content descriptor
     * @return the new {@link Cell}
     */
    public Cell addCellAt(int idx, Component descriptor) {
        Cell c = new Cell(getScene());
        // The cell starts at the content's size. ResizeToContent then recomputes it from its
        // children on each layout.
        c.setSizeTo(descriptor);
        c.setCellLayoutStrategy(CellLayoutStrategy.ResizeToContent);
        mCells.addChildAt(idx, c);
        // The cell is inserted into the container before the content is added to it.
        c.addChild(descriptor);
        autoLayout();
        return c;
    }

    /**
     * Gets the cell at the specified index.
     *
     * @param idx the index
     * @return the {@link Cell}
     */
    public Cell getCell(int idx) {
        return mCells.getChild(idx);
    }

    public Cell getCellFor(Component c) {
        // Only a direct child of a cell is matched. Deeper descendants, and components outside any
        // cell, return null.
        if(c.getParent() instanceof Cell) {
            return (Cell) c.getParent();
        }
        return null;
    }

    /**
     * Sets a solid color for the layout background.
     *
     * @param c an ARGB color
     */
    public void setLayoutBackgroundColor(int c) {
        // Every call builds a new component, which replaces the current background.
        Component color = new Component(getScene());
        color.setBackgroundColor(c);
        setLayoutBackground(color);
    }

    /**
     * Sets an image for the layout background.
     *
     * @param bitmap the bitmap to use
     */
    public void setLayoutBackground(Bitmap bitmap) {
        Image image = new Image(getScene(), bitmap);
        setLayoutBackground(image);
    }

    /**
     * Sets an image for the layout background.
     *
     * @param resId the resource ID
     */
    public void setLayoutBackground(int resId) {
        Image image = new Image(getScene(), resId);
        setLayoutBackground(image);
    }

    /**
     * Sets the layout background to the specified component.
     *
     * @param bg the component
     */
    public void setLayoutBackground(Component bg) {
        // The background container is created once, on the first background set. The clipping flag
        // is read only at that moment.
        if(mBackgroundContainer == null) {
            mBackgroundContainer = new Component(getScene());
            if(mBackgroundClippingEnabled) {
                mBackgroundContainer.setClippingEnabled(true);
            }
            // Index 0 puts the background container ahead of the cell container among this
            // component's children.
            super.addChildAt(0, mBackgroundContainer);
        }
        // Only one background is kept; the previous one is taken out of the container first.
        if(mBackground != null) {
            mBackgroundContainer.removeChild(mBackground);
        }
        mBackground = bg;
        mBackgroundContainer.addChild(bg);
    }

    /**
     * Gets the component set for the layout background (if any)
     *
     * @return the layout background component, or null if no background has been set
     */
    public Component getLayoutBackground() {
        return mBackground;
    }

    /**
     * Sets a custom strategy for laying out the background component.
     * This is by default {@link ContentLayoutStrategy#ResizeToFitCellOverflow}.
     *
     * @param layout the layout strategy to use
     */
    public void setBackgroundLayoutHandler(Component.LayoutHandler layout) {
        mBackgroundLayoutStrategy = layout;
    }

    /**
     * Allows for disabling clipping of the background.<br/>
     * Default: true (background component will not render beyond the layout bounds)
     *
     * @param enabled whether clipping should be enabled
     */
    public void setBackgroundClippingEnabled(boolean enabled) {
        // This only affects a background container that has not been created yet. Once a
        // background exists, changing it has no effect.
        mBackgroundClippingEnabled = enabled;
    }

    protected void autoLayout() {
        if(mAutoLayout) {
            layout();
        }
    }

    @Override
    protected void onLayout(float parentWidth, float parentHeight) {


        // Width is the widest cell and height is the sum of the cells, so cells are always stacked
        // in one column. For example, cells of 100x40 and 80x60 with 10px inner margins on every
        // side give 120x120.
        float totalWidth = 0;
        float totalHeight = 0;


        final int count = mCells.getNbrChildren();

        for(int i = 0; i < count; i++) {
            Cell c = mCells.getChild(i);

            if(c.mCellLayoutStrategy != CellLayoutStrategy.None) {
                // The strategy receives the container's parent size, not the cell's, as the Cell
                // setter documentation warns.
                c.mCellLayoutStrategy.onLayout(c, parentWidth, parentHeight);
            }

            // Each cell after the first is placed with its top-left at the previous cell's
            // bottom-left. The first cell is not moved here.
            if (i != 0){
                Layouter.place(c, 0, 0, mCells.getChild(i-1), 0, 1);
            }

            totalWidth = Math.max(totalWidth, c.getWidth());
            totalHeight += c.getHeight();

        }
        // Inner margins are added once around the whole column, not between cells.
        totalWidth += getInnerMargin().left + getInnerMargin().right;
        totalHeight += getInnerMargin().top + getInnerMargin().bottom;
        setSize(totalWidth, totalHeight);

        if(count > 0) {
            float diffX = Layouter.measureBetweenX(this,0,2,mCells.getChild(0),0,0);
            float diffY = Layouter.measureBetweenY(this,0,2,mCells.getChild(0),0,0);

            // The whole cell group is shifted to cancel the measured offset between this container and
            // the first cell.
            mCells.move(-diffX,-diffY);
        }

        if(mBackground != null) {
            // The background container always matches this container. The strategy gets the parent
            // width and the height including margins.
            mBackgroundContainer.setSizeTo(this);
            if(mBackgroundLayoutStrategy != ContentLayoutStrategy.None) {
                mBackgroundLayoutStrategy.onLayout(mBackground, parentWidth, totalHeight);
            }
        }
    }


}
