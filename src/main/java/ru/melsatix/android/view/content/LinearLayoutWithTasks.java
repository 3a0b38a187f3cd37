/*
 * A `LinearLayout` base that carries a set of `AsyncTask`s, so subclasses can register their
 * background tasks in one place. A caller-supplied set lets several views share one registry.
 */
package ru.melsatix.android.view.content;

import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.melsatix.android.controller.App;

public class LinearLayoutWithTasks extends LinearLayout {
    /**
     * Synchronized wrapper, so single calls such as `add` are safe from any thread. Iterating over
     * the set still needs the caller to synchronize on it.
     */
    protected final Set<AsyncTask> tasks;

    protected LinearLayoutWithTasks(Set<AsyncTask> tasks) {
        super(App.getContext());
        // A non-null set is used as given and is shared with the caller. A null set gets a fresh
        // private set.
        this.tasks = tasks == null ? Collections.synchronizedSet(new HashSet<AsyncTask>()) : tasks;
    }

    protected LinearLayoutWithTasks(AttributeSet attrs) {
        super(App.getContext(), attrs);
        tasks = Collections.synchronizedSet(new HashSet<AsyncTask>());
    }

    protected LinearLayoutWithTasks(AttributeSet attrs, int defStyle) {
        super(App.getContext(), attrs, defStyle);
        tasks = Collections.synchronizedSet(new HashSet<AsyncTask>());

    }

    protected LinearLayoutWithTasks() {
        super(App.getContext());
        tasks = Collections.synchronizedSet(new HashSet<AsyncTask>());
    }
}
