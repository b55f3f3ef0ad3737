/*
 * Adds entries to a sorted map adapter only after the subclass's checkProjectItem accepts them.
 * put runs the check on the calling thread unless the value is already flagged. putAll runs the
 * checks on a background thread and posts each accepted entry to a main-looper handler, which
 * calls put and takes the fast path because the flag is already set. If a full run accepts
 * nothing, the handler clears the adapter and refreshes the view. doPause interrupts a run in
 * progress.
 */
package com.velnenor.album.cinema.ui.projectlist;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.common.widget.SortedMapAdapter;

import java.util.Map;

abstract class ProjectItemAdapter<K, V extends ProjectBaseItem, VH extends RecyclerView.ViewHolder>
        extends SortedMapAdapter<K, V, VH> {

    private static final int MSG_NO_PROJECT = 1;

    private Thread mCheckProjectThread;

    /**
     * Runs on the main looper so put, clear and notify touch adapter state from one thread: a
     * message with obj adds that entry, and MSG_NO_PROJECT empties the list.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.obj != null) {
                @SuppressWarnings("unchecked")
                Map.Entry<K, V> entry = (Map.Entry<K, V>) msg.obj;
                put(entry.getKey(), entry.getValue());
            }

            if (msg.what == MSG_NO_PROJECT) {
                clear();
                notifyDataSetChanged();
            }

        }
    };

    public ProjectItemAdapter(Class<V> inValueClazz) {
        super(inValueClazz);
    }

    @Nullable
    @Override
    public V put(K key, V value) {
        // Already-checked values skip the possibly slow check.
        if (value.isChecked) {
            return super.put(key, value);
        }
        if (checkProjectItem(value)) {
            value.isChecked = true;
            return super.put(key, value);
        }
        // A rejected value also drops any existing entry under the same key, so a stale row
        // disappears.
        return super.remove(key);
    }

    @Override
    public void putAll(@NonNull Map<? extends K, ? extends V> map) {
        // Checks run off the main thread, and rows appear one at a time as each entry passes. Each
        // call stops the previous thread and starts a new one.
        doPause();
        // Drops entries still queued from the previous run so they do not appear after the new
        // load starts.
        handler.removeCallbacksAndMessages(null);
        mCheckProjectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                for (Map.Entry<? extends K, ? extends V> entry : entryList(map)) {
                    // Interruption is only seen between entries, so an entry already being checked
                    // finishes first.
                    if (Thread.currentThread().isInterrupted() || getContext() == null) {
                        break;
                    }
                    if (checkProjectItem(entry.getValue())) {
                        entry.getValue().isChecked = true;
                        Message message = Message.obtain();
                        message.obj = entry;
                        handler.sendMessage(message);
                        count++;
                    }
                }
                // Only sent when the run was not stopped early.
                if (count == 0 && !Thread.currentThread().isInterrupted() && getContext() != null) {
                    Message message = Message.obtain();
                    message.what = MSG_NO_PROJECT;
                    handler.sendMessage(message);
                }
            }
        });
        mCheckProjectThread.start();
    }

    /**
     * Does nothing when no run has started or the last one has already ended.
     */
    public void doPause() {
        if (mCheckProjectThread != null && mCheckProjectThread.isAlive()) {
            mCheckProjectThread.interrupt();
        }
    }

    abstract boolean checkProjectItem(V value);

}
