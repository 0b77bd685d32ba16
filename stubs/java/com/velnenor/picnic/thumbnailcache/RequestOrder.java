/*
 * Stand-in for the Picnic image cache library (com.velnenor.picnic), which is not available.
 * Written from the calls of storage.EntranceImageHandler: only the members it uses.
 */
package com.velnenor.picnic.thumbnailcache;

import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The order in which queued requests are served.
 */
public class RequestOrder {

    /**
     * A queued request.
     */
    public static class RequestInfo {
        /** The request object that the client set on the request. */
        public final Object mRequestObject;
        public final long mId;
        public final Object mRequest;

        public RequestInfo(long id, Object request, Object requestObject) {
            mId = id;
            mRequest = request;
            mRequestObject = requestObject;
        }
    }

    private final PriorityBlockingQueue<RequestInfo> mQueue;

    private RequestOrder(PriorityBlockingQueue<RequestInfo> queue) {
        mQueue = queue;
    }

    /**
     * Requests are served in the order the comparator gives (least first).
     */
    public static RequestOrder createPriorityQueue(Comparator<RequestInfo> comparator) {
        return new RequestOrder(new PriorityBlockingQueue<RequestInfo>(16, comparator));
    }

    public void add(RequestInfo info) {
        mQueue.add(info);
    }

    /**
     * @return the next request, or null if none came within the timeout
     */
    public RequestInfo poll(long timeoutMillis) throws InterruptedException {
        return mQueue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * @return true if the request was still queued and is now removed
     */
    public boolean remove(long id) {
        Iterator<RequestInfo> it = mQueue.iterator();
        while (it.hasNext()) {
            RequestInfo info = it.next();
            if (info.mId == id) {
                return mQueue.remove(info);
            }
        }
        return false;
    }

    public void clear() {
        mQueue.clear();
    }
}
