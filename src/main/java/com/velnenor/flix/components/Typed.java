package com.velnenor.flix.components;

import java.util.Iterator;

/**
 * Holder of typed components.
 */
public final class Typed {

    private Typed() {
    }

    /**
     * A component whose children are all of one type, so they can be read without casts.
     *
     * @param <T> the type of the children.
     */
    public static class Component<T extends com.velnenor.flix.components.Component>
            extends com.velnenor.flix.components.Component {

        protected final Class<T> mType;

        public Component(Scene scene, Class<T> type) {
            super(scene);
            mType = type;
        }

        @Override
        public T getChild(int position) {
            return mType.cast(super.getChild(position));
        }

        @Override
        public T getFirstChild() {
            return getChild(0);
        }

        @Override
        public T getLastChild() {
            return getChild(getNbrChildren() - 1);
        }

        /**
         * Iterates over the children, typed. Like {@link #iterator()}, the children are counted
         * when the iteration starts.
         */
        public Iterable<T> iteratorTyped() {
            return new Iterable<T>() {
                @Override
                public Iterator<T> iterator() {
                    return Component.this.iterator(mType);
                }
            };
        }
    }
}
