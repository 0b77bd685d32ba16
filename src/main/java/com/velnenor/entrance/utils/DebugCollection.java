/*
 * Wraps an existing collection or list and forwards each call to it after checking that the caller
 * runs on a chosen thread, throwing IllegalStateException otherwise. The thread is set afterwards
 * through setAssertThread, which returns the wrapper for chaining. Until a thread is set, or while
 * it is null, no check is made. DebugList adds the List methods on the same wrapped object, which
 * it keeps in a second field of list type.
 */
package com.velnenor.entrance.utils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Collection with simple assertions.
 *
 * @param <E> The element type of the collection.
 */
public class DebugCollection<E> implements Collection<E> {

    /**
     * All state lives in the wrapped collection, so changes made to it directly skip the thread
     * check.
     */
    private final Collection<E> mCollection;

    /**
     * Package-private so that DebugList and its sub lists can set it directly; null turns the
     * check off.
     */
    Thread mAssertThread;

    /**
     * @param collection The underlying collection.
     * @throws NullPointerException If the provided collection is null.
     */
    DebugCollection(Collection<E> collection) {
        // Rejecting null here means every later delegating call has a collection to forward to.
        if (collection == null) {
            throw new NullPointerException();
        }
        mCollection = collection;
    }

    /**
     * Set what thread this collection asserts that it is being accessed from.
     * @param thread The thread to assert
     */
    public DebugCollection<E> setAssertThread(Thread thread) {
        mAssertThread = thread;
        return this;
    }

    @Override
    public int size() {
        assertConditions();
        return mCollection.size();
    }

    @Override
    public boolean isEmpty() {
        assertConditions();
        return mCollection.isEmpty();
    }

    @Override
    public boolean contains(Object object) {
        assertConditions();
        return mCollection.contains(object);
    }

    @Override
    public Object[] toArray() {
        assertConditions();
        return mCollection.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        assertConditions();
        return mCollection.toArray(array);
    }

    @Override
    public Iterator<E> iterator() {
        assertConditions();
        // The underlying iterator is returned as is, so hasNext, next and remove calls made on it
        // are not thread checked; only obtaining it is.
        return mCollection.iterator();
    }

    @Override
    public boolean add(E object) {
        assertConditions();
        return mCollection.add(object);
    }

    @Override
    public boolean remove(Object object) {
        assertConditions();
        return mCollection.remove(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        assertConditions();
        return mCollection.containsAll(collection);
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        assertConditions();
        return mCollection.addAll(collection);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        assertConditions();
        return mCollection.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        assertConditions();
        return mCollection.retainAll(collection);
    }

    @Override
    public void clear() {
        assertConditions();
        mCollection.clear();
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        assertConditions();
        s.defaultWriteObject();
    }

    void assertConditions() {
        // For example, with the assert thread named main, a call from a thread named worker fails
        // with "Wrong thread: worker. Must be run on main".
        if (mAssertThread != null && Thread.currentThread() != mAssertThread) {
            throw new IllegalStateException("Wrong thread: "
                    + Thread.currentThread().getName()
                    + ". Must be run on " + mAssertThread.getName());
        }
    }

    @Override
    public String toString() {
        assertConditions();
        return mCollection.toString();
    }

    /**
     * Debug list implementation with simple thread control assertions.
     *
     * @param <E> The element type of the list.
     */
    public static class DebugList<E> extends DebugCollection<E> implements List<E> {

        final List<E> list;

        /**
         * The same list is passed to super and also kept here, so both fields refer to one object
         * and the collection and list methods see the same contents.
         */
        public DebugList(List<E> list) {
            super(list);
            this.list = list;
        }

        /**
         * Set what thread this collection asserts that it is being accessed from.
         *
         * @param thread The thread to assert
         */
        public DebugList<E> setAssertThread(Thread thread) {
            // Overridden only to return DebugList, so a chained call on a new DebugList still
            // yields a List.
            mAssertThread = thread;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            assertConditions();
            // Equality and hash code follow the wrapped list, so a DebugList equals a plain list
            // holding the same elements in the same order. The base class does not override them
            // and keeps identity equality.
            return list.equals(o);
        }

        @Override
        public int hashCode() {
            assertConditions();
            return list.hashCode();
        }

        @Override
        public E get(int index) {
            assertConditions();
            return list.get(index);
        }

        @Override
        public E set(int index, E element) {
            assertConditions();
            return list.set(index, element);
        }

        @Override
        public void add(int index, E element) {
            assertConditions();
            list.add(index, element);
        }

        @Override
        public E remove(int index) {
            assertConditions();
            return list.remove(index);
        }

        @Override
        public int indexOf(Object o) {
            assertConditions();
            return list.indexOf(o);
        }

        @Override
        public int lastIndexOf(Object o) {
            assertConditions();
            return list.lastIndexOf(o);
        }

        @Override
        public boolean addAll(int index, Collection<? extends E> c) {
            assertConditions();
            return list.addAll(index, c);
        }

        @Override
        public ListIterator<E> listIterator() {
            assertConditions();
            // As with iterator, moves and edits made through the returned list iterator are not
            // checked.
            return list.listIterator();
        }

        @Override
        public ListIterator<E> listIterator(int index) {
            assertConditions();
            return list.listIterator(index);
        }

        @Override
        public List<E> subList(int start, int end) {
            assertConditions();
            // The sub list is wrapped again and given the same assert thread, so it is checked
            // like its parent. It stays a view backed by the wrapped list.
            DebugList<E> subList = new DebugList<E>(list.subList(start, end));
            subList.setAssertThread(mAssertThread);
            return subList;
        }
    }
}
