/*
 * Keeps one list of listeners per kind of event for a component and passes each event on to those
 * listeners. Each kind has an ArrayList plus a separate count, and the package-private notify
 * methods loop up to that count, calling listeners in the order they were added. Hierarchy events
 * can take a second path. A listener that implements HierarchyChangeListener.Recursive gets one
 * callback for each component in the subtree when the affected component has children. Two queues,
 * created when first needed, hold those flattened subtrees while dispatch runs, and they also take
 * in nested recursive notifications raised from inside a callback.
 */
package com.velnenor.flix.components;

import java.util.ArrayList;
import java.util.List;

public class ComponentListeners {

    /**
     * Each list holds listeners in the order they were added. The same instance may be added more
     * than once and is then called once for each entry; the initial capacity of 2 only sizes the
     * backing array.
     */
    protected final List<ChangeListener> mChangeListeners = new ArrayList<ChangeListener>(2);
    protected final List<ComponentListener> mComponentListeners = new ArrayList<ComponentListener>(2);
    protected final List<HierarchyChangeListener> mHierarchyChangeListeners = new ArrayList<HierarchyChangeListener>(2);
    protected final List<VisibilityChangeListener> mVisibilityChangeListeners = new ArrayList<VisibilityChangeListener>(2);
    protected final List<BoundsChangeListener> mBoundsChangeListeners = new ArrayList<BoundsChangeListener>(2);

    /**
     * Each count tracks the size of its list: add always increments it, and remove decrements it
     * only when the list actually held the listener, so removing an unregistered listener leaves
     * the count unchanged.
     */
    protected int mNbrChangeListeners;
    protected int mNbrComponentListeners;
    protected int mNbrHierarchyChangeListeners;
    protected int mNbrVisibilityChangeListeners;
    protected int mNbrBoundsChangeListeners;

    /**
     * Created on the first recursive dispatch and reused after that; a queue is non-empty only
     * while a recursive dispatch is running, which is how re-entrant calls are detected.
     */
    protected List<Component> mAddedRecursiveQueue;
    protected List<Component> mRemovedRecursiveQueue;

    /**
     * Receives changes to single properties of a component, each callback carrying the new value.
     */
    public interface ChangeListener {
        void onNameChanged(Component component, String name);
        void onIdChanged(Component component, int id);
        void onPropertySet(Component component, Object key, Object value);
        void onPropertyRemoved(Component component, Object key, Object value);
        void onOrderChanged(Component component, float order);
        void onAlphaChanged(Component component, float alpha);
        void onSizeChanged(Component component, float width, float height);
        void onIsVisibleChanged(Component component, boolean isVisible);
        void onIsSetToVisibleChanged(Component component, boolean isSetToVisible);

        /**
         * Empty implementations, so a subclass overrides only the callbacks it needs.
         */
        public static abstract class Adapter implements ChangeListener {
            @Override public void onNameChanged(Component component, String name) {}
            @Override public void onIdChanged(Component component, int id) {}
            @Override public void onAlphaChanged(Component component, float alpha) {}
            @Override public void onOrderChanged(Component component, float order) {}
            @Override public void onPropertySet(Component component, Object key, Object value) {}
            @Override public void onPropertyRemoved(Component component, Object key, Object value) {}
            @Override public void onSizeChanged(Component component, float width, float height) {}
            @Override public void onIsVisibleChanged(Component component, boolean isVisible) {}
            @Override public void onIsSetToVisibleChanged(Component component, boolean isSetToVisible) {}
        }
    }

    /**
     * Unlike the other listeners, these callbacks receive only the parent or scene, not the
     * component itself.
     */
    public interface ComponentListener {
        public void onAddedTo(Component parent);
        public void onRemovedFrom(Component parent);
        public void onAddedToScene(Scene scene);
        public void onRemovedFromScene(Scene scene);

        public static class Adapter implements ComponentListener {
            @Override public void onAddedTo(Component parent) {}
            @Override public void onRemovedFrom(Component parent) {}
            @Override public void onAddedToScene(Scene scene) {}
            @Override public void onRemovedFromScene(Scene scene) {}
        }
    }

    /**
     * Reports a component being attached to or detached from a parent; see notifyComponentAdded
     * for how Recursive implementations are treated instead.
     */
    public interface HierarchyChangeListener {
        void onComponentAdded(Component component, Component parent);
        void onComponentRemoved(Component component, Component parent);

        /**
         * Marker subtype with no extra methods: implementing it is enough to switch
         * notifyComponentAdded and notifyComponentRemoved to one callback per descendant.
         */
        public static interface Recursive extends HierarchyChangeListener {
            /**
             * Gives a Recursive listener the same empty defaults as the plain adapter, so
             * extending it opts into subtree dispatch without overriding anything.
             */
            public static abstract class Adapter extends HierarchyChangeListener.Adapter
                    implements HierarchyChangeListener.Recursive {
            }
        }

        public static abstract class Adapter implements HierarchyChangeListener {
            @Override public void onComponentAdded(Component component, Component parent) {}
            @Override public void onComponentRemoved(Component component, Component parent) {}
        }
    }

    public interface VisibilityChangeListener {
        void onVisibilityChanged(Component component, boolean visibleOnScreen);

        public static abstract class Adapter implements VisibilityChangeListener {
            @Override public void onVisibilityChanged(Component component, boolean visibleOnScreen) {}
        }
    }

    public interface BoundsChangeListener {
        void onSizeChanged(Component component, float width, float height);

        public static abstract class Adapter implements BoundsChangeListener {
            @Override public void onSizeChanged(Component component, float width, float height) {}
        }
    }

    /**
     * No null or duplicate check is made: the listener is appended and counted as given.
     */
    public void addListener(ChangeListener listener) {
        mChangeListeners.add(listener);
        ++mNbrChangeListeners;
    }

    /**
     * ArrayList.remove(Object) drops only the first equal entry, so a listener added twice needs
     * two removals before it stops being notified.
     */
    public void removeListener(ChangeListener listener) {
        if (mChangeListeners.remove(listener)) {
            --mNbrChangeListeners;
        }
    }

    public void addListener(ComponentListener listener) {
        mComponentListeners.add(listener);
        ++mNbrComponentListeners;
    }

    public void removeListener(ComponentListener listener) {
        if (mComponentListeners.remove(listener)) {
            --mNbrComponentListeners;
        }
    }

    public void addListener(HierarchyChangeListener listener) {
        mHierarchyChangeListeners.add(listener);
        ++mNbrHierarchyChangeListeners;
    }

    public void removeListener(HierarchyChangeListener listener) {
        if (mHierarchyChangeListeners.remove(listener)) {
            --mNbrHierarchyChangeListeners;
        }
    }

    public void addListener(VisibilityChangeListener listener) {
        mVisibilityChangeListeners.add(listener);
        ++mNbrVisibilityChangeListeners;
    }

    public void removeListener(VisibilityChangeListener listener) {
        if (mVisibilityChangeListeners.remove(listener)) {
            --mNbrVisibilityChangeListeners;
        }
    }

    public void addListener(BoundsChangeListener listener) {
        mBoundsChangeListeners.add(listener);
        ++mNbrBoundsChangeListeners;
    }

    public void removeListener(BoundsChangeListener listener) {
        if (mBoundsChangeListeners.remove(listener)) {
            --mNbrBoundsChangeListeners;
        }
    }

    void notifyNameChanged(Component component, String name) {
        // The bound is read again on each pass, so a listener added from inside a callback raises
        // the count and is also called in this same pass.
        for (int i = 0; i < mNbrChangeListeners; ++i) {
            mChangeListeners.get(i).onNameChanged(component, name);
        }
    }

    void notifyIdChanged(Component component, int id) {
        for (int i = 0; i < mNbrChangeListeners; ++i) {
            mChangeListeners.get(i).onIdChanged(component, id);
        }
    }

    void notifyPropertySet(Component component, Object key, Object value) {
        for (int i = 0; i < mNbrChangeListeners; ++i) {
            mChangeListeners.get(i).onPropertySet(component, key, value);
        }
    }

    void notifyPropertyRemoved(Component component, Object key, Object value) {
        for (int i = 0; i < mNbrChangeListeners; ++i) {
            mChangeListeners.get(i).onPropertyRemoved(component, key, value);
        }
    }

    void notifyOrderSet(Component component, float order) {
        for (int i = 0; i < mNbrChangeListeners; ++i) {
            mChangeListeners.get(i).onOrderChanged(component, order);
        }
    }

    void notifyAlphaChanged(Component component, float alpha) {
        for (int i = 0; i < mNbrChangeListeners; ++i) {
            mChangeListeners.get(i).onAlphaChanged(component, alpha);
        }
    }

    void notifyIsVisibleChanged(Component component, boolean isVisible) {
        for (int i = 0; i < mNbrChangeListeners; ++i) {
            mChangeListeners.get(i).onIsVisibleChanged(component, isVisible);
        }
    }

    void notifyIsSetToVisibleChanged(Component component, boolean isSetToVisible) {
        for (int i = 0; i < mNbrChangeListeners; ++i) {
            mChangeListeners.get(i).onIsSetToVisibleChanged(component, isSetToVisible);
        }
    }

    void notifyAddedTo(Component parent) {
        for (int i = 0; i < mNbrComponentListeners; ++i) {
            mComponentListeners.get(i).onAddedTo(parent);
        }
    }

    void notifyRemovedFrom(Component parent) {
        for (int i = 0; i < mNbrComponentListeners; ++i) {
            mComponentListeners.get(i).onRemovedFrom(parent);
        }
    }

    void notifyAddedToScene(Scene scene) {
        for (int i = 0; i < mNbrComponentListeners; ++i) {
            mComponentListeners.get(i).onAddedToScene(scene);
        }
    }

    void notifyRemovedFromScene(Scene scene) {
        for (int i = 0; i < mNbrComponentListeners; ++i) {
            mComponentListeners.get(i).onRemovedFromScene(scene);
        }
    }

    protected void notifyComponentAdded(Component component, Component parent) {
        for (int i = 0; i < mNbrHierarchyChangeListeners; ++i) {
            HierarchyChangeListener listener = mHierarchyChangeListeners.get(i);
            // Subtree dispatch applies only to a Recursive listener whose component has children.
            // A leaf, or any plain listener, gets a single call with the real parent, while in
            // subtree dispatch every callback, the root's included, gets a null parent.
            if (listener instanceof HierarchyChangeListener.Recursive && component.hasChildren()) {
                notifyComponentAddedRecursive((HierarchyChangeListener.Recursive) listener, component);
            } else {
                listener.onComponentAdded(component, parent);
            }
        }
    }

    protected void notifyComponentRemoved(Component component, Component parent) {
        for (int i = 0; i < mNbrHierarchyChangeListeners; ++i) {
            HierarchyChangeListener listener = mHierarchyChangeListeners.get(i);
            if (listener instanceof HierarchyChangeListener.Recursive && component.hasChildren()) {
                notifyComponentRemovedRecursive((HierarchyChangeListener.Recursive) listener, component);
            } else {
                listener.onComponentRemoved(component, parent);
            }
        }
    }

    /**
     * Flattens the subtree into mAddedRecursiveQueue and reports each entry to the listener. For a
     * root R with children A (which has child A1) and B, the queue becomes R, A, A1, B, and the
     * listener sees onComponentAdded in that order, each with a null parent.
     */
    protected void notifyComponentAddedRecursive(HierarchyChangeListener.Recursive listener, Component component) {
        if (mAddedRecursiveQueue == null) {
            mAddedRecursiveQueue = new ArrayList<Component>();
        }
        // An empty queue means no recursive dispatch is running. If one is running, this call only
        // appends its subtree; the outer loop, which reads size() again on each pass, then
        // delivers those entries through the outer call's listener.
        boolean isFirst = mAddedRecursiveQueue.isEmpty();
        putInRecursiveQueue(component, mAddedRecursiveQueue);
        if (isFirst) {
            for (int j = 0; j < mAddedRecursiveQueue.size(); ++j) {
                listener.onComponentAdded(mAddedRecursiveQueue.get(j), null);
                // Nulling the slot drops the queue's reference to a component once it has been
                // reported. The clear() that follows leaves the queue empty, so the next call
                // counts as first again.
                mAddedRecursiveQueue.set(j, null);
            }
            mAddedRecursiveQueue.clear();
        }
    }

    /**
     * Same steps as notifyComponentAddedRecursive but on its own queue, so removal and addition
     * dispatches nest independently of each other. The pre-order flattening, the null parent and
     * the re-entrant append all apply here as well.
     */
    protected void notifyComponentRemovedRecursive(HierarchyChangeListener.Recursive listener, Component component) {
        if (mRemovedRecursiveQueue == null) {
            mRemovedRecursiveQueue = new ArrayList<Component>();
        }
        boolean isFirst = mRemovedRecursiveQueue.isEmpty();
        putInRecursiveQueue(component, mRemovedRecursiveQueue);
        if (isFirst) {
            for (int j = 0; j < mRemovedRecursiveQueue.size(); ++j) {
                listener.onComponentRemoved(mRemovedRecursiveQueue.get(j), null);
                mRemovedRecursiveQueue.set(j, null);
            }
            mRemovedRecursiveQueue.clear();
        }
    }

    /**
     * Depth-first pre-order: a component is appended before its children, and the children are
     * visited in index order. The recursion goes as deep as the subtree, one call per level.
     */
    protected void putInRecursiveQueue(Component component, List<Component> queue) {
        queue.add(component);
        for (int i = 0, n = component.getNbrChildren(); i < n; i++) {
            Component child = component.getChild(i);
            putInRecursiveQueue(child, queue);
        }
    }

    /**
     * Uses the same loop bounded by a count as the other notify methods, but over the visibility
     * list only.
     */
    void notifyVisibilityChanged(Component component, boolean visibleOnScreen) {
        for (int i = 0; i < mNbrVisibilityChangeListeners; ++i) {
            mVisibilityChangeListeners.get(i).onVisibilityChanged(component, visibleOnScreen);
        }
    }

    /**
     * Only BoundsChangeListeners are called here; this method does not invoke a registered
     * ChangeListener's own onSizeChanged.
     */
    void notifySizeChanged(Component component, float width, float height) {
        for (int i = 0; i < mNbrBoundsChangeListeners; ++i) {
            mBoundsChangeListeners.get(i).onSizeChanged(component, width, height);
        }
    }
}
