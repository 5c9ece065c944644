/*
 * Accumulates loaded tickets across threads: each method synchronizes on the instance, and copy
 * returns a new list that later additions or clears do not change.
 */
package com.miratra.plugin.trac.commit.messagesource;

import com.miratra.plugin.trac.transport.TracIssue;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class TracIssueList {
    private final List<TracIssue> issues = new ArrayList<TracIssue>();

    public synchronized void clear() {
        issues.clear();
    }

    public synchronized void addAll(@NotNull final List<TracIssue> newIssues) {
        issues.addAll(newIssues);
    }

    @NotNull
    public synchronized List<TracIssue> copy() {
        return new ArrayList<TracIssue>(issues);
    }
}
