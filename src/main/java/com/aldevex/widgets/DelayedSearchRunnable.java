/*
 * Delivers one debounced search: when run on the handler, it passes the typed text to the
 * watcher's listener and marks no search as pending.
 */
package com.aldevex.widgets;

class DelayedSearchRunnable implements Runnable {
    final SearchTextWatcher searchWatcher;
    final CharSequence text;
    
    DelayedSearchRunnable(SearchTextWatcher watcher, CharSequence text) {
        this.searchWatcher = watcher;
        this.text = text;
    }

    @Override
    public void run() {
        // toString is taken when the runnable runs, not when it was posted.
        this.searchWatcher.listener.onSearch(this.text.toString());
        this.searchWatcher.pending = false;
    }
}
