/*
 * Posts a SortChangedEvent on PushEventBus with the sort field and label held by the clicked
 * item's listener.
 */
package com.aldevex.widgets;

import com.aldevex.events.PushEventBus;
import com.aldevex.util.SortUtil;

class SortEventRunnable implements Runnable {
    final SortItemClickListener clickListener;
    
    SortEventRunnable(SortItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        PushEventBus.post(new SortUtil.SortChangedEvent(this.clickListener.sortField, this.clickListener.label));
    }
}
