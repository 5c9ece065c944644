/*
 * Fetches tickets through the JSON-RPC client in pages of 50 and appends each page to the shared
 * list. After every page it hands the table a snapshot of all tickets so far, on the Swing event
 * thread. abort, called from another thread, stops the loop before the next page is added.
 */
package com.miratra.plugin.trac.commit.messagesource;

import com.miratra.plugin.trac.transport.JsonRpcException;
import com.miratra.plugin.trac.transport.TracIssue;
import com.miratra.plugin.trac.transport.TracIssueMilestone;
import com.miratra.plugin.trac.transport.TracIssueStatus;
import com.miratra.plugin.trac.transport.TracIssueVersion;
import com.miratra.plugin.trac.transport.TracJsonRpcClient;

import java.io.IOException;
import java.util.List;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TracIssueLoaderTableUpdater {
    private static final int PAGE_SIZE = 50;

    private final TracJsonRpcClient client;
    private final TracIssueList issueList;
    private final TracIssueTable table;
    /**
     * volatile so the loop sees an abort made by another thread; it is checked only between pages,
     * so a request already under way still completes.
     */
    private volatile boolean aborted;

    public TracIssueLoaderTableUpdater(@NotNull final TracJsonRpcClient client, @NotNull final TracIssueList issueList, @NotNull final TracIssueTable table) {
        this.client = client;
        this.issueList = issueList;
        this.table = table;
    }

    /**
     * Loads the issues page by page, handing the table all issues loaded so far after each page.
     */
    public void load(@Nullable final String owner, @NotNull final List<TracIssueStatus> states, @NotNull final List<TracIssueVersion> versions, @NotNull final List<TracIssueMilestone> milestones) throws IOException, JsonRpcException {
        List<TracIssue> page = client.getFirstIssues(owner, states, versions, milestones, PAGE_SIZE);
        while (!aborted) {
            issueList.addAll(page);
            final List<TracIssue> issues = issueList.copy();
            // A snapshot is passed because the table update runs later on the event thread while
            // loading goes on.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    table.setIssues(issues);
                }
            });
            // An empty page ends loading only after the table was updated, so the table is
            // refreshed even when no ticket matches.
            if (page.isEmpty()) {
                return;
            }
            page = client.getNextIssues();
        }
    }

    public void abort() {
        aborted = true;
    }
}
