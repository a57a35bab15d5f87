/*
 * Moves event handling onto the Android main thread: handle posts a Runnable to a Handler bound to
 * the main looper, and that Runnable later passes each non-null event to the base class handler.
 */
package com.elvevo.core.admin;

import android.os.Handler;
import android.os.Looper;

import com.elvevo.core.common.contracts.CoreAPIListener;

class AndroidListener  extends AdminListenerBase {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    AndroidListener() {
    }

    AndroidListener(CoreAPIListener listener) {
        super(listener);
    }

    @Override
    void handle(Event e) {
        // dispatch to the main thread
        mHandler.post(new UIUpdater(e));
    }

    class UIUpdater implements Runnable {
        Event event;

        UIUpdater(Event event) {
            this.event = event;
        }

        @Override
        public void run() {
            updateResultsInUi(event);
        }
    }

    private void updateResultsInUi(Event event) {
        // Calls the base implementation, not this class's override, so the event is handled here
        // rather than posted again.
        if (event != null)
            super.handle(event);
    }
}
