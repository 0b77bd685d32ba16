package com.velnenor.flix.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Pool for objects, used to reduce allocations and GC.
 *
 * @param <T>
 *            the class of objects managed by the pool
 */
public abstract class ObjectPool<T> {
    /**
     * Constant used by the constructor to indicate that the pool can grow
     * without a maximum limit.
     */
    public static final int INFINITE_MAX_SIZE = 0;

    /**
     * The pool is backed by a list. A maximum list size is specified to avoid
     * over allocating the list and avoiding expensive ArrayList grow
     * operations.
     */
    private static final int MAX_LIST_ALLOCATION = 4096;

    /** All recycled objects are kept in this ArrayList. */
    protected final List<T> mPool;

    /** The obtained objects count. */
    protected int mObtainedObjectCount;

    /** The maximum size to allow the object pool to grow to. */
    protected final int mMaxSize;

    /**
     * Create an object pool that can grow to any size. No preallocation is
     * done.
     */
    public ObjectPool() {
        // No preallocation and no size limit.
        this(0, INFINITE_MAX_SIZE);
    }

    /**
     * Create an object pool that can grow to any size.
     *
     * @param preallocatedSize
     *            if greater than zero the pool is preallocated with this many
     *            objects
     */
    public ObjectPool(int preallocatedSize) {
        this(preallocatedSize, INFINITE_MAX_SIZE);
    }

    /**
     * Create an object pool with an optional maximum size limit. The object
     * pool may or may not be preallocated with objects when a maximum size is
     * specified.
     *
     * @param preallocatedSize
     *            if greater than zero the pool is preallocated with this many
     *            objects
     * @param maxSize
     *            the maximum number of objects allowed in the pool, or
     *            INFINITE_MAX_SIZE if it can grow to any size
     */
    public ObjectPool(int preallocatedSize, int maxSize) {
        // Zero or any negative maxSize means the pool has no limit.
        if (maxSize > 0) {
            mMaxSize = maxSize;
            // Initial list capacity is the smaller of maxSize and 4096. For example, maxSize 100
            // gives 100 and maxSize 10000 gives 4096.
            if (maxSize < MAX_LIST_ALLOCATION) {
                mPool = new ArrayList<>(maxSize);
            } else {
                mPool = new ArrayList<>(MAX_LIST_ALLOCATION);
            }
        } else {
            mMaxSize = Integer.MAX_VALUE;
            mPool = new ArrayList<>();
        }
        // Preallocation ignores maxSize, so the pool can start larger than mMaxSize. In that case
        // recycle() drops objects until the pool falls below the limit. newInstance() runs here
        // from the base constructor, before any field initializers of a subclass.
        for (int i = 0; i < preallocatedSize; i++) {
            mPool.add(newInstance());
        }
    }

    /**
     * Create a new instance of the class managed by the object pool.
     *
     * @return a new instance
     */
    protected abstract T newInstance();

    /**
     * Get an instance from the pool. If the objects are Poolable then the
     * Poolable.onObtained() method is called. Derived classes may forward this
     * call to the object to Poolable objects.
     *
     * @return an instance from this pool.
     */
    public final T obtain() {
        T result = null;
        synchronized (mPool) {
            // The count grows on every obtain, including when a new instance has to be created, so
            // it tracks objects handed out.
            ++mObtainedObjectCount;
            int lastIndex = mPool.size() - 1;
            if (lastIndex >= 0) {
                // Taking from the end avoids shifting the ArrayList.
                result = mPool.remove(lastIndex);
            }
        }
        // The pool is empty here. newInstance() runs outside the lock.
        if (result == null) {
            result = newInstance();
        }
        // The subclass hook runs before the Poolable callback; recycle() uses the reverse order.
        onObtained(result);

        if (result instanceof Poolable) {
            ((Poolable)result).onObtained();
        }

        return result;
    }

    /**
     * Return an object to the pool. If the objects are Poolable then the
     * Poolable.onRecycled() method is called. Derived classes may forward this
     * call to the object to Poolable objects.
     *
     * @param object an instance to recycle
     */
    public final void recycle(T object) {
        // Rejecting null keeps the pool free of null entries, which obtain() would read as an
        // empty pool.
        if (object == null) {
            throw new IllegalArgumentException("Cannot recycle null objects.");
        }
        if (object instanceof Poolable) {
            ((Poolable) object).onRecycled();
        }
        onRecycled(object);
        synchronized (mPool) {
            // When the pool is full the object is dropped, but the obtained count still goes down.
            if (mPool.size() < mMaxSize) {
                mPool.add(object);
            }
            // The count drops for any non-null object passed in, whether or not it came from
            // obtain(), and it can go below zero.
            --mObtainedObjectCount;
        }
    }

    /** Get the number of objects currently obtained from the pool. */
    public int getObtainedObjectCount() {
        synchronized (mPool) {
            return mObtainedObjectCount;
        }
    }

    /**
     * Called when an object is obtained using obtain(). Derived classes may
     * override this implementation to reset the state of the object.
     *
     * @param object
     *            the object that was obtained from the object pool
     */
    protected void onObtained(T object) {
    };

    /**
     * Called when an object is returned to the pool using recycle(). Derived
     * classes may override this implementation to update the state of the
     * object.
     *
     * @param object
     *            the object that was recycled
     */
    protected void onRecycled(T object) {
    };

    /**
     * Create an ObjectPool using a basic anonymous implementation based on the
     * specified class.
     *
     * @param objectClass
     *            the class of objects managed by the pool
     * @return a new ObjectPool that only allocates and preallocates memory but
     *         performs no reset when the objects are recycled/obtained from the
     *         pool
     */
    public static <T> ObjectPool<T> create(Class<T> objectClass) {
        return create(objectClass, 0, INFINITE_MAX_SIZE);
    }

    /**
     * Create an ObjectPool using a basic anonymous implementation based on the
     * specified class.
     *
     * @param objectClass
     *            the class of objects managed by the pool
     * @param preallocatedSize
     *            if greater than zero the pool is preallocated with this many
     *            objects
     * @return a new ObjectPool that only allocates and preallocates memory but
     *         performs no reset when the objects are recycled/obtained from the
     *         pool
     */
    public static <T> ObjectPool<T> create(Class<T> objectClass, int preallocatedSize) {
        return create(objectClass, preallocatedSize, INFINITE_MAX_SIZE);
    }

    /**
     * Create an ObjectPool using a basic anonymous implementation based on the
     * specified class.
     *
     * @param objectClass
     *            the class of objects managed by the pool
     * @param maxSize
     *            the maximum number of objects allowed in the pool, or
     *            INFINITE_MAX_SIZE if it can grow to any size
     * @param preallocatedSize
     *            if greater than zero the pool is preallocated with this many
     *            objects
     * @return a new ObjectPool that only allocates and preallocates memory but
     *         performs no reset when the objects are recycled/obtained from the
     *         pool
     */
    public static <T> ObjectPool<T> create(final Class<T> objectClass,
            int preallocatedSize,
            int maxSize) {
        // Instances are made with Class.newInstance(), so the class needs an accessible
        // no-argument constructor. Any failure is rethrown wrapped in a RuntimeException.
        return new ObjectPool<T>(preallocatedSize, maxSize) {
            @Override
            protected T newInstance() {
                try {
                    return objectClass.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    /**
     * Interface for objects that may be managed by an ObjectPool.
     */
    public interface Poolable {
        /**
         * Called when an object is removed from the pool.
         */
        void onObtained();

        /**
         * Called when an object is returned to the pool.
         */
        void onRecycled();
    }
}
