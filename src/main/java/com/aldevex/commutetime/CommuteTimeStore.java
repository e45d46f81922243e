/*
 * Persists commute times in shared preferences as Gson JSON under keys CT_0 to CT_2, each key
 * taken from the commute time's own index. Loading walks the indexes up to the highest stored key
 * and skips entries that are absent or unreadable. saveAll clears the stored keys before rewriting
 * the given list. The store is one lazily created instance whose public methods are synchronized.
 */
package com.aldevex.commutetime;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.aldevex.BaseApplication;
import com.aldevex.commute.models.CommuteTime;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import timber.log.Timber;

public class CommuteTimeStore {

    private final SharedPreferences preferences;
    private static CommuteTimeStore instance = null;

    private CommuteTimeStore() {
        preferences = BaseApplication.getPreferences();
    }

    public static CommuteTimeStore getInstance() {
        if(instance == null) {
            instance = new CommuteTimeStore();
        }
        return instance;
    }

    /**
     * Scans down from CT_2 and returns one past the highest present index, so keys CT_0 and CT_2
     * alone give 3, not 2.
     */
    public synchronized int getStoredCount() {
        for (int i = 3; i > 0; --i) {
            if (preferences.contains(keyFor(i-1))) {
                return i;
            }
        }
        return 0;
    }

    public synchronized List<CommuteTime> loadAll() {
        List<CommuteTime> saved = new ArrayList<>();
        // Gaps below the highest key load as null and are skipped, so the list can be shorter than
        // the stored count.
        for (int i = 0; i < getStoredCount(); ++i) {
            CommuteTime ct = load(i);
            if (ct != null) {
                saved.add(ct);
            }
        }
        return saved;
    }

    private synchronized void removeAt(int index) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(keyFor(index));
        editor.apply();
    }

    public synchronized void saveAll(List<CommuteTime> commuteTimes) {
        // The bound is re-read after each removal, and apply updates the in-memory preferences at
        // once, so the loop stops when no higher key remains.
        for (int i = 0; i < getStoredCount(); ++i) {
            removeAt(i);
        }
        for (CommuteTime ct : commuteTimes) {
            save(ct);
        }
    }

    private String keyFor(int i) {
        return "CT_" + i;
    }

    public synchronized void save(CommuteTime ct) {
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        // Saving a commute time whose index is already stored overwrites that entry.
        editor.putString(keyFor(ct.getIndex()), gson.toJson(ct));
        editor.apply();
    }

    public synchronized CommuteTime load(int index) {
        String key = keyFor(index);
        String json = preferences.getString(key, null);
        if (json != null) {
            try {
                Gson gson = new Gson();
                CommuteTime ct = gson.fromJson(json, CommuteTime.class);
                // Entries without an id get a random UUID and are saved back, so later loads see
                // the same id.
                if (ct != null && TextUtils.isEmpty(ct.getId())) {
                    ct.setUuid(UUID.randomUUID());
                    save(ct);
                }
                return ct;
            } catch (Exception e) {
                Timber.d(e);
            }
        }
        return null;
    }
}
