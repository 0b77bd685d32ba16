package com.velnenor.flix.components;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.velnenor.flix.components.modifiers.ComponentModifier;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Iterating a component yields its direct children in list order, through the inner
 * ComponentIterator.
 */
@SuppressLint("WrongCall")
public class Component implements Iterable<Component> {

    /**
     * Projection modes for setCameraProjection: PROJECTION_3D gives this component its own Camera,
     * PROJECTION_2D makes draw release the inherited camera before children so they draw flat, and
     * PROJECTION_DEFAULT is the starting value of mProjection.
     */
    public static final int PROJECTION_DEFAULT = 0;
    public static final int PROJECTION_2D = 2;
    public static final int PROJECTION_3D = 3;

    /**
     * Sentinel for an unset id, for an index that was not found, and in measureBounds for an
     * unlimited number of descendant levels.
     */
    public static final int NONE = -1;

    /**
     * Edge selectors for getWidth(int), getHeight(int) and getPointX/Y(float, int): EDGE_OUTER
     * includes padding, EDGE_OWN is the content size alone, and EDGE_INNER is the content size
     * minus the inner margin.
     */
    public static final int EDGE_OUTER = 0;
    public static final int EDGE_OWN = 1;
    public static final int EDGE_INNER = 2;

    /**
     * Fractions along a side, used as pivot or point arguments, so getPointX(RIGHT) is the offset
     * from the pivot to the right edge.
     */
    public static final float TOP = 0.0f;
    public static final float LEFT = 0.0f;
    public static final float CENTER = 0.5f;
    public static final float RIGHT = 1.0f;
    public static final float BOTTOM = 1.0f;

    public static final float UNCHANGED = 1e-45f;

    /**
     * ARGB_PRECISION equals 0.5 / 255, so any alpha below it rounds to a paint alpha of 0, and the
     * 0.9980392 bound used below equals 254.5 / 255, above which the paint alpha rounds to 255.
     */
    public static final float ARGB_TO_FLOAT = 1 / 255f;
    public static final float FLOAT_TO_ARGB = 255f;
    public static final float ARGB_PRECISION = 0.0019607843137254902f;

    protected static final int NO_POSITION = Integer.MIN_VALUE;

    /**
     * When true, draw calls drawSelf even for components that were never prepared for drawing, and
     * the unprepared fast path is no longer taken.
     */
    protected static final boolean AUTO_PREPARE_FOR_DRAWING = false;
    protected static final boolean DRAW_ONLY_ON_INTEGER_POSITIONS = false;
    protected static final boolean DEBUG_AUTO_ID = true;
    protected static final boolean DEBUG_ORIGIN_TRACE = false;

    /**
     * Gives access to the Android Context for dp and dimension conversion, and decides through
     * isDrawingScene whether cull may change culling state.
     */
    protected Scene mScene;
    /**
     * Position of the pivot point, relative to the parent's pivot point; z is only used on the 3D
     * camera path.
     */
    protected float mX, mY, mZ;
    /**
     * X and Y are fractions of the outer width and height, with 0.5 meaning the centre; Z is an
     * absolute depth offset used only with a 3D camera.
     */
    protected float mPivotX, mPivotY, mPivotZ;
    /**
     * Content size without padding; getWidth and getHeight add the padding on top.
     */
    protected float mWidth, mHeight;
    /**
     * Created lazily by getPadding; null counts as zero padding. Padding grows the outer size, and
     * the content is drawn offset by padding.left and padding.top.
     */
    protected RectF mPadding;
    /**
     * Created lazily by getInnerMargin; it only shrinks the EDGE_INNER size and offsets EDGE_INNER
     * points.
     */
    protected RectF mInnerMargin;
    protected boolean mLayoutMirrored;
    protected boolean mFlipWhenMirrored;
    protected boolean mPreventLayoutMirroring;
    /**
     * mSetToVisible is this component's own flag, mVisible is the effective value (own flag and
     * every ancestor visible), and mVisibleOnScreen also requires being in the scene, not culled
     * and drawn at least once.
     */
    protected boolean mVisible;
    protected boolean mSetToVisible;
    protected boolean mVisibleOnScreen;
    /**
     * mCullingEnabled makes draw test this component's rectangle against the inherited culling
     * area; mUserSetCullingArea stops drawChildren from resetting mCullingArea to the drawn
     * rectangle each frame; mPreciseCulling uses the kept transform matrix for the test.
     */
    protected boolean mCullingEnabled;
    protected boolean mUserSetCullingArea;
    protected boolean mPreciseCulling;
    protected boolean mClippingEnabled;
    /**
     * Kept within 0 to 1 by setAlpha; mTransparent stays true while there is no paint or the paint
     * alpha is 0, and drawSelf draws nothing while it is true.
     */
    protected float mAlpha;
    protected boolean mTransparent;
    /**
     * Cached flags so draw can skip the matrix path when scaling is 1 and there is no rotation.
     */
    protected boolean mScaled;
    protected float mScalingX, mScalingY;
    protected boolean mRotated;
    protected float mRotationX, mRotationY, mRotationZ;
    protected String mName;

    /**
     * Canvas position of the content's top-left corner at the last draw, relative to the origin
     * passed to the outermost draw; -Integer.MAX_VALUE means never drawn since being added to the
     * scene.
     */
    protected float mDrawnLeft, mDrawnTop;
    /**
     * When false, draw snaps the position and content offset to whole pixels.
     */
    protected boolean mDrawOnSubPixels;

    protected Paint mPaint;
    protected Paint mBackgroundPaint;
    /**
     * Set together with a paint; draw calls drawSelf only when this, mKeepTransformMatrix or
     * AUTO_PREPARE_FOR_DRAWING is true.
     */
    protected boolean mPreparedForDrawing;

    protected int mId = NONE;
    protected int mDebugId;

    protected Component mParent;
    /**
     * Created lazily with room for six children and set back to null by clear, so methods that
     * touch it first check it or call assertHasChildren.
     */
    protected ArrayList<Component> mChildren;
    /**
     * Reusable buffer filled by sortChildren and emptied after each use so it holds no references
     * between draws.
     */
    protected Component[] mSorted;
    protected boolean mAddedToScene;

    /**
     * Sort key for children when the parent has ordering enabled; lower values are drawn first.
     */
    protected float mOrder;
    protected boolean mChildOrderingEnabled;
    /**
     * Makes drawChildren derive a new DrawingState for the children; it is set when a culling area
     * or a 3D camera is added.
     */
    protected boolean mAffectsDrawingState;

    protected boolean mCulled;
    /**
     * Area handed to descendants through the DrawingState; its coordinates are in the same space
     * as mDrawnLeft and mDrawnTop.
     */
    protected RectF mCullingArea;

    /**
     * Filled in drawSelf with the canvas matrix when mKeepTransformMatrix is true.
     */
    protected Matrix mTransformMatrix;
    protected boolean mKeepTransformMatrix;

    /**
     * Created on the first setProperty; values may be WeakReferences, which the getters unwrap.
     */
    protected HashMap<Object, Object> mProperties;

    protected ComponentDebug mDebug;
    protected ComponentListeners mComponentListeners;

    protected ArrayList<ComponentModifier> mModifiers;

    protected int mProjection;
    /**
     * Present only while the projection is PROJECTION_3D; passed to descendants through
     * DrawingState.createFrom.
     */
    protected Camera mCamera3d;

    protected boolean mHighQuality;

    /**
     * When set, iterator() resets and hands out this one instance instead of creating a new
     * iterator.
     */
    protected ComponentIterator<Component> mFastIterator;

    protected ArrayList<LayoutHandler> mLayoutHandlers;

    /**
     * Starts visible, centred on its pivot, unscaled and fully opaque, but marked transparent
     * until a paint is set, and marked as never drawn.
     */
    public Component(Scene scene) {
        mScene = scene;
        mSetToVisible = true;
        mVisible = true;
        mPivotX = 0.5f;
        mPivotY = 0.5f;
        mScalingX = 1.0f;
        mScalingY = 1.0f;
        mAlpha = 1.0f;
        mTransparent = true;
        mDrawOnSubPixels = true;
        mDrawnLeft = -Integer.MAX_VALUE;
        mDrawnTop = -Integer.MAX_VALUE;
    }

    public final Scene getScene() {
        return mScene;
    }

    /**
     * Returns this cast to the caller's type, so the call can be chained on a subclass; change
     * listeners are told only when any are registered.
     */
    public <T extends Component> T setName(String name) {
        mName = name;
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyNameChanged(this, name);
        }
        return (T)this;
    }

    public final String getName() {
        return mName;
    }

    public <T extends Component> T setId(int id) {
        mId = id;
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyIdChanged(this, id);
        }
        return (T)this;
    }

    public final int getId() {
        return mId;
    }

    /**
     * Stores the key with a null value, so hasProperty becomes true while getProperty still
     * returns null.
     */
    public void setProperty(Object property) {
        setProperty(property, null);
    }

    /**
     * The map is created on first use; an existing value under the same key is replaced, and
     * listeners get the value as stored.
     */
    public void setProperty(Object property, Object value) {
        if (mProperties == null) {
            mProperties = new HashMap<Object, Object>();
        }
        mProperties.put(property, value);
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyPropertySet(this, property, value);
        }
    }

    /**
     * The value is wrapped so the map does not keep it reachable; once it is collected,
     * getProperty returns null while hasProperty stays true.
     */
    public void setWeakProperty(Object property, Object value) {
        setProperty(property, new WeakReference<Object>(value));
    }

    /**
     * Returns null when no map exists or the key is missing, and unwraps a WeakReference to its
     * current referent.
     */
    public <T> T getProperty(Object property) {
        return (T)(mProperties != null ? getRefValue(mProperties.get(property)) : null);
    }

    /**
     * The default is used only when the key is absent; a key stored with null, or a collected weak
     * value, gives null instead.
     */
    public <T> T getProperty(Object property, T defaultValue) {
        return mProperties != null && mProperties.containsKey(property) ?
                getProperty(property) : defaultValue;
    }

    public <T> T getProperty(Class<T> property) {
        return getProperty((Object)property);
    }

    public boolean hasProperty(Object property) {
        return mProperties != null && mProperties.containsKey(property);
    }

    /**
     * Listeners are notified only when the key existed, and they and the caller get the unwrapped
     * value.
     */
    public <T> T removeProperty(Object property) {
        Object value = null;
        if (mProperties != null && mProperties.containsKey(property)) {
            value = getRefValue(mProperties.remove(property));
            if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
                mComponentListeners.notifyPropertyRemoved(this, property, value);
            }
        }
        return (T)value;
    }

    /**
     * Unwraps WeakReference values and passes other values through unchanged.
     */
    private Object getRefValue(Object value) {
        return value instanceof WeakReference ? ((WeakReference<?>)value).get() : value;
    }

    public int addChildFirst(final Component child) {
        return addChildAt(0, child);
    }

    /**
     * The child takes the index of 'before', which moves one place later; an unknown 'before'
     * throws instead of appending.
     */
    public int addChildBefore(final Component before, final Component child) {
        if (before == null) {
            throw new IllegalArgumentException("Component 'before' must not be null." + print());
        }
        int position = mChildren != null ? mChildren.indexOf(before) : NONE;
        if (position != NONE) {
            return addChildAt(position, child);
        } else {
            throw new IllegalStateException("Component 'before' is not a child. Before: "
                    + before.toShortString() + ". " + print());
        }
    }

    /**
     * The child goes right after 'after'; when 'after' is last, this appends.
     */
    public int addChildAfter(final Component after, final Component child) {
        if (after == null) {
            throw new IllegalArgumentException("Component 'after' must not be null. " + print());
        }
        int position = mChildren != null ? mChildren.indexOf(after) : NONE;
        if (position != NONE) {
            return addChildAt(position + 1, child);
        } else {
            throw new IllegalStateException("Component 'after' is not a child. After: "
                    + after.toShortString() + ". " + print());
        }
    }

    /**
     * A child must be non-null, not this component and without a parent. The list is changed
     * before childAdded so the hooks see the child at its index; an out-of-range position throws
     * from ArrayList.add before the child is attached.
     */
    public int addChildAt(int position, final Component child) {
        if (child == null) {
            throw new IllegalArgumentException("Cannot add a null child. " + print());
        } else if (child == this) {
            throw new IllegalStateException("Cannot add a component to itself. " + child.print());
        } else if (child.mParent != null) {
            throw new IllegalStateException("Component already has a parent. " + child.print());
        }
        if (mChildren == null) {
            mChildren = new ArrayList<Component>(6);
        }
        mChildren.add(position, child);
        childAdded(position, child);
        return position;
    }

    /**
     * Same checks as addChildAt, but appends and returns the new last index.
     */
    public int addChild(final Component child) {
        if (child == null) {
            throw new IllegalArgumentException("Cannot add a null child. " + print());
        } else if (child == this) {
            throw new IllegalStateException("Cannot add a component to itself. " + child.print());
        } else if (child.mParent != null) {
            throw new IllegalStateException("Component already has a parent. " + child.print());
        }
        if (mChildren == null) {
            mChildren = new ArrayList<Component>(6);
        }
        mChildren.add(child);
        int position = mChildren.size() - 1;
        childAdded(position, child);
        return position;
    }

    /**
     * Throws IllegalStateException when the child list was never created, and the list's own
     * exception for a bad index.
     */
    public Component removeChildAt(int position) {
        assertHasChildren();
        final Component child = mChildren.remove(position);
        childRemoved(position, child);
        return child;
    }

    /**
     * Returns NONE when the list does not exist, the argument is null or the child is not found,
     * and otherwise the index it had.
     */
    public int removeChild(final Component childToRemove) {
        int position = mChildren != null && childToRemove != null ?
                mChildren.indexOf(childToRemove) : NONE;
        if (position != NONE) {
            Component child = mChildren.remove(position);
            childRemoved(position, child);
            return position;
        } else {
            return NONE;
        }
    }

    public Component removeFirstChild() {
        return removeChildAt(0);
    }

    /**
     * With an empty list the index is -1, so the list throws.
     */
    public Component removeLastChild() {
        return removeChildAt(getNbrChildren() - 1);
    }

    /**
     * Returns false, leaving the children untouched, when the old child is not found.
     */
    public boolean replaceChild(final Component childToReplace, final Component newChild) {
        int position = mChildren != null ? mChildren.indexOf(childToReplace) : NONE;
        if (position != NONE) {
            replaceChildAt(position, newChild);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The new child is set into the same slot, then removal callbacks run for the old child and
     * addition callbacks for the new one, both with this index.
     */
    public Component replaceChildAt(int position, final Component newChild) {
        assertHasChildren();
        Component oldChild = mChildren.set(position, newChild);
        childRemoved(position, oldChild);
        childAdded(position, newChild);
        return oldChild;
    }

    public void clear() {
        clear(false, false);
    }

    public void clearAllDescendants() {
        clear(true, false);
    }

    /**
     * Walks from the last child back to the first so each removal does not shift the indices still
     * to come. dispose detaches each child from the scene, and recursive empties each subtree
     * after it is detached. Afterwards the list is null, so getChild and removeChildAt throw until
     * a child is added again.
     */
    protected void clear(boolean recursive, boolean dispose) {
        if (mChildren != null) {
            for (int i = mChildren.size() - 1; i >= 0; i--) {
                Component child = mChildren.remove(i);
                childRemoved(i, child);
                if (dispose) {
                    child.mScene = null;
                }
                if (recursive) {
                    child.clear(true, dispose);
                }
            }
            mChildren = null;
        }
    }

    /**
     * Only detaches this from its parent; a root component returns false.
     */
    public boolean removeFromScene() {
        boolean removed = false;
        if (mParent != null) {
            mParent.removeChild(this);
            removed = true;
        }
        return removed;
    }

    /**
     * The parent link is set first, so everything notified afterwards sees the new hierarchy:
     * hierarchy listeners on this and every ancestor, then onChildAdded, then the child's
     * onAddedTo, then this component's own listeners.
     */
    protected final void childAdded(int position, Component child) {
        child.mParent = this;
        componentAdded(child, this);
        onChildAdded(child);
        child.onAddedTo(this);
        if (mComponentListeners != null && mComponentListeners.mNbrComponentListeners != 0) {
            mComponentListeners.notifyAddedTo(this);
        }
    }

    /**
     * Same order as childAdded, with the parent link cleared first.
     */
    protected final void childRemoved(int position, Component child) {
        child.mParent = null;
        componentRemoved(child, this);
        onChildRemoved(child);
        child.onRemovedFrom(this);
        if (mComponentListeners != null && mComponentListeners.mNbrComponentListeners != 0) {
            mComponentListeners.notifyRemovedFrom(this);
        }
    }

    /**
     * mAddedToScene is set before the checks because on-screen visibility requires it.
     */
    protected final void addedToScene(Scene scene) {
        mAddedToScene = true;
        checkVisibilityChanged();
        checkCullingChanged();
        checkVisibilityOnScreenChanged();
        onAddedToScene(scene);
        if (mComponentListeners != null && mComponentListeners.mNbrComponentListeners != 0) {
            mComponentListeners.notifyAddedToScene(scene);
        }
    }

    /**
     * Resetting the drawn position makes hasBeenDrawn false, so the following check turns
     * mVisibleOnScreen off.
     */
    protected final void removedFromScene(Scene scene) {
        mAddedToScene = false;
        mDrawnLeft = -Integer.MAX_VALUE;
        mDrawnTop = -Integer.MAX_VALUE;
        checkVisibilityChanged();
        checkCullingChanged();
        checkVisibilityOnScreenChanged();
        onRemovedFromScene(scene);
        if (mComponentListeners != null && mComponentListeners.mNbrComponentListeners != 0) {
            mComponentListeners.notifyRemovedFromScene(scene);
        }
    }

    /**
     * Bubbles up to the root, notifying each level's hierarchy listeners with the original added
     * component and its direct parent.
     */
    protected final void componentAdded(Component added, Component parent) {
        if (mComponentListeners != null && mComponentListeners.mNbrHierarchyChangeListeners != 0) {
            mComponentListeners.notifyComponentAdded(added, parent);
        }
        if (mParent != null) {
            mParent.componentAdded(added, parent);
        }
    }

    protected final void componentRemoved(Component removed, Component parent) {
        if (mComponentListeners != null && mComponentListeners.mNbrHierarchyChangeListeners != 0) {
            mComponentListeners.notifyComponentRemoved(removed, parent);
        }
        if (mParent != null) {
            mParent.componentRemoved(removed, parent);
        }
    }

    public Component getChild(int position) {
        assertHasChildren();
        return mChildren.get(position);
    }

    public Component getFirstChild() {
        return getChild(0);
    }
    public Component getLastChild() {
        return getChild(getNbrChildren() - 1);
    }

    /**
     * Returns -1 when this component has no child list or the child is not in it.
     */
    public int getChildIndex(Component child) {
        return mChildren != null ? mChildren.indexOf(child) : -1;    
    }

    public int getIndexInParent() {
        return mParent != null ? mParent.getChildIndex(this) : -1;    
    }

    /**
     * Searches descendants only, never this component. Each level's direct children are checked
     * before any of their subtrees. For example, if child B has a child named "x" and the later
     * child C is also named "x", C is returned.
     */
    public <T extends Component> T findByName(String name) {
        if (name != null) {
            int childCount = mChildren != null ? mChildren.size() : 0;
            for (int i = 0; i < childCount; i++) {
                Component child = mChildren.get(i);
                if (name.equals(child.mName)) {
                    return (T)child;
                }
            }
            for (int i = 0; i < childCount; i++) {
                Component result = mChildren.get(i).findByName(name);
                if (result != null) {
                    return (T)result;
                }
            }
        }
        return null;
    }

    public <T extends Component> T findAncestorByName(String name) {
        if (name != null) {
            Component parent = mParent;
            while (parent != null) {
                if (name.equals(parent.mName)) {
                    return (T)parent;
                }
                parent = parent.mParent;
            }
        }
        return null;
    }

    /**
     * NONE never matches, so components without an id cannot be found by it.
     */
    public <T extends Component> T findById(int id) {
        if (id != NONE) {
            int childCount = mChildren != null ? mChildren.size() : 0;
            for (int i = 0; i < childCount; i++) {
                Component child = mChildren.get(i);
                if (id == child.mId) {
                    return (T)child;
                }
            }
            for (int i = 0; i < childCount; i++) {
                Component result = mChildren.get(i).findById(id);
                if (result != null) {
                    return (T)result;
                }
            }
        }
        return null;
    }

    public <T extends Component> T findAncestorById(int id) {
        if (id != NONE) {
            Component parent = mParent;
            while (parent != null) {
                if (id == parent.mId) {
                    return (T)parent;
                }
                parent = parent.mParent;
            }
        }
        return null;
    }

    /**
     * Matches on the presence of the key, even when its stored value is null.
     */
    public <T extends Component> T findByProperty(Object property) {
        if (property != null) {
            int childCount = mChildren != null ? mChildren.size() : 0;
            for (int i = 0; i < childCount; i++) {
                Component child = mChildren.get(i);
                if (child.hasProperty(property)) {
                    return (T)child;
                }
            }
            for (int i = 0; i < childCount; i++) {
                Component result = mChildren.get(i).findByProperty(property);
                if (result != null) {
                    return (T)result;
                }
            }
        }
        return null;
    }

    public <T extends Component> T findAncestorByProperty(Object property) {
        if (property != null) {
            Component parent = mParent;
            while (parent != null) {
                if (parent.hasProperty(property)) {
                    return (T)parent;
                }
                parent = parent.mParent;
            }
        }
        return null;
    }

    public <T extends Component> T findByClass(Class<T> componentClass) {
        return findByClass(componentClass, false);
    }

    public <T extends Component> T findAncestorByClass(Class<T> componentClass) {
        return findAncestorByClass(componentClass, false);
    }

    /**
     * With includeChildComponents false the class must match exactly; with true, subclasses also
     * match through isInstance.
     */
    public <T extends Component> T findByClass(Class<T> componentClass,
            boolean includeChildComponents) {
        if (componentClass != null) {
            int childCount = mChildren != null ? mChildren.size() : 0;
            for (int i = 0; i < childCount; i++) {
                Component child = mChildren.get(i);
                if (includeChildComponents ? componentClass.isInstance(child)
                        : child.getClass() == componentClass) {
                    return (T)child;
                }
            }
            for (int i = 0; i < childCount; i++) {
                T result = mChildren.get(i).findByClass(componentClass, includeChildComponents);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    public <T extends Component> List<T> findAllByClass(Class<T> componentClass) {
        return findAllByClass(componentClass, false);
    }

    /**
     * Returns null for a null class and otherwise a list, possibly empty, in depth-first
     * pre-order.
     */
    @SuppressWarnings("unchecked")
    public <T extends Component> List<T> findAllByClass(Class<T> componentClass,
            boolean includeChildComponents) {
        List<T> list = null;
        if (componentClass != null) {
            list = new ArrayList<T>();
            addAllByClass(list, componentClass, includeChildComponents);
        }
        return list;
    }

    /**
     * Adds each child before visiting that child's own children, giving pre-order.
     */
    private <T extends Component> void addAllByClass(List<T> list, Class<?> componentClass,
            boolean includeChildComponents) {
        int childCount = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < childCount; i++) {
            final Component child = mChildren.get(i);
            if (includeChildComponents) {
                if (componentClass.isInstance(child)) {
                    list.add((T)child);
                }
            } else if (child.getClass() == componentClass) {
                list.add((T)child);
            }
            child.addAllByClass(list, componentClass, includeChildComponents);
        }
    }

    public <T extends Component> T findAncestorByClass(Class<T> componentClass,
            boolean includeChildComponents) {
        if (componentClass != null) {
            Component parent = mParent;
            while (parent != null) {
                if (includeChildComponents ? componentClass.isInstance(parent)
                        : parent.getClass() == componentClass) {
                    return (T)parent;
                }
                parent = parent.mParent;
            }
        }
        return null;
    }

    public boolean hasChildren() {
        return mChildren != null && !mChildren.isEmpty();
    }

    public int getNbrChildren() {
        return mChildren != null ? mChildren.size() : 0;
    }

    public final Component getParent() {
        return mParent;
    }

    /**
     * Compares the parent link instead of searching the list, so it is constant time.
     */
    public boolean hasChild(Component child) {
        return child.mParent == this;
    }

    public boolean hasDescendant(Component descendant) {
        return descendant.isDescendantOf(this);
    }

    public boolean isAncestorOf(Component descendant) {
        return descendant.isDescendantOf(this);
    }

    /**
     * Walks the parent chain; a component is not a descendant of itself.
     */
    public boolean isDescendantOf(Component ancestor) {
        Component parent = mParent;
        while (parent != null) {
            if (parent == ancestor) {
                return true;
            }
            parent = parent.mParent;
        }
        return false;
    }

    /**
     * Returns a copy sorted by order, with equal orders kept in list order, or null when the list
     * was never created; the shared buffer is emptied afterwards.
     */
    public List<Component> getChildrenSorted() {
        List<Component> sorted = null;
        if (mChildren != null) {
            sortChildren();
            Component[] children = mSorted;
            int size = mChildren.size();
            sorted = new ArrayList<Component>(size);
            for (int i = 0; i < size; i++) {
                sorted.add(children[i]);
            }
            Arrays.fill(mSorted, null);
        }
        return sorted;
    }

    public boolean isAddedToScene() {
        return mAddedToScene;
    }

    /**
     * Uses this component's own content size, not the padded size, as the parent size.
     */
    public void layout() {
        layout(mWidth, mHeight);
    }

    public void layoutToParent() {
        Component parent = getParent();
        if (parent != null) {
            layoutTo(parent);
        } else {
            throw new IllegalStateException(
                    "Trying to layout to parent size, but component has no parent." + print());
        }
    }

    /**
     * Uses the other component's outer size, padding included.
     */
    public void layoutTo(Component component) {
        layout(component.getWidth(), component.getHeight());
    }

    /**
     * onLayout runs first, then each handler in the order it was added.
     */
    public void layout(float parentWidth, float parentHeight) {
        onLayout(parentWidth, parentHeight);
        int nbrLayoutHandlers = mLayoutHandlers != null ? mLayoutHandlers.size() : 0;
        for (int i = 0; i < nbrLayoutHandlers; i++) {
            mLayoutHandlers.get(i).onLayout(this, parentWidth, parentHeight);
        }
    }

    public void addLayoutHandler(LayoutHandler layoutHandler) {
        if (mLayoutHandlers == null) {
            mLayoutHandlers = new ArrayList<LayoutHandler>(2);
        }
        mLayoutHandlers.add(layoutHandler);
    }

    public boolean removeLayoutHandler(LayoutHandler layoutHandler) {
        return mLayoutHandlers != null ? mLayoutHandlers.remove(layoutHandler) : false;
    }

    public void clearLayoutHandlers() {
        if (mLayoutHandlers != null) {
            mLayoutHandlers.clear();
        }
    }

    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    /**
     * Places the given pivot fraction at (x, y) without changing the stored pivot. With an outer
     * width of 100 and mPivotX 0.5, setPosition(0, y, 0, pivotY) gives mX = 0 - (0 - 0.5) * 100 =
     * 50, putting the left edge at 0.
     */
    public void setPosition(float x, float y, float pivotX, float pivotY) {
        mX = x - (pivotX - mPivotX) * getWidth();
        mY = y - (pivotY - mPivotY) * getHeight();
    }

    /**
     * Same as above, but the offset is measured on the chosen edge's width and height.
     */
    public void setPosition(float x, float y, float pivotX, float pivotY, int edge) {
        mX = x - (pivotX - mPivotX) * getWidth(edge);
        mY = y - (pivotY - mPivotY) * getHeight(edge);
    }

    public void setPosition(float x, float y, float z) {
        mX = x;
        mY = y;
        mZ = z;
    }

    public void setX(float x) {
        mX = x;
    }

    public void setX(float x, float pivotX) {
        mX = x - (pivotX - mPivotX) * getWidth();
    }

    public void setY(float y) {
        mY = y;
    }

    public void setY(float y, float pivotY) {
        mY = y - (pivotY - mPivotY) * getHeight();
    }

    public void setZ(float z) {
        mZ = z;
    }

    public void move(float x, float y) {
        mX += x;
        mY += y;
    }

    public void moveX(float x) {
        mX += x;
    }

    public void moveY(float y) {
        mY += y;
    }

    public void moveZ(float z) {
        mZ += z;
    }

    /**
     * Only direct children move; each child's subtree follows because its positions are relative.
     */
    public void moveChildren(float x, float y) {
        int size = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < size; i++) {
            mChildren.get(i).move(x, y);
        }
    }

    public void moveChildrenZ(float z) {
        int size = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < size; i++) {
            mChildren.get(i).moveZ(z);
        }
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getZ() {
        return mZ;
    }

    /**
     * Offset from the pivot to a fraction of the outer width: with width 100 and pivot 0.5, point
     * 0 gives -50 and point 1 gives 50.
     */
    public float getPointX(float point) {
        return (point - mPivotX) * getWidth();
    }

    public float getPointY(float point) {
        return (point - mPivotY) * getHeight();
    }

    /**
     * Starts at the outer left edge; EDGE_INNER adds padding.left and the inner margin's left,
     * then a fraction of the inner width, and EDGE_OWN adds padding.left, then a fraction of the
     * content width; any other edge uses the outer width.
     */
    public float getPointX(float point, int edge) {
        float x = -mPivotX * getWidth();
        return edge == EDGE_INNER ?
                x + (mPadding != null ? mPadding.left : 0)
                  + (mInnerMargin != null ? mInnerMargin.left : 0) + point * getWidth(EDGE_INNER) :
                edge == EDGE_OWN ? x + (mPadding != null ? mPadding.left : 0) + point * mWidth :
                getPointX(point);
    }

    public float getPointY(float point, int edge) {
        float y = -mPivotY * getHeight();
        return edge == EDGE_INNER ?
                y + (mPadding != null ? mPadding.top : 0)
                  + (mInnerMargin != null ? mInnerMargin.top : 0) + point * getHeight(EDGE_INNER) :
                edge == EDGE_OWN ? y + (mPadding != null ? mPadding.top : 0) + point * mHeight :
                getPointY(point);
    }

    public void setWorldPosition(float x, float y) {
        setWorldX(x);
        setWorldY(y);
    }

    public void setWorldPosition(float x, float y, float pivotX, float pivotY) {
        setWorldX(x, pivotX);
        setWorldY(y, pivotY);
    }

    /**
     * getWorldX() - mX is the sum of all ancestors' positions, so subtracting it turns a world
     * coordinate into a local one.
     */
    public void setWorldX(float x) {
        setX(x - (getWorldX() - mX));
    }

    public void setWorldX(float x, float pivotX) {
        setX(x - (getWorldX() - mX) - (pivotX - mPivotX) * getWidth());
    }

    public void setWorldY(float y) {
        setY(y - (getWorldY() - mY));
    }

    public void setWorldY(float y, float pivotY) {
        setY(y - (getWorldY() - mY) - (pivotY - mPivotY) * getHeight());
    }

    public void setWorldZ(float z) {
        setZ(z - (getWorldZ() - mZ));
    }

    /**
     * Unlike X and Y, the pivot difference here is used as a raw depth, not multiplied by a size.
     */
    public void setWorldZ(float z, float pivotZ) {
        setZ(z - (getWorldZ() - mZ) - (pivotZ - mPivotZ));
    }

    public float getWorldX() {
        return getWorldX(null);
    }

    public float getWorldY() {
        return getWorldY(null);
    }

    public float getWorldZ() {
        return getWorldZ(null);
    }

    /**
     * Adds positions from this component upwards, stopping before stopAt; with null, or with a
     * stopAt that is not an ancestor, it sums up to the root. Ancestor scaling and rotation are
     * not applied.
     */
    public float getWorldX(Component stopAt) {
        float sum = 0;
        Component component = this;
        while (component != stopAt && component != null) {
            sum += component.mX;
            component = component.mParent;
        }
        return sum;
    }

    public float getWorldY(Component stopAt) {
        float sum = 0;
        Component component = this;
        while (component != stopAt && component != null) {
            sum += component.mY;
            component = component.mParent;
        }
        return sum;
    }

    public float getWorldZ(Component stopAt) {
        float sum = 0;
        Component component = this;
        while (component != stopAt && component != null) {
            sum += component.mZ;
            component = component.mParent;
        }
        return sum;
    }

    /**
     * Sets the content size, without padding; listeners fire only when a value actually changes.
     */
    public void setSize(float width, float height) {
        if (width != mWidth || height != mHeight) {
            mWidth = width;
            mHeight = height;
            if (mComponentListeners != null && mComponentListeners.mNbrBoundsChangeListeners != 0) {
                mComponentListeners.notifySizeChanged(this, width, height);
            }
        }
    }

    public void setWidth(float width) {
        setSize(width, mHeight);
    }

    public void setHeight(float height) {
        setSize(mWidth, height);
    }

    /**
     * Throws unless the scene has a Context; the values are converted from dp to pixels with the
     * display metrics.
     */
    public void setSizeDp(float width, float height) {
        assertContext();
        DisplayMetrics metrics = mScene.getContext().getResources().getDisplayMetrics();
        width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics);
        height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, metrics);
        setSize(width, height);
    }

    public void setSizeDimen(int widthResId, int heightResId) {
        assertContext();
        Resources resources = mScene.getContext().getResources();
        setSize(resources.getDimension(widthResId), resources.getDimension(heightResId));
    }

    public void setSizeToChildren() {
        setSizeToChildren(false);
    }

    public void setSizeToChildren(boolean includeDescendants) {
        setSizeToChildren(includeDescendants, false);
    }

    public void setSizeToChildren(boolean includeDescendants, boolean includeInvisible) {
        setSizeToChildren(includeDescendants, includeInvisible, null);
    }

    /**
     * Takes the size of the children's bounding box, in which invisible children are skipped
     * unless asked for; with no children the size becomes 0 by 0.
     */
    public void setSizeToChildren(boolean includeDescendants, boolean includeInvisible,
            RectF dest) {
        if (hasChildren()) {
            RectF bounds = measureBounds(false, true, includeDescendants, includeInvisible, dest);
            setSize(bounds.width(), bounds.height());
        } else {
            setSize(0, 0);
        }
    }

    /**
     * Does nothing when there is no parent, unlike layoutToParent, which throws.
     */
    public void setSizeToParent() {
        Component parent = getParent();
        if (parent != null) {
            setSizeTo(parent);
        }
    }

    public void setSizeTo(final Component component) {
        setSizeTo(component, true, false, false, false);
    }

    /**
     * Without children or descendants this copies the other component's outer size, padding
     * included, into this component's content size.
     */
    public void setSizeTo(final Component component, boolean includeSelf, boolean includeChildren,
            boolean includeDescendants, boolean includeInvisible) {
        if (component == null) {
            throw new IllegalStateException("Trying to set size to null component." + print());
        }
        if (!includeChildren && !includeDescendants) {
            setSize(component.getWidth(), component.getHeight());
        } else {
            RectF bounds = component.measureBounds(includeSelf, includeChildren, includeDescendants,
                    includeInvisible);
            setSize(bounds.width(), bounds.height());
        }
    }

    public void setSize(float size) {
        setSize(size, size);
    }

    public void setSizeToFitWidth(float width) {
        setSizeToFit(width, Float.POSITIVE_INFINITY, false);
    }

    public void setSizeToFitHeight(float height) {
        setSizeToFit(Float.POSITIVE_INFINITY, height, false);
    }

    /**
     * Scales the content size uniformly, fitting inside the box or, with centerCrop, covering it.
     * For 200x100, setSizeToFitWidth(100) gives scales 0.5 and infinity, the minimum 0.5, so
     * 100x50. An infinite, negative or NaN scale leaves the size unchanged; with no size yet it
     * becomes a square of the smaller argument.
     */
    public void setSizeToFit(float width, float height, boolean centerCrop) {
        if (mWidth > 0 && mHeight > 0) {
            float widthScale = width / mWidth;
            float heightScale = height / mHeight;
            float scale = centerCrop ? Math.max(widthScale, heightScale) :
                Math.min(widthScale, heightScale);
            if (scale < 0 || Float.isInfinite(scale) || Float.isNaN(scale)) {
                return;
            }
            setSize(mWidth * scale, mHeight * scale);
        } else {
            setSize(Math.min(width, height));
        }
    }

    public final float getWidth() {
        return mPadding != null ? mWidth + mPadding.left + mPadding.right : mWidth;
    }

    public final float getHeight() {
        return mPadding != null ? mHeight + mPadding.top + mPadding.bottom : mHeight;
    }

    /**
     * EDGE_INNER creates the inner margin object if it does not exist yet.
     */
    public float getWidth(int edge) {
        return edge == EDGE_OWN ? mWidth : edge == EDGE_INNER ? mWidth
                - getInnerMargin().left - getInnerMargin().right : getWidth();
    }

    public float getHeight(int edge) {
        return edge == EDGE_OWN ? mHeight : edge == EDGE_INNER ? mHeight
                - getInnerMargin().top - getInnerMargin().bottom : getHeight();
    }

    /**
     * Negative when the X scaling is negative, as it is after a flip on mirroring.
     */
    public final float getTransformedWidth() {
        return getWidth() * mScalingX;
    }

    public final float getTransformedHeight() {
        return getHeight() * mScalingY;
    }

    /**
     * Listeners hear about the own flag first; the effective visibility check then cascades into
     * the subtree.
     */
    public void setVisible(boolean visible) {
        if (visible != mSetToVisible) {
            mSetToVisible = visible;
            if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
                mComponentListeners.notifyIsSetToVisibleChanged(this, visible);
            }
            checkVisibilityChanged();
        }
    }

    public final boolean isSetToVisible() {
        return mSetToVisible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public boolean isVisibleOnScreen() {
        return mVisibleOnScreen;
    }

    /**
     * A root's effective visibility is its own flag; otherwise the parent's effective value must
     * also be true.
     */
    protected final void checkVisibilityChanged() {
        boolean visible = mParent != null ? mSetToVisible && mParent.mVisible : mSetToVisible;
        if (visible != mVisible) {
            visibilityChanged(visible);
        }
    }

    /**
     * Recursion stops at children whose effective visibility already equals the new value;
     * on-screen visibility is rechecked at each level reached.
     */
    protected final void visibilityChanged(boolean visible) {
        mVisible = visible;
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyIsVisibleChanged(this, visible);
        }
        checkVisibilityOnScreenChanged();
        int childCount = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < childCount; i++) {
            Component child = mChildren.get(i);
            boolean childVisible = visible && child.mSetToVisible;
            if (childVisible != child.mVisible) {
                child.visibilityChanged(childVisible);
            }
        }
    }

    /**
     * Does not reorder anything itself; the value is read at the next sort.
     */
    public final void setOrder(float order) {
        mOrder = order;
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyOrderSet(this, order);
        }
    }

    public final float getOrder() {
        return mOrder;
    }

    public void setOrderingEnabled() {
        setOrderingEnabled(true);
    }

    public void setOrderingEnabled(boolean enabled) {
        mChildOrderingEnabled = enabled;
    }

    public void setCullingEnabled() {
        setCullingEnabled(true);
    }

    public void setCullingEnabled(boolean enabled) {
        mCullingEnabled = enabled;
    }

    /**
     * With true, drawChildren sets the area to this component's drawn rectangle each frame unless
     * a fixed area was set; false drops the area, including one set by setCullingArea.
     */
    public void setCullDescendants(boolean cull) {
        if (cull) {
            if (mCullingArea == null) {
                mCullingArea = new RectF();
            }
            mAffectsDrawingState = true;
        } else {
            mCullingArea = null;
        }
    }

    /**
     * On screen means added to a scene, effectively visible, not culled and drawn at least once
     * since being added.
     */
    protected final void checkVisibilityOnScreenChanged() {
        boolean visible = mAddedToScene && mVisible && !mCulled && hasBeenDrawn();
        if (visible != mVisibleOnScreen) {
            visibilityOnScreenChanged(visible);
        }
    }

    protected final void visibilityOnScreenChanged(boolean visible) {
        mVisibleOnScreen = visible;
        if (mComponentListeners != null && mComponentListeners.mNbrVisibilityChangeListeners != 0) {
            mComponentListeners.notifyVisibilityChanged(this, mVisibleOnScreen);
        }
    }

    /**
     * Takes over the parent's culled flag; a root is never culled here.
     */
    protected final void checkCullingChanged() {
        boolean culled = mParent != null ? mParent.mCulled : false;
        if (culled != mCulled) {
            cullingChanged(culled);
            dispatchCullingChanged(culled);
        }
    }

    protected final void cullingChanged(boolean culled) {
        mCulled = culled;
        checkVisibilityOnScreenChanged();
    }

    /**
     * A culled value reaches every descendant; when unculling, descendants with their own culling
     * enabled keep their state until their next draw test, but the walk still goes through all
     * levels.
     */
    protected final void dispatchCullingChanged(boolean culled) {
        int childCount = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < childCount; i++) {
            Component child = mChildren.get(i);
            if (culled || !child.mCullingEnabled) {
                child.cullingChanged(culled);
            }
            child.dispatchCullingChanged(culled);
        }
    }

    /**
     * Coordinates are in the same space as the drawn positions; a fixed area stops drawChildren
     * from resetting it, and this component now hands a new DrawingState to its children.
     */
    public void setCullingArea(float left, float top, float right, float bottom) {
        mUserSetCullingArea = true;
        if (mCullingArea == null) {
            mCullingArea = new RectF();
        }
        mCullingArea.set(left, top, right, bottom);
        mAffectsDrawingState = true;
    }

    public void setCullingArea(RectF area) {
        setCullingArea(area.left, area.top, area.right, area.bottom);
    }

    /**
     * The rectangle is kept, but drawChildren will overwrite it with the drawn rectangle from the
     * next frame on.
     */
    public void resetCullingArea() {
        mUserSetCullingArea = false;
    }

    public final RectF getCullingArea() {
        return mCullingArea;
    }

    public final boolean isCulled() {
        return mCulled;
    }

    /**
     * Preparing makes draw take the branches that apply the clip; the path for unprepared
     * components has no clipping.
     */
    public void setClippingEnabled(boolean enabled) {
        if (enabled) {
            prepareForDrawing();
        }
        mClippingEnabled = enabled;
    }

    public boolean isClippingEnabled() {
        return mClippingEnabled;
    }

    /**
     * Values outside 0 to 1 are clamped before being stored and passed to the paint.
     */
    public final void setAlpha(float alpha) {
        if (alpha > 1.0f) {
            alpha = 1.0f;
        } else if (alpha < 0.0f) {
            alpha = 0.0f;
        }
        mAlpha = alpha;
        updateAlpha(alpha);
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyAlphaChanged(this, alpha);
        }
    }

    /**
     * Converts to a paint alpha with rounding: 0.5 gives (int)(127.5 + 0.5) = 128. Values below
     * 0.5 / 255 become 0 and mark the component transparent. Without a paint nothing changes, so
     * mTransparent stays as it was.
     */
    protected void updateAlpha(float alpha) {
        if (mPaint != null) {
            if (alpha < ARGB_PRECISION) {
                mPaint.setAlpha(0);
                mTransparent = true;
            } else if (alpha > 0.9980392f) {
                mPaint.setAlpha(255);
                mTransparent = false;
            } else {
                mPaint.setAlpha((int)(FLOAT_TO_ARGB * alpha + 0.5));
                mTransparent = false;
            }
        }
    }

    public final float getAlpha() {
        return mAlpha;
    }

    /**
     * A transparent color never creates a paint. Any other color prepares for drawing, which
     * creates the main paint and clears mTransparent, so drawSelf will reach the background.
     */
    public void setBackgroundColor(int color) {
        if (color == Color.TRANSPARENT) {
            if (mBackgroundPaint != null) {
                mBackgroundPaint.setColor(Color.TRANSPARENT);
            }
        } else {
            prepareForDrawing();
            if (mBackgroundPaint == null) {
                mBackgroundPaint = new Paint();
            }
            mBackgroundPaint.setColor(color);
        }
    }

    /**
     * Forces the alpha byte to 0xff, so the color is opaque.
     */
    public void setBackgroundColorRgb(int rgb) {
        setBackgroundColor(0xff000000 | rgb);
    }

    public int getBackgroundColor() {
        return mBackgroundPaint != null ? mBackgroundPaint.getColor() : Color.TRANSPARENT;
    }

    /**
     * A null paint makes the component unprepared; the current alpha is applied to a new paint and
     * sets mTransparent to match.
     */
    public void setPaint(Paint paint) {
        mPaint = paint;
        mPreparedForDrawing = paint != null;
        setAlpha(mAlpha);
    }

    public final Paint getPaint() {
        return mPaint;
    }

    public void setPivotPoint(float pivotX, float pivotY) {
        mPivotX = pivotX;
        mPivotY = pivotY;
    }

    /**
     * Moving by the pivot shift keeps the content in place: with width 100, changing the pivot
     * from 0.5 to 0 moves mX by -50, and the left edge mX - pivot * width stays the same.
     */
    public void setPivotPoint(float pivotX, float pivotY, boolean keepWorldPosition) {
        if (keepWorldPosition) {
            move((pivotX - mPivotX) * getWidth(), (pivotY - mPivotY) * getHeight());
        }
        mPivotX = pivotX;
        mPivotY = pivotY;
    }

    public void setPivotPointZ(float pivotZ) {
        mPivotZ = pivotZ;
    }

    public final float getPivotPointX() {
        return mPivotX;
    }

    public final float getPivotPointY() {
        return mPivotY;
    }

    /**
     * Rounds the pivot's pixel offset: width 101 with pivot 0.5 gives 50.5, rounded to 51, so the
     * new pivot is 51 / 101.
     */
    public final void snapPivotPointToPixel() {
        float pivotX = mPivotX * getWidth();
        float pivotY = mPivotY * getHeight();
        pivotX = (float)Math.round(pivotX);
        pivotY = (float)Math.round(pivotY);
        setPivotPoint(pivotX / getWidth(), pivotY / getHeight());
    }

    /**
     * Pivot fractions are relative to the outer width and height, padding included.
     */
    public final float convertPxToPivotX(float pixels) {
        final float width = getWidth();
        final float pivotX = pixels / width;
        return pivotX;
    }

    public final float convertPxToPivotY(float pixels) {
        final float height = getHeight();
        final float pivotY = pixels / height;
        return pivotY;
    }

    public final float convertPivotToPxX(float pivotX) {
        final float width = getWidth();
        final float pixels = pivotX * width;
        return pixels;
    }

    public final float convertPivotToPxY(float pivotY) {
        final float height = getHeight();
        final float pixels = pivotY * height;
        return pixels;
    }

    public void setScaling(float scaling) {
        setScaling(scaling, scaling);
    }

    /**
     * The flag lets draw skip the matrix path when both factors are exactly 1.
     */
    public void setScaling(float scalingX, float scalingY) {
        mScalingX = scalingX;
        mScalingY = scalingY;
        mScaled = mScalingX != 1.0f || mScalingY != 1.0f;
    }

    /**
     * Skipped when the outer size is zero, which avoids dividing by it.
     */
    public void setScalingToSize(float width, float height) {
        final float componentWidth = getWidth();
        final float componentHeight = getHeight();
        if (componentWidth != 0 && componentHeight != 0) {
            setScaling(width / componentWidth, height / componentHeight);
        }
    }

    public void setScalingToFitWidth(float width) {
        setScalingToFit(width, Float.POSITIVE_INFINITY, false);
    }

    public void setScalingToFitHeight(float height) {
        setScalingToFit(Float.POSITIVE_INFINITY, height, false);
    }

    /**
     * Uniform scale: an outer size of 200x100 fitted to 100 by 100 gives min(0.5, 1.0) = 0.5, or
     * 1.0 with centerCrop.
     */
    public void setScalingToFit(float width, float height, boolean centerCrop) {
        final float componentWidth = getWidth();
        final float componentHeight = getHeight();
        if (componentWidth != 0 && componentHeight != 0) {
            final float widthScale = width / componentWidth;
            final float heightScale = height / componentHeight;
            final float scale = centerCrop ? Math.max(widthScale, heightScale) :
                Math.min(widthScale, heightScale);
            setScaling(scale);
        }
    }

    public final float getScalingX() {
        return mScalingX;
    }

    public final float getScalingY() {
        return mScalingY;
    }

    /**
     * Returns only the X factor.
     */
    public final float getScaling() {
        return getScalingX();
    }

    /**
     * Also clears X and Y rotation; on the paths without a camera only the Z rotation is used.
     */
    public void setRotation(float rotationZ) {
        mRotationX = 0;
        mRotationY = 0;
        mRotationZ = rotationZ;
        mRotated = mRotationZ != 0;
    }

    public final float getRotation() {
        return mRotationZ;
    }

    public void setRotation(float rotationX, float rotationY, float rotationZ) {
        mRotationX = rotationX;
        mRotationY = rotationY;
        mRotationZ = rotationZ;
        mRotated = mRotationZ != 0 || mRotationY != 0 || mRotationX != 0;
    }

    public final float getRotationX() {
        return mRotationX;
    }

    public final float getRotationY() {
        return mRotationY;
    }

    public final float getRotationZ() {
        return mRotationZ;
    }

    public void setPadding(float left, float top, float right, float bottom) {
        getPadding().set(left, top, right, bottom);
    }

    public void setPadding(float padding) {
        setPadding(padding, padding, padding, padding);
    }

    public void setPadding(Rect padding) {
        setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    public void setPadding(RectF padding) {
        setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    public final RectF getPadding() {
        if (mPadding == null) {
            mPadding = new RectF();
        }
        return mPadding;
    }

    public void setInnerMargin(float left, float top, float right, float bottom) {
        getInnerMargin().set(left, top, right, bottom);
    }

    public void setInnerMargin(float margin) {
        setInnerMargin(margin, margin, margin, margin);
    }

    public void setInnerMargin(Rect margin) {
        getInnerMargin().set(margin);
    }

    public void setInnerMargin(RectF margin) {
        getInnerMargin().set(margin);
    }

    public final RectF getInnerMargin() {
        if (mInnerMargin == null) {
            mInnerMargin = new RectF();
        }
        return mInnerMargin;
    }

    /**
     * The modifier is listed before addTo is called, so it is already in the list during that
     * call.
     */
    public void addModifier(ComponentModifier modifier) {
        if (mModifiers == null) {
            mModifiers = new ArrayList<ComponentModifier>(2);
        }
        mModifiers.add(modifier);
        modifier.addTo(this);
    }

    public boolean removeModifier(ComponentModifier modifier) {
        if (mModifiers != null) {
            boolean removed = mModifiers.remove(modifier);
            modifier.removeFrom(this);
            return removed;
        }
        return false;
    }

    /**
     * Matches the exact class only, and returns the modifier that was removed or null.
     */
    public <T extends ComponentModifier> T removeModifier(Class<T> modifierClass) {
        T modifier = getModifier(modifierClass);
        if (modifier != null) {
            removeModifier(modifier);
        }
        return modifier;
    }

    public <T extends ComponentModifier> T getModifier(Class<T> modifierClass) {
        int size = mModifiers != null ? mModifiers.size() : 0;
        for (int i = 0; i < size; i++) {
            ComponentModifier modifier = mModifiers.get(i);
            if (modifierClass == modifier.getClass()) {
                return (T)modifier;
            }
        }
        return null;
    }

    /**
     * Takes from the front as many times as the starting size, calling removeFrom on each; the
     * list object stays, empty.
     */
    public void clearModifiers() {
        int size = mModifiers != null ? mModifiers.size() : 0;
        for (int i = 0; i < size; i++) {
            ComponentModifier modifier = mModifiers.remove(0);
            modifier.removeFrom(this);
        }
    }

    public void mirrorLayoutIfNeeded() {
        if (!isLayoutMirrored()) {
            mirrorLayout();
        }
    }

    /**
     * Marks this component as mirrored and, if asked, flips it with negative X scaling; it does
     * not move itself but mirrors each child around this component's pivot and recurses into them.
     */
    public void mirrorLayout() {
        if (!isPreventingLayoutMirroring()) {
            mLayoutMirrored = true;
            if (mFlipWhenMirrored) {
                setScaling(-Math.abs(getScalingX()), getScalingY());
            }
            int childCount = mChildren != null ? mChildren.size() : 0;
            for (int i = 0; i < childCount; i++) {
                mirrorComponent(mChildren.get(i));
            }
        }
    }

    /**
     * The child's position, pivot and padding are mirrored horizontally: mX 30 with pivot 0.2
     * becomes mX -30 with pivot 0.8. A component that prevents mirroring keeps its own layout and
     * its whole subtree.
     */
    protected static void mirrorComponent(final Component component) {
        if (!component.isPreventingLayoutMirroring()) {
            component.setPosition(-component.mX, component.mY);
            component.setPivotPoint(1.0f - component.mPivotX, component.mPivotY);
            RectF padding = component.mPadding;
            if (padding != null) {
                float mirroredRight = padding.left;
                float mirroredLeft = padding.right;
                component.setPadding(mirroredLeft, padding.top, mirroredRight, padding.bottom);
            }
            component.mirrorLayout();
        }
    }

    public void setFlipWhenMirrored(boolean value) {
        mFlipWhenMirrored = value;
    }

    public boolean isLayoutMirrored() {
        return mLayoutMirrored;
    }

    public void setPreventLayoutMirroring(boolean prevent) {
        mPreventLayoutMirroring = prevent;
    }

    /**
     * Sets the flag on direct children only, not deeper descendants.
     */
    public void setPreventLayoutMirroringOnChildren(boolean prevent) {
        int size = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < size; i++) {
            mChildren.get(i).setPreventLayoutMirroring(prevent);
        }
    }

    public boolean isPreventingLayoutMirroring() {
        return mPreventLayoutMirroring;
    }

    public RectF measureBounds() {
        return measureBounds(null);
    }

    public RectF measureBounds(RectF dest) {
        return measureBounds(false, true, true, false, dest);
    }

    public RectF measureBounds(boolean includeSelf, boolean includeChildren,
            boolean includeDescendants) {
        return measureBounds(includeSelf, includeChildren, includeDescendants, false, null);
    }

    public RectF measureBounds(boolean includeSelf, boolean includeChildren,
            boolean includeDescendants, RectF dest) {
        return measureBounds(includeSelf, includeChildren, includeDescendants, false, dest);
    }

    public RectF measureBounds(boolean includeSelf, boolean includeChildren,
            boolean includeDescendants, boolean includeInvisible) {
        return measureBounds(includeSelf, includeChildren, includeDescendants, includeInvisible,
                null);
    }

    /**
     * Translates the flags into levels: children give a start level of 0, otherwise 1, and
     * descendants give an unlimited count (NONE), otherwise 1.
     */
    public RectF measureBounds(boolean includeSelf, boolean includeChildren,
            boolean includeDescendants, boolean includeInvisible, RectF dest) {
        return measureBounds(includeSelf, includeChildren ? 0 : 1, includeDescendants ? NONE : 1,
                includeInvisible, dest);
    }

    public RectF measureBounds(boolean includeSelf, int includeLevels, int includeNbrLevels) {
        return measureBounds(includeSelf, includeLevels, includeNbrLevels, false, null);
    }

    public RectF measureBounds(boolean includeSelf, int includeLevels, int includeNbrLevels,
            boolean includeInvisible) {
        return measureBounds(includeSelf, includeLevels, includeNbrLevels, includeInvisible, null);
    }

    /**
     * endLevel is one past the last depth included, so start 0 with count 1 gives endLevel 1
     * (direct children only). A negative count or an int overflow means unlimited. Passing -mX and
     * -mY as parent offsets makes the result relative to this component's own pivot.
     */
    public RectF measureBounds(boolean includeSelf, int includeLevels, int includeNbrLevels,
            boolean includeInvisible, RectF dest) {
        int endLevel = includeLevels + includeNbrLevels;
        if (includeNbrLevels < 0 || endLevel < 0) {
            endLevel = Integer.MAX_VALUE;
        }
        return measureBounds(includeSelf, includeLevels, endLevel, includeInvisible, dest, -mX, -mY, 0);
    }

    /**
     * level is this node's depth below the starting component. Children are added as rectangles
     * when level >= includeLevels, and grandchildren are reached by recursion while level <
     * endLevel - 1. With only descendants (start 1), direct children are skipped, but the
     * recursion still reports their children. Only positions and sizes are used; scaling and
     * rotation are ignored.
     */
    protected RectF measureBounds(boolean includeSelf, int includeLevels, int endLevel,
            boolean includeInvisible, RectF dest, float parentX, float parentY, int level) {
        if (dest == null) {
            dest = new RectF();
        }
        RectF temp = dest;
        float left;
        float top;
        float right;
        float bottom;
        if (includeSelf) {
            left = mX + parentX + getPointX(0);
            top = mY + parentY + getPointY(0);
            right = mX + parentX + getPointX(1);
            bottom = mY + parentY + getPointY(1);
        } else {
            // If not including self, start with infinite boundaries.
            left = Float.POSITIVE_INFINITY;
            top = Float.POSITIVE_INFINITY;
            right = Float.NEGATIVE_INFINITY;
            bottom = Float.NEGATIVE_INFINITY;
        }
        // The offsets now point at this component's pivot, which is the origin its children's
        // positions are relative to.
        if (level >= includeLevels || level < endLevel - 1) {
            parentX += mX;
            parentY += mY;
            int childCount = mChildren != null ? mChildren.size() : 0;
            for (int i = 0; i < childCount; i++) {
                Component child = mChildren.get(i);
                // Uses the child's own flag, so a child hidden only through an ancestor still
                // counts.
                if (!includeInvisible && !child.mSetToVisible) {
                    continue;
                }
                float left2;
                float top2;
                float right2;
                float bottom2;
                if (level < endLevel - 1 && child.mChildren != null && child.mChildren.size() != 0) {
                    // The child's subtree result goes into dest, which is then copied into locals
                    // at once, so the final dest.set can reuse the same object.
                    child.measureBounds(level >= includeLevels, includeLevels,
                            endLevel, includeInvisible, temp, parentX, parentY, level + 1);
                    left2 = temp.left;
                    top2 = temp.top;
                    right2 = temp.right;
                    bottom2 = temp.bottom;
                } else if (level >= includeLevels) {
                    left2 = parentX + child.mX + child.getPointX(0);
                    top2 = parentY + child.mY + child.getPointY(0);
                    right2 = parentX + child.mX + child.getPointX(1);
                    bottom2 = parentY + child.mY + child.getPointY(1);
                } else {
                    continue;
                }
                left = left2 < left ? left2 : left;
                top = top2 < top ? top2 : top;
                right = right2 > right ? right2 : right;
                bottom = bottom2 > bottom ? bottom2 : bottom;
            }
            // When nothing was included the box would stay infinite, so it collapses to an empty
            // rectangle at the origin.
            if (left == Float.POSITIVE_INFINITY) {
                left = top = right = bottom = 0;
            }
        }
        dest.set(left, top, right, bottom);
        return dest;
    }

    public Bitmap createBitmap() {
        return createBitmap(null, 0);
    }

    public Bitmap createBitmap(int padding) {
        return createBitmap(null, padding);
    }

    public Bitmap createBitmap(Bitmap reuse) {
        return createBitmap(reuse, 0);
    }

    /**
     * The size is the scaled outer size rounded up, plus padding on every side. A reused bitmap is
     * erased but not resized. A zero size returns the argument, which may be null. Drawing with
     * pivot 0,0 at the padding places the top-left corner there: width 100 and padding 2 give a
     * 104-pixel-wide bitmap.
     */
    public Bitmap createBitmap(Bitmap out, int padding) {
        int width = (int)Math.abs(Math.ceil(getTransformedWidth())) + padding * 2;
        int height = (int)Math.abs(Math.ceil(getTransformedHeight())) + padding * 2;
        if (out != null) {
            out.eraseColor(0x00000000);
        }
        if (width > 0 && height > 0) {
            if (out == null) {
                out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(out);
            drawAt(canvas, padding, padding, 0, 0);
        }
        return out;
    }

    /**
     * False until the first draw, and again after removal from the scene resets the sentinel.
     */
    public boolean hasBeenDrawn() {
        return mDrawnLeft != -Integer.MAX_VALUE;
    }

    public boolean isDrawn() {
        return hasBeenDrawn() && isVisible() && !isCulled();
    }

    public final float getDrawnLeft() {
        return mDrawnLeft;
    }

    public final float getDrawnTop() {
        return mDrawnTop;
    }

    /**
     * Swaps the position in only for the duration of this draw and then puts the stored one back.
     */
    public final void drawAt(Canvas canvas, float x, float y) {
        float savedX = mX;
        float savedY = mY;
        mX = x;
        mY = y;
        draw(canvas);
        mX = savedX;
        mY = savedY;
    }

    /**
     * Uses the transformed size so the given pivot fraction lands on (x, y) even when scaled.
     */
    public final void drawAt(Canvas canvas, float x, float y, float pivotX, float pivotY) {
        drawAt(canvas, x - (pivotX - mPivotX) * getTransformedWidth(),
                y - (pivotY - mPivotY) * getTransformedHeight());
    }

    /**
     * A hidden component is made visible for this call only: setVisible makes the own flag true,
     * and mVisible is forced directly because a hidden ancestor would keep it false. The pooled
     * state starts at offset 0,0, so drawn positions are relative to this canvas.
     */
    public final void draw(Canvas canvas) {
        boolean visible = mVisible;
        boolean setVisible = mSetToVisible;
        if (!visible) {
            setVisible(true);
            mVisible = true;
        }
        DrawingState state = DrawingState.obtain();
        draw(canvas, 0, 0, state);
        DrawingState.recycle(state);
        if (!visible) {
            setVisible(setVisible);
            mVisible = false;
        }
    }

    /**
     * parentX and parentY are the canvas position of the parent's pivot. Only the own flag is
     * checked; hidden ancestors have already stopped the recursion above.
     */
    public void draw(Canvas canvas, float parentX, float parentY, DrawingState state) {
        if (!mSetToVisible) {
            return;
        }

        float x = mX;
        float y = mY;
        float left, top;

        // Adjust for padding.
        if (mPadding != null) {
            left = -mPivotX * getWidth() + mPadding.left;
            top = -mPivotY * getHeight() + mPadding.top;
        } else {
            left = -mPivotX * mWidth;
            top = -mPivotY * mHeight;
        }

        // Adjust x and y to be pixel-aligned.
        if (!mDrawOnSubPixels) {
            float xs = parentX + x - (int)(parentX + x);
            float ys = parentY + y - (int)(parentY + y);
            xs = xs < -0.5f ? xs + 1.0f : xs < 0.5f ? xs : xs - 1.0f;
            x -= xs;
            ys = ys < -0.5f ? ys + 1.0f : ys < 0.5f ? ys : ys - 1.0f;
            y -= ys;
            left = (int)(left < 0 ? left - 0.5f : left + 0.5f);
            top = (int)(top < 0 ? top - 0.5f : top + 0.5f);
        }

        parentX += x;
        parentY += y;

        // Recorded before the culling test, so a culled component still counts as drawn and keeps
        // an up-to-date position.
        mDrawnLeft = parentX + left;
        mDrawnTop = parentY + top;

        // Already culled components are tested too, so they can become unculled. The usual test
        // uses the content size at the drawn corner, ignoring scale and rotation; a culled result
        // skips this component and its whole subtree.
        if ((mCullingEnabled || mCulled)) {
            if (mTransformMatrix != null && mPreciseCulling) {
                RectF temp = state.mTemps.mRect;
                ComponentTransform.calculateComponentBoundingRectOnScreen(this, temp);
                if (cull(temp.left, temp.top, temp.right, temp.bottom, state.mCullingArea)) {
                    return;
                }
            } else if (cull(mDrawnLeft, mDrawnTop, mDrawnLeft + mWidth, mDrawnTop + mHeight,
                    state.mCullingArea)) {
                return;
            }
        }

        // When this draw makes the component visible on screen and visibility listeners exist, the
        // nested call restores the original parent offset, draws everything from the start with
        // the flag now true, and the return avoids drawing twice.
        if (!mVisibleOnScreen) {
            checkVisibilityOnScreenChanged();
            if (mVisibleOnScreen && mComponentListeners != null
                    && mComponentListeners.mNbrVisibilityChangeListeners != 0) {
                // Draw again if there are listeners, from the parent's pivot point as given.
                draw(canvas, parentX - x, parentY - y, state);
                return;
            }
        }

        onPreDraw();

        // The camera is present only below an ancestor, or a component, with a 3D projection,
        // handed down by DrawingState.createFrom.
        Camera camera3d = state.mCamera3d;
        if (camera3d != null) {
            Matrix matrix = state.mTemps.mMatrix;
            camera3d.save();
            // The Camera's Y axis points the opposite way to the canvas, so y and the Y rotation
            // are negated.
            if (mPivotZ == 0) {
                camera3d.translate(x, -y, mZ);
                if (mRotated) {
                    if (mRotationZ != 0) {
                        camera3d.rotateZ(mRotationZ);
                    }
                    if (mRotationY != 0) {
                        camera3d.rotateY(-mRotationY);
                    }
                    if (mRotationX != 0) {
                        camera3d.rotateX(mRotationX);
                    }
                }
            } else {
                // For a nonzero pivot depth the camera is first moved by an amount that depends on
                // the X and Y rotation: with both at 0, sin(-90°) is -1, so the depth is mZ + 1.4
                // * mPivotZ, and after rotating it moves a further mPivotZ.
                float scale = (float)(Math.cos(mRotationX * (Math.PI / 180))
                        * Math.sin((-90 - mRotationY) * (Math.PI / 180)));
                float cameraZ = mZ - 1.4f * mPivotZ * scale;
                camera3d.translate(x, -y, cameraZ);
                if (mRotated) {
                    if (mRotationZ != 0) {
                        camera3d.rotateZ(mRotationZ);
                    }
                    if (mRotationY != 0) {
                        camera3d.rotateY(-mRotationY);
                    }
                    if (mRotationX != 0) {
                        camera3d.rotateX(mRotationX);
                    }
                }
                camera3d.translate(0, 0, mPivotZ);
            }
            // Scaling and the content offset are applied before the camera matrix, so they act in
            // the component's own space.
            camera3d.getMatrix(matrix);
            // 3D RENDERING
            if (mScaled) {
                matrix.preScale(mScalingX, mScalingY);
            }
            matrix.preTranslate(left, top);
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.concat(matrix);
            if (mPreparedForDrawing || mKeepTransformMatrix || AUTO_PREPARE_FOR_DRAWING) {
                drawSelf(canvas, state);
            }
            // A 2D projection releases the camera and clears it from the state before the
            // children, so they use the flat paths inside this component's transformed canvas; the
            // canvas is moved back to the pivot so child positions are relative to it.
            if (mProjection == Component.PROJECTION_2D) {
                camera3d.restore();
                if (mChildren != null) {
                    if (mClippingEnabled) {
                        setupClipping(canvas);
                    }
                    canvas.translate(-left, -top);
                    state.mCamera3d = null;
                    drawChildren(canvas, parentX, parentY, state);
                    state.mCamera3d = camera3d;
                    if (mClippingEnabled) {
                        canvas.restore();
                    }
                }
                canvas.restore();
            } else {
                // Otherwise the camera stays saved while the children draw, so their camera
                // transforms nest inside this one; it is restored only afterwards.
                canvas.restore();
                if (mChildren != null) {
                    drawChildren(canvas, parentX, parentY, state);
                }
                camera3d.restore();
            }
        } else if (!mScaled && mRotationZ == 0) {
            if ((!mPreparedForDrawing && !mKeepTransformMatrix && !AUTO_PREPARE_FOR_DRAWING)) {
                if (mChildren != null) {
                    if (x != 0 || y != 0) {
                        canvas.translate(x, y);
                        drawChildren(canvas, parentX, parentY, state);
                        canvas.translate(-x, -y);
                    } else {
                        drawChildren(canvas, parentX, parentY, state);
                    }
                }
            } else {
                // Moves to the content's top-left for clipping and drawSelf, then back to the
                // pivot for the children; each translation is undone so the canvas is left as it
                // was.
                canvas.translate(x + left, y + top);
                if (mClippingEnabled) {
                    setupClipping(canvas);
                }
                drawSelf(canvas, state);
                if (mChildren != null) {
                    canvas.translate(-left, -top);
                    drawChildren(canvas, parentX, parentY, state);
                    canvas.translate(-x, -y);
                } else {
                    canvas.translate(-left - x, -top - y);
                }
                if (mClippingEnabled) {
                    canvas.restore();
                }
            }
        } else {
            // Save -> scale -> rotate -> translate -> draw -> restore
            Matrix matrix = state.mTemps.mMatrix;
            // The content offset comes first so scaling and rotation act around the pivot before
            // moving to the position; the rotation is negated before it is passed to the matrix.
            matrix.setTranslate(left, top);
            if (mScaled) {
                matrix.postScale(mScalingX, mScalingY);
            }
            if (mRotated) {
                matrix.postRotate(-mRotationZ);
            }
            matrix.postTranslate(x, y);
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.concat(matrix);
            
            if (mClippingEnabled) {
                setupClipping(canvas);
            }
            if (mPreparedForDrawing || mKeepTransformMatrix || AUTO_PREPARE_FOR_DRAWING) {
                drawSelf(canvas, state);
            }
            if (mChildren != null) {
                // Children are drawn from the pivot, under the same scale and rotation; the clip
                // is restored before the matrix save it was nested in.
                canvas.translate(-left, -top);
                drawChildren(canvas, parentX, parentY, state);
            }
            if (mClippingEnabled) {
                canvas.restore();
            }

            canvas.restore();
        }
    }

    /**
     * Captures the canvas matrix before any drawing. A transparent component draws nothing. When
     * the inherited alpha is below 254.5 / 255, the product of the two alphas is put on the paint
     * for this draw only: 0.5 times 0.5 gives 0.25, so a paint alpha of 64. The component is
     * skipped when the product rounds to 0.
     */
    protected void drawSelf(Canvas canvas, DrawingState state) {
        if (mKeepTransformMatrix) {
            if (mTransformMatrix == null) {
                mTransformMatrix = new Matrix();
            }
            canvas.getMatrix(mTransformMatrix);
        }
        if (!mTransparent) {
            if (state.mAlpha < 0.9980392f) {
                final float alpha = getAlpha();
                final float totalAlpha = alpha * state.mAlpha;
                if (totalAlpha >= ARGB_PRECISION) {
                    updateAlpha(totalAlpha);
                    if (mBackgroundPaint != null && mBackgroundPaint.getColor() != Color.TRANSPARENT) {
                        drawBackground(canvas, totalAlpha);
                    }
                    onDraw(canvas);
                    updateAlpha(alpha);
                }
            } else {
                if (mBackgroundPaint != null) {
                    drawBackground(canvas, getAlpha());
                }
                onDraw(canvas);
            }
        }
    }

    /**
     * Scales the paint's own alpha and puts it back afterwards: 200 at 0.5 gives 100. The
     * rectangle covers the content size from the current origin, which is the content's top-left.
     */
    protected void drawBackground(Canvas canvas, float alpha) {
        if (alpha < 0.9980392f) {
            int originalAlpha = mBackgroundPaint.getAlpha();
            int alphaValue = (int)(originalAlpha * alpha + 0.5);
            if (alphaValue > 0) {
                mBackgroundPaint.setAlpha(alphaValue);
                canvas.drawRect(0, 0, mWidth, mHeight, mBackgroundPaint);
                mBackgroundPaint.setAlpha(originalAlpha);
            }
        } else {
            canvas.drawRect(0, 0, mWidth, mHeight, mBackgroundPaint);
        }
    }

    /**
     * A new state is made only when this component changes what its children inherit, its culling
     * area, camera or an alpha below 1. An area that was not set by the user is refreshed to this
     * frame's drawn rectangle first.
     */
    protected void drawChildren(Canvas canvas, float parentX, float parentY, DrawingState state) {
        if (mAffectsDrawingState || mAlpha != 1.0f) {
            if (!mUserSetCullingArea && mCullingArea != null) {
                mCullingArea.set(mDrawnLeft, mDrawnTop, mDrawnLeft + mWidth, mDrawnTop + mHeight);
            }
            state = state.createFrom(this);
        }
        // The sorted buffer is emptied after drawing so it keeps no children alive between frames.
        if (mChildOrderingEnabled) {
            sortChildren();
            int childCount = mChildren.size();
            Component[] children = mSorted;
            for (int i = 0; i < childCount; i++) {
                children[i].draw(canvas, parentX, parentY, state);
            }
            Arrays.fill(mSorted, null);
        } else {
            ArrayList<Component> children = mChildren;
            int childCount = children.size();
            for (int i = 0; i < childCount; i++) {
                children.get(i).draw(canvas, parentX, parentY, state);
            }
        }
    }

    /**
     * Saves the clip so the matching canvas.restore in draw undoes it; the rectangle is the
     * content area at the content's top-left.
     */
    private void setupClipping(Canvas canvas) {
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipRect(0, 0, mWidth, mHeight);
    }

    /**
     * Culled only when the rectangle lies entirely beyond one side; touching counts as inside, so
     * left 100 against an area right of 100 is not culled. With no area nothing is culled, and
     * state changes are applied only while the scene is drawing.
     */
    protected boolean cull(float left, float top, float right, float bottom, RectF cullingArea) {
        boolean culled = cullingArea != null ? (left > cullingArea.right || top > cullingArea.bottom
                || right < cullingArea.left || bottom < cullingArea.top) : false;
        if (culled != mCulled && mScene.isDrawingScene()) {
            cullingChanged(culled);
            dispatchCullingChanged(culled);
        }
        return culled;
    }

    /**
     * Insertion sort into the shared buffer; the scan stops at the first order that is not
     * greater, so equal orders keep list order. The buffer is reallocated when too small or more
     * than four times too large: 3 children with a buffer of 20 gives a new buffer of 3.
     */
    protected void sortChildren() {
        ArrayList<Component> children = mChildren;
        int size = children.size();
        if (mSorted == null || mSorted.length < size || mSorted.length > size * 4) {
            mSorted = new Component[size];
        }
        children.toArray(mSorted);
        Component[] sorted = mSorted;
        int i = 1;
        while (i < size) {
            Component current = sorted[i];
            float currentOrder = current.mOrder;
            if (currentOrder < sorted[i - 1].mOrder) {
                sorted[i] = sorted[i - 1];
                int j = i - 2;
                while (j >= 0 && !(currentOrder >= sorted[j].mOrder)) {
                    sorted[j + 1] = sorted[j];
                    j--;
                }
                sorted[j + 1] = current;
            }
            i++;
        }
    }

    /**
     * Empty hooks for subclasses. onLayout runs before the layout handlers; the add and remove
     * hooks run after the parent link is updated.
     */
    protected void onLayout(float parentWidth, float parentHeight) {
    }

    protected void onAddedTo(Component parent) {
    }

    protected void onRemovedFrom(Component parent) {
    }

    protected void onAddedToScene(Scene scene) {
    }

    protected void onRemovedFromScene(Scene scene) {
    }

    protected void onChildAdded(Component child) {
    }

    protected void onChildRemoved(Component child) {
    }

    protected void onPreDraw() {
    }

    /**
     * Called from drawSelf with the canvas at the content's top-left, a content size of mWidth by
     * mHeight, and the paint alpha already multiplied by the inherited alpha.
     */
    protected void onDraw(Canvas canvas) {
    }

    /**
     * Fields that need a draw read "<never drawn>" until hasBeenDrawn is true; the world values
     * are found by walking the ancestor chain.
     */
    @Override
    public String toString() {
        int nbrChildren = mChildren != null ? mChildren.size() : 0;
        String culled = "<never drawn>";
        String left = "<never drawn>";
        String top = "<never drawn>";
        String visibleOnScreen = "<never drawn>";
        if (hasBeenDrawn()) {
            culled = String.valueOf(mCulled);
            left = String.valueOf(mDrawnLeft);
            top = String.valueOf(mDrawnTop);
            visibleOnScreen = String.valueOf(mVisibleOnScreen);
        }
        String scene = mScene != null ? null : "<none>";
        if (scene == null) {
            scene = mScene.toShortString() + (mAddedToScene ? "(added)" : "");
        }
        String parent = mParent != null ? mParent.toShortString() : "<none>";
        String parentIndex = mParent != null ? ", child=" + getIndexInParent() : "";
        String text = toShortString()
                + " [x=" + mX
                + ", y=" + mY
                + ", w=" + mWidth
                + ", h=" + mHeight
                + ", visible=" + mVisible
                + ", onscreen=" + visibleOnScreen
                + ", culled=" + culled
                + ", alpha=" + mAlpha
                + ", wx=" + getWorldX()
                + ", wy=" + getWorldY()
                + ", drawnleft=" + left
                + ", drawntop=" + top
                + ", children=" + nbrChildren
                + ", scene=" + scene
                + ", parent=" + parent + parentIndex + "]";
        return text;
    }

    /**
     * Bounds are local (relative to the parent's pivot) and world (summed positions), both without
     * scaling; screen bounds are only computed when the transform matrix is kept.
     */
    public String toLongString() {
        int nbrChildren = mChildren != null ? mChildren.size() : 0;
        String culled = "<never drawn>";
        String left = "<never drawn>";
        String top = "<never drawn>";
        String visibleOnScreen = "<never drawn>";
        String screenBounds = "<never drawn>";
        if (hasBeenDrawn()) {
            culled = String.valueOf(mCulled);
            left = String.valueOf(mDrawnLeft);
            top = String.valueOf(mDrawnTop);
            visibleOnScreen = String.valueOf(mVisibleOnScreen);
            screenBounds = mKeepTransformMatrix ?
                    String.valueOf(ComponentTransform.calculateComponentBoundingRectOnScreen(this))
                    : "<disabled>";
        }
        String scene = mScene != null ? null : "<none>";
        if (scene == null) {
            scene = mScene.toShortString() + (mAddedToScene ? "(added)" : "");
        }
        String parent = mParent != null ? mParent.toShortString() : "<none>";
        String parentIndex = mParent != null ? ", child=" + getIndexInParent() : "";
        String text = toShortString()
                + " [x=" + mX
                + ", y=" + mY
                + ", z=" + mZ
                + ", w=" + mWidth
                + ", h=" + mHeight
                + ", bounds=(" + (mX + getPointX(LEFT))
                    + ", " + (mY + getPointY(TOP))
                    + ", " + (mX + getPointX(RIGHT))
                    + ", " + (mY + getPointY(BOTTOM))
                    + ")"
                + ", visible=" + mVisible
                + ", onscreen=" + visibleOnScreen
                + ", culled=" + culled
                + ", alpha=" + mAlpha
                + ", worldx=" + getWorldX()
                + ", worldy=" + getWorldY()
                + ", worldz=" + getWorldZ()
                + ", worldbounds=(" + (getWorldX() + getPointX(LEFT))
                    + ", " + (getWorldY() + getPointY(TOP))
                    + ", " + (getWorldX() + getPointX(RIGHT))
                    + ", " + (getWorldY() + getPointY(BOTTOM))
                    + ")"
                + ", scalingx=" + mScalingX
                + ", scalingy=" + mScalingY
                + ", drawnleft=" + left
                + ", drawntop=" + top
                + ", screenbounds=" + screenBounds
                + ", clipping=" + mClippingEnabled
                + ", order=" + mOrder
                + ", children=" + nbrChildren
                + ", scene=" + scene
                + ", parent=" + parent + parentIndex + "]";
        return text;
    }

    /**
     * Simple class name plus identity hash code in hex, prefixed by the name when one is set.
     */
    public String toShortString() {
        String className = getClass().getName();
        int dot = className.lastIndexOf('.');
        className = dot != -1 ? className.substring(dot + 1) : className;
        className += "@" + Integer.toHexString(System.identityHashCode(this));
        className = mName != null ? (mName + " (" + className + ")") : className;
        return className;
    }

    /**
     * Only a change has an effect. A 3D projection creates a fresh Camera with perspective 1 and
     * makes drawChildren pass the camera down; any other value drops the camera.
     */
    public void setCameraProjection(int projection) {
        if (projection != mProjection) {
            mProjection = projection;
            if (projection == PROJECTION_3D) {
                mCamera3d = new Camera();
                setCameraPerspective(1.0f);
                mAffectsDrawingState = true;
            } else {
                mCamera3d = null;
            }
        }
    }

    /**
     * Needs API 12 or later for Camera.setLocation. The base distance is scaled by density over
     * densityDpi: density 2.0 at 320 dpi gives 6200 * 2 / 320 = 38.75. A larger factor moves the
     * camera closer: factor 2 gives 19.375. The minimum value keeps the division from reaching
     * zero.
     */
    public void setCameraPerspective(float perspectiveFactor) {
        if (mCamera3d != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            float distance = 6200.0f;
            // Scale the camera distance by the screen density.
            if (hasContext()) {
                DisplayMetrics metrics = mScene.getContext().getResources().getDisplayMetrics();
                distance *= metrics.density / (float)metrics.densityDpi;
            }
            final float epsilon = 0.00001f;
            perspectiveFactor = perspectiveFactor < epsilon ? epsilon : perspectiveFactor;
            mCamera3d.setLocation(0.0f, 0.0f, distance / perspectiveFactor);
        }
    }

    /**
     * Reads the X scale of the camera matrix at the given depth; save and restore leave the camera
     * as it was. Returns 1 when there is no 3D camera.
     */
    public float getCameraPerspectiveScaling(float pivotZ) {
        if (mCamera3d != null) {
            Matrix matrix = new Matrix();
            mCamera3d.save();
            mCamera3d.translate(0, 0, pivotZ);
            mCamera3d.getMatrix(matrix);
            mCamera3d.restore();
            float[] values = new float[9];
            matrix.getValues(values);
            return values[Matrix.MSCALE_X];
        }
        return 1.0f;
    }

    /**
     * Starts with this component, so a component with its own camera returns itself.
     */
    public Component findCameraComponent() {
        Component component = this;
        while (component != null) {
            if (component.mCamera3d != null) {
                return component;
            }
            component = component.mParent;
        }
        return null;
    }

    public void setHighQuality(boolean isHighQuality) {
        mHighQuality = isHighQuality;
    }

    public boolean isHighQuality() {
        return mHighQuality;
    }

    public void setDrawOnSubpixels(boolean enabled) {
        mDrawOnSubPixels = enabled;
    }

    /**
     * Creates an anti-aliased, bitmap-filtering paint if none exists; setPaint then applies the
     * current alpha, which also clears mTransparent when the alpha is above 0.
     */
    public void prepareForDrawing() {
        mPreparedForDrawing = true;
        if (mPaint == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setPaint(new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            } else {
                setPaint(new Paint());
            }
        }
    }

    public boolean isPreparedForDrawing() {
        return mPreparedForDrawing;
    }

    public ComponentListeners getListeners() {
        if (mComponentListeners == null) {
            mComponentListeners = new ComponentListeners();
        }
        return mComponentListeners;
    }

    /**
     * Also prepares this component for drawing, so draw sends it through drawSelf.
     */
    public ComponentDebug getDebug() {
        if (mDebug == null) {
            mDebug = new ComponentDebug(this);
        }
        if (!isPreparedForDrawing()) {
            prepareForDrawing();
        }
        return mDebug;
    }

    /**
     * When true, drawSelf copies the canvas matrix each draw, and draw calls drawSelf even if the
     * component is unprepared.
     */
    public void setKeepUpdatedTransformMatrix(boolean value) {
        mKeepTransformMatrix = value;
    }

    /**
     * Null until a draw with the matrix kept enabled.
     */
    public Matrix getTransformMatrix() {
        return mTransformMatrix;
    }

    /**
     * A shared iterator means two loops running over this component at once move one cursor.
     */
    public void setFastIteration(boolean enabled) {
        if (enabled) {
            if (mFastIterator == null) {
                mFastIterator = new ComponentIterator<Component>();
            }
        } else {
            mFastIterator = null;
        }
    }

    /**
     * The class argument only sets T; every child is returned, with an unchecked cast.
     */
    public <T extends Component> ComponentIterator<T> iterator(Class<T> type) {
        return new ComponentIterator<T>();
    }

    @Override
    public Iterator<Component> iterator() {
        final Component.ComponentIterator<Component> iterator;
        if (mFastIterator != null) {
            mFastIterator.reset();
            iterator = mFastIterator;
        } else {
            iterator = new Component.ComponentIterator<Component>();
        }
        return iterator;
    }

    /**
     * Records the child count when created or reset, so children appended during iteration are not
     * reached.
     */
    public class ComponentIterator<T> implements Iterator<T>, Iterable<T> {

        private int mIndex;
        private int mSize;

        protected ComponentIterator() {
            mSize = mChildren != null ? mChildren.size() : 0;
        }

        public void reset() {
            mIndex = 0;
            mSize = mChildren != null ? mChildren.size() : 0;
        }

        @Override
        public boolean hasNext() {
            return mIndex < mSize;
        }

        @Override
        public T next() {
            return (T)mChildren.get(mIndex++);
        }

        /**
         * Steps back first so the element that moves into the freed slot is not skipped; the
         * recorded count is lowered to match.
         */
        @Override
        public void remove() {
            // Remove the element last returned by next().
            mIndex--;
            removeChildAt(mIndex);
            mSize--;
        }

        /**
         * Returning itself lets the iterator be used directly in a for-each loop.
         */
        @Override
        public Iterator<T> iterator() {
            return this;
        }
    }

    /**
     * Called by layout after onLayout, in the order handlers were added.
     */
    public interface LayoutHandler {
        void onLayout(Component component, float parentWidth, float parentHeight);
    }

    public interface TextComponent {

        public CharSequence getText();
    }

    public interface BitmapComponent {

        public Bitmap getBitmap();
    }

    protected boolean hasContext() {
        return mScene != null && mScene.getContext() != null;
    }

    protected void assertHasChildren() {
        if (mChildren == null) {
            throw new IllegalStateException("Component has no children." + print());
        }
    }

    protected void assertContext() {
        if (!hasContext()) {
            throw new IllegalStateException("A Scene with a Context must be provided." + print());
        }
    }

    /**
     * Appended to exception messages; it runs toString, which walks the ancestors.
     */
    protected String print() {
        return " Component: " + this;
    }

    /**
     * Holds what a subtree inherits while drawing: camera, culling area and combined alpha. States
     * form a chain, one per nesting depth; siblings at one depth reuse the same node, because each
     * subtree finishes before the next begins.
     */
    protected static class DrawingState {

        /**
         * Guarded by its own lock, so states can be taken and returned from any thread.
         */
        private static final List<DrawingState> sPool = new ArrayList<DrawingState>();

        protected Camera mCamera3d;
        protected RectF mCullingArea;
        protected Temps mTemps;
        protected DrawingState mNext;
        protected float mAlpha = 1.0f;

        public DrawingState() {
            mTemps = new Temps();
        }

        private DrawingState(Temps temps) {
            mTemps = temps;
        }

        /**
         * Builds poolSize nested states ahead of time, all sharing one set of scratch objects.
         */
        public DrawingState(int poolSize) {
            this();
            DrawingState last = this;
            for (int i = 0; i < poolSize; i++) {
                DrawingState item = new DrawingState(mTemps);
                last.mNext = item;
                last = item;
            }
        }

        /**
         * Scratch objects shared by the whole chain; draw loads the matrix into the canvas before
         * the children draw and reuse it.
         */
        protected static class Temps {
            protected Matrix mMatrix;
            protected RectF mRect;

            public Temps() {
                mMatrix = new Matrix();
                mRect = new RectF();
            }
        }

        /**
         * An inherited camera wins over the component's own, the component's culling area wins
         * over the inherited one, and alphas multiply: 0.8 inherited and 0.5 own give 0.4.
         */
        public final DrawingState createFrom(Component component) {
            if (mNext == null) {
                mNext = new DrawingState(mTemps);
            }
            mNext.mCamera3d = mCamera3d == null ? component.mCamera3d : mCamera3d;
            mNext.mCullingArea = component.mCullingArea != null ?
                    component.mCullingArea : mCullingArea;
            mNext.mAlpha = component.mAlpha * mAlpha;
            return mNext;
        }

        /**
         * Resets the camera and culling area but not the alpha.
         */
        public final void clear() {
            mCamera3d = null;
            mCullingArea = null;
        }

        /**
         * Reuses the most recently returned state, keeping its chain, or creates a new one when
         * the pool is empty.
         */
        public static final DrawingState obtain() {
            synchronized (sPool) {
                int last = sPool.size() - 1;
                if (last >= 0) {
                    return sPool.remove(last);
                }
            }
            return new DrawingState();
        }

        public static final void recycle(DrawingState state) {
            synchronized (sPool) {
                sPool.add(state);
            }
        }
    }
}
