package com.velnenor.entrance.utils.preloader;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A {@link PreloaderResourceGroup} is a set of one or many individual {@link PreloaderResource}
 * instances kept together as one node in the preloader hierarchy.
 */
public class PreloaderResourceGroup<T> extends PreloaderResource<T> {
    
    /**
     * List of all added and not removed children.
     */
    protected ArrayList<PreloaderResource<?>> mChildren = new ArrayList<PreloaderResource<?>>();
    
    /**
     * Pending children to add to the hierarchy on the next hierarchy update.
     */
    protected ArrayList<PreloaderResource<?>> mChildrenToAdd = new ArrayList<PreloaderResource<?>>();
    
    /**
     * Pending children to remove from the hierarchy on the next hierarchy update.
     */
    protected ArrayList<PreloaderResource<?>> mChildrenToRemove = new ArrayList<PreloaderResource<?>>();
    
    /**
     * mChildrenLock guards mChildren only. The two pending lists are guarded by their own
     * monitors. Where both are taken, the monitor is taken first and the lock second, in both
     * clear() and updateHierarchy().
     */
    protected ReentrantReadWriteLock mChildrenLock = new ReentrantReadWriteLock();
    
    public PreloaderResourceGroup(T item) {
        super(item);
    }
    
    /**
     * The {@link PreloaderResourceGroup} notifies loaded on this level directly when asked to load.
     */
    @Override
    public final void onLoadResource(Preloader preloader, PreloaderResource<T> resource) { 
        // A group has no item of its own to load, so it reports itself loaded as soon as loading
        // is requested.
        notifyLoaded();
    }
    
    @Override
    public final void onUnloadResource(Preloader preloader, PreloaderResource<T> resource){ 
    }
    
    @Override
    public final void onAbortResourceLoading(Preloader preloader, PreloaderResource<T> resource) { 
    }
    
    /**
     * Adds a resource to the hierarchy. A resource can only exist as a descendant of a 
     * single parent {@link PreloaderResourceGroup}, thus adding a resource that already has a parent
     * will throw a {@link IllegalStateException}.
     * @param child A {@link PreloaderResource} instance to add to this group.
     */
    public void add(PreloaderResource<?> child) {
        if(child == null) {
            throw new IllegalArgumentException("Cannot add a null child.");
        }
        
        if(child.mParentResource != null) {
            throw new IllegalStateException("Resource already has a parent. Resource: " + child);
        }
        
        // The child is only queued here. It joins mChildren, and is counted by
        // getNbrChildResources(), after the next updateHierarchy().
        synchronized (mChildrenToAdd) {
            mChildrenToAdd.add(child);
        }
        
        // The parent is set at once, so adding the same child a second time throws even before the
        // queue is applied.
        child.mParentResource = this;
        child.mPreloader = mPreloader;
        if (mPreloader!=null) {
            mPreloader.onUpdateHierarchy();
        }
    }
    
    /**
     * Removes a resource from the hierarchy. The resource will not be a part of this 
     * {@link PreloaderResourceGroup} after the next hierarchy update.
     * @param child The {@link PreloaderResource} to remove; {@code null} is ignored.
     */
    public void remove(PreloaderResource<?> child) {
        if (child == null) {
            return;
        }
        
        synchronized (mChildrenToRemove) {
            mChildrenToRemove.add(child);
        }
        // The parent is cleared at once, but the child stays in mChildren until the next
        // updateHierarchy().
        child.mParentResource = null;
        
        if (mPreloader != null) {
            mPreloader.onUpdateHierarchy();
        }
    }
    
    /**
     * Clears the group of all children. The resources will not be a part of this 
     * {@link PreloaderResourceGroup} after the next hierarchy update.
     */
    public void clear() {
        // Only children already applied to mChildren are queued for removal. Children still
        // waiting in mChildrenToAdd are untouched and will be added on the next update.
        boolean cleared = false;
        synchronized (mChildrenToRemove) {
            mChildrenLock.readLock().lock();
            
            if (!mChildren.isEmpty()) {
                for (int i = 0; i < mChildren.size(); i++) {
                    PreloaderResource<?> child = mChildren.get(i);
                    mChildrenToRemove.add(child);
                    child.mParentResource = null;
                    child.mPreloader = null; 
                    cleared = true;
                }
            }
            mChildrenLock.readLock().unlock();
        }
        
        // An empty group leaves cleared false, so clearing it requests no hierarchy update.
        if(mPreloader!=null && cleared) {
            mPreloader.onUpdateHierarchy();
        }
    }

    /**
     * Package-private access lets callers hold this group's read lock while walking its children
     * with getChildResource().
     */
    ReentrantReadWriteLock.ReadLock getReadLock() {
        return mChildrenLock.readLock();
    }
    
    /**
     * Adds are applied before removes. A child added and then removed between two updates
     * therefore gets onResourceAdded and then onResourceRemoved in the same pass.
     */
    void updateHierarchy() {
        
        PreloaderResource<?> resource;
        synchronized (mChildrenToAdd) {
            int nbrChildrenToAdd = mChildrenToAdd.size();
            if (nbrChildrenToAdd != 0) {
                
                setCached(false);
                
                for (int i = 0; i < nbrChildrenToAdd; i++) {
                    resource = mChildrenToAdd.get(i);
                    // The write lock is taken once per child, so a reader may see only part of a
                    // batch of new children.
                    mChildrenLock.writeLock().lock();
                    mChildren.add(resource);
                    mChildrenLock.writeLock().unlock();
                    
                    // A child's preloader is only (re)assigned when this group already has one.
                    if (mPreloader != null) {
                        resource.mPreloader = mPreloader;
                        mPreloader.onResourceAdded(resource);
                    }
                }
                mChildrenToAdd.clear();
            }
        }

        synchronized (mChildrenToRemove) {
            if (!mChildrenToRemove.isEmpty()) {
                
                for (int i = 0; i < mChildrenToRemove.size(); i++) {
                    resource = mChildrenToRemove.get(i);
                    
                    mChildrenLock.writeLock().lock();
                    // This is false for a child that is not in mChildren, such as one removed
                    // twice or one still only pending. No callback or recursion happens for it.
                    boolean success = mChildren.remove(resource);
                    mChildrenLock.writeLock().unlock();
                    if (success) {
                        if (mPreloader != null) {
                            mPreloader.onResourceRemoved(resource);
                        }
                        // Removing a subgroup also detaches its whole subtree, calling
                        // onResourceRemoved for each descendant.
                        if (resource instanceof PreloaderResourceGroup) {
                            ((PreloaderResourceGroup<?>)resource).removeDescendantsRecursive();
                        }
                    }
                }
                mChildrenToRemove.clear();
            }
        }
        
        // The read lock is held while recursing. Each child group takes its own lock, so this
        // group's list cannot change under the loop.
        mChildrenLock.readLock().lock();
        // Recursive update of children
        int nbrChildren = mChildren.size();
        for (int i = 0; i < nbrChildren; i++) {
            if (mChildren.get(i) instanceof PreloaderResourceGroup) {
                ((PreloaderResourceGroup<?>) mChildren.get(i)).updateHierarchy();
            }
        }
        mChildrenLock.readLock().unlock();
    }
    
    /**
     * This empties the group's children immediately instead of queueing them. It requests a
     * hierarchy update first, but only when there is something to remove.
     */
    protected void removeDescendantsRecursive() {
        PreloaderResource<?> child = null;
        
        int nbrChildren = getNbrChildResources();
        if (nbrChildren != 0) {
            if (mPreloader != null) {
                mPreloader.onUpdateHierarchy();
            }
        }

        // The loop walks from the last index down, so each remove(i) never shifts a child that has
        // not yet been visited.
        for (int i = nbrChildren - 1; i >= 0; i--) {
            mChildrenLock.writeLock().lock();
            child = mChildren.remove(i);
            mChildrenLock.writeLock().unlock();
            
            if (child != null) {
                child.mParentResource = null;
                if (mPreloader != null) {
                    mPreloader.onResourceRemoved(child);
                }
                if (child instanceof PreloaderResourceGroup) {
                    ((PreloaderResourceGroup<?>)child).removeDescendantsRecursive();
                }
            }
        }
    }
    
    /**
     * Checks if the {@link PreloaderResourceGroup} has any children. 
     * @return Returns if the group has child resources or not.
     */
    public boolean hasChildResources() {
        return getNbrChildResources() != 0;
    }

    /**
     * Returns the number of child resources currently added to this instance. 
     * @return Returns number of child resources.
     */
    public int getNbrChildResources() {
        mChildrenLock.readLock().lock();
        try {
            return mChildren.size();
        } finally {
            mChildrenLock.readLock().unlock();
        }
    }
    
    /**
     * Retrieves the child resource at the specified index.
     * @param index Index of the child resource to be retrieved.
     * @return {@link PreloaderResource} At the given index.
     */
    public PreloaderResource<?> getChildResource(int index) {
        // An index outside 0 to getNbrChildResources() - 1 throws IndexOutOfBoundsException from
        // ArrayList.
        mChildrenLock.readLock().lock();
        try {
            return mChildren.get(index);  
        } finally {
            mChildrenLock.readLock().unlock();
        }
    }

}
