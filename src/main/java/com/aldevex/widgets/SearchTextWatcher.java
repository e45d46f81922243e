/*
 * Debounces search input. Each text change cancels any queued search and, when the text has three
 * or more characters, queues a new one 200 ms later on the ProgressEditText's handler. Shorter
 * text ends the search, calling onCleared if one was under way.
 */
package com.aldevex.widgets;

import android.text.Editable;
import android.text.TextWatcher;

class SearchTextWatcher implements TextWatcher {
    final ProgressEditText progressEditText;
    final ProgressEditText.SearchListener listener;
    boolean pending;
    
    SearchTextWatcher(ProgressEditText progressEditText, ProgressEditText.SearchListener listener) {
        this.progressEditText = progressEditText;
        this.listener = listener;
    }

    @Override
    public void afterTextChanged(Editable s) { }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(this.pending) {
            this.progressEditText.handler.removeCallbacksAndMessages(null);
        }
        // Example: typing "a", "ab", "abc", "abcd" quickly queues a search at "abc", then replaces
        // it at "abcd", so onSearch gets "abcd" once.
        if(s.length() >= 3) {
            this.progressEditText.handler.postDelayed(new DelayedSearchRunnable(this, s), 200L);
            this.pending = true;
            this.progressEditText.searching = true;
        } else {
            if(this.progressEditText.searching) {
                this.listener.onCleared();
            }
            this.pending = false;
            this.progressEditText.searching = false;
        }
    }
}
