package com.velnenor.flix.components.modifiers;

import com.velnenor.flix.components.Component;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A modifier that can be added to several components at once and applies to all of them. The
 * components are held weakly, so {@link #getComponent(int)} returns null for one that has been
 * collected without being removed.
 */
public abstract class MultiComponentModifier extends ComponentModifier {

    protected final ArrayList<WeakReference<Component>> mComponents = new ArrayList<>(2);

    @Override
    public void addTo(Component component) {
        mComponents.add(new WeakReference<Component>(component));
        super.addTo(component);
    }

    @Override
    public void removeFrom(Component component) {
        for (int i = mComponents.size() - 1; i >= 0; i--) {
            Component c = mComponents.get(i).get();
            if (c == component || c == null) {
                mComponents.remove(i);
            }
        }
        super.removeFrom(component);
    }

    /**
     * @return the number of components this modifier is added to
     */
    public int getNbrComponents() {
        return mComponents.size();
    }

    /**
     * @return the component at the index, or null if it has been collected
     */
    public Component getComponent(int index) {
        return mComponents.get(index).get();
    }
}
