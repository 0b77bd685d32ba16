package com.velnenor.runtimeskinning;

import android.os.RemoteException;

/**
 * Keeps the exception of a reflective call that must not throw, so the caller can raise it
 * afterwards, as a RemoteException, where it is ready to handle it.
 */
class ExceptionHandler {

    private Throwable mThrowable;

    void handle(Throwable throwable) {
        mThrowable = throwable;
    }

    /**
     * Throws what was kept, if anything.
     */
    void reThrow() throws RemoteException {
        if (mThrowable != null) {
            RemoteException e = new RemoteException(mThrowable.toString());
            e.initCause(mThrowable);
            throw e;
        }
    }
}
