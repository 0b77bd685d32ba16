package com.velnenor.flix.components.modifiers;

import com.velnenor.flix.components.Component;

/**
 * A modifier changes how a component looks or behaves while it is added to it, for example
 * through its paint's color filter or by listening to its changes.
 * {@link Component#addModifier(ComponentModifier)} calls {@link #addTo(Component)} and
 * {@link Component#removeModifier(ComponentModifier)} calls {@link #removeFrom(Component)}.
 * <p>
 * Modifiers with an amount, such as a fade between two colour filters, take it through
 * {@link #apply(float)}, from 0 (start) to 1 (end).
 */
public abstract class ComponentModifier {

    protected Component mTarget;

    /**
     * Called by the component when the modifier is added to it.
     */
    public void addTo(Component component) {
        mTarget = component;
        onAddedTo(component);
    }

    /**
     * Called by the component when the modifier is removed from it.
     */
    public void removeFrom(Component component) {
        onRemovedFrom(component);
        if (mTarget == component) {
            mTarget = null;
        }
    }

    /**
     * @return the component this modifier was last added to, or null once removed
     */
    public Component getTarget() {
        return mTarget;
    }

    protected void onAddedTo(Component component) {
    }

    protected void onRemovedFrom(Component component) {
    }

    /**
     * Applies the start state, the same as apply(0).
     */
    public void apply() {
        apply(0);
    }

    /**
     * Applies the modification at the given amount.
     *
     * @param amount from 0 (start) to 1 (end)
     */
    public abstract void apply(float amount);
}
