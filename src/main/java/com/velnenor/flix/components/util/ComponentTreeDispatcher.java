package com.velnenor.flix.components.util;

import com.velnenor.flix.components.Component;

/**
 * Calls a {@link Call} on every component of a tree, depth first, a parent before its children.
 * Each parent's children are read before they are called, so a call may add or remove components
 * without disturbing the walk.
 */
public final class ComponentTreeDispatcher {

    private ComponentTreeDispatcher() {
    }

    /**
     * @param root the first component called
     * @param call the call to make on each component
     * @param params passed on to every call
     */
    public static void dispatch(Component root, Call call, Object... params) {
        call.execute(root, params);
        int nbrChildren = root.getNbrChildren();
        if (nbrChildren == 0) {
            return;
        }
        Component[] children = new Component[nbrChildren];
        for (int i = 0; i < nbrChildren; i++) {
            children[i] = root.getChild(i);
        }
        for (Component child : children) {
            dispatch(child, call, params);
        }
    }

    public interface Call {
        void execute(Component component, Object... state);
    }
}
