/*
 * Runs a background thread that loads Trac tickets into a TracIssueTable whenever a query
 * configuration is requested. Callers hand in requests with load(), which stores the latest
 * configuration under the object's monitor and wakes the thread. The thread waits until a request
 * or an abort arrives, and skips a request whose connection URL matches the previous one unless a
 * refresh is forced. Otherwise it logs in and lets a TracIssueLoaderTableUpdater fill the shared
 * issue list. After each pass the pending request is cleared only if no newer one replaced it, and
 * abortAndCleanup() ends the loop and stops any running updater.
 */
package com.miratra.plugin.trac.commit.messagesource;

import com.miratra.plugin.trac.TracPlugin;
import com.miratra.plugin.trac.transport.TracIssueMilestone;
import com.miratra.plugin.trac.transport.TracIssueStatus;
import com.miratra.plugin.trac.transport.TracIssueVersion;
import com.miratra.plugin.trac.transport.TracJsonRpcClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TracIssueLoader extends Thread {
    /**
     * Caps on how many unreleased versions and incomplete milestones restrict the user's open
     * tickets; both are read once from system properties when the class loads.
     */
    private static final int UNRELEASED_VERSIONS_TO_DISPLAY;
    private static final int INCOMPLETE_MILESTONES_TO_DISPLAY;

    private final TracIssueList issueList = new TracIssueList();
    private final TracIssueTable table;
    private TracQueryConfiguration configuration;
    /**
     * Set by load() and cleared by the thread when it takes a request, so one forced refresh
     * applies to exactly one request.
     */
    private boolean forceRefresh;
    private boolean aborted;
    private TracIssueLoaderTableUpdater tableUpdater;

    static {
        // The default of 3 is kept when the property holds a non-number such as "abc"; a negative
        // value yields an empty restriction list because the copy loop never runs.
        int unreleasedVersions = 3;
        try {
            unreleasedVersions = Integer.parseInt(System.getProperty("smartsvn.plugin.trac.unreleased-versions-to-display", String.valueOf(unreleasedVersions)));
        } catch (NumberFormatException ignored) {
        }
        UNRELEASED_VERSIONS_TO_DISPLAY = unreleasedVersions;
        int incompleteMilestones = 3;
        try {
            incompleteMilestones = Integer.parseInt(System.getProperty("smartsvn.plugin.trac.incomplete-milestones-to-display", String.valueOf(incompleteMilestones)));
        } catch (NumberFormatException ignored) {
        }
        INCOMPLETE_MILESTONES_TO_DISPLAY = incompleteMilestones;
    }

    public TracIssueLoader(@NotNull final TracIssueTable table) {
        this.table = table;
    }

    @Override
    public void run() {
        // The thread's own copy of the last configuration it took, compared with the next request
        // to decide whether a reload is needed.
        TracQueryConfiguration configuration = null;
        while (true) {
            try {
                TracJsonRpcClient queryClient;
                synchronized (this) {
                    // Waits for a request or an abort; InterruptedException is swallowed, so only
                    // abortAndCleanup() can end the thread.
                    while (this.configuration == null && !aborted) {
                        try {
                            wait();
                        } catch (InterruptedException ignored) {
                        }
                    }

                    if (aborted) {
                        return;
                    }

                    // Same URL and no forced refresh: the request is discarded and the table keeps
                    // its content. Only the connection URL is compared, so a request that differs
                    // only in loadAll is skipped unless forceRefresh is set.
                    if (areConfigurationsEqual(configuration, this.configuration) && !forceRefresh) {
                        this.configuration = null;
                        continue;
                    }

                    configuration = this.configuration;
                    forceRefresh = false;
                    // The list is cleared while the lock is held, before a new updater is built
                    // for the new connection.
                    issueList.clear();

                    if (configuration == null) {
                        continue;
                    }

                    queryClient = new TracJsonRpcClient(configuration.getConnection());
                    tableUpdater = new TracIssueLoaderTableUpdater(queryClient, issueList, table);
                }

                try {
                    try {
                        // Without a username the request is dropped silently, with no login and no
                        // error dialog. Resetting the local copy means the next request with the
                        // same URL is not skipped as unchanged.
                        if (configuration.getConnection().getUsername() == null) {
                            synchronized (this) {
                                configuration = null;
                                this.configuration = null;
                            }
                            continue;
                        }

                        queryClient.login();
                    } catch (final Exception ex) {
                        TracPlugin.LOGGER.error(ex.getMessage(), ex);
                        configuration.getConnection().showError("Connection failed.", ex);
                        // Resetting both copies after a failed login lets a retry with the same
                        // URL go ahead instead of being treated as unchanged.
                        synchronized (this) {
                            configuration = null;
                            this.configuration = null;
                        }
                        continue;
                    }

                    final List<TracIssueVersion> unreleasedVersionsInOrder = queryClient.getUnreleasedVersionsInOrder();
                    final List<TracIssueMilestone> incompleteMilestonesInOrder = queryClient.getIncompleteMilestonesInOrder();

                    final List<TracIssueVersion> unreleasedVersions;
                    final List<TracIssueMilestone> incompleteMilestones;
                    synchronized (this) {
                        unreleasedVersions = restrictUnreleasedVersions(unreleasedVersionsInOrder);
                        incompleteMilestones = restrictIncompleteMilestones(incompleteMilestonesInOrder);
                    }

                    // With loadAll, a single query passes no owner and empty status, version and
                    // milestone lists. Otherwise the user's accepted tickets are loaded first with
                    // no version or milestone lists. After that come assigned, reopened and new
                    // tickets, limited to the first few unreleased versions and incomplete
                    // milestones.
                    if (configuration.isLoadAll()) {
                        tableUpdater.load(null, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
                    } else {
                        final String owner = configuration.getConnection().getUsername();
                        tableUpdater.load(owner, Arrays.asList(TracIssueStatus.ACCEPTED), Collections.emptyList(), Collections.emptyList());
                        tableUpdater.load(owner, Arrays.asList(TracIssueStatus.ASSIGNED, TracIssueStatus.REOPENED, TracIssueStatus.NEW), unreleasedVersions, incompleteMilestones);
                    }
                } catch (final Exception ex) {
                    TracPlugin.LOGGER.error(ex.getMessage(), ex);
                    configuration.getConnection().showError("Connection failed.", ex);
                }

                // mark the requested configuration as processed so the loop waits for the next request
                synchronized (this) {
                    // Identity check: if load() stored a newer configuration while this pass ran,
                    // that request is kept so the loop processes it next.
                    if (this.configuration == configuration) {
                        this.configuration = null;
                    }
                }
            } catch (final Throwable ex) {
                TracPlugin.LOGGER.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Replaces any request the thread has not yet taken, so only the latest call counts; passing
     * null leaves the thread waiting.
     */
    public synchronized void load(@Nullable final TracQueryConfiguration configuration, final boolean forceRefresh) {
        this.configuration = configuration;
        this.forceRefresh = forceRefresh;
        notifyAll();
    }

    /**
     * Aborts the updater of the pass in progress and wakes the thread, which returns at its next
     * check of the flag.
     */
    public synchronized void abortAndCleanup() {
        aborted = true;
        if (tableUpdater != null) {
            tableUpdater.abort();
        }
        notifyAll();
    }

    @NotNull
    private static List<TracIssueVersion> restrictUnreleasedVersions(@NotNull final List<TracIssueVersion> unreleasedVersions) {
        if (unreleasedVersions.size() == 0) {
            return Collections.emptyList();
        }
        final List<TracIssueVersion> firstUnreleasedVersions = new ArrayList<TracIssueVersion>();
        for (int index = 0; index < Math.min(UNRELEASED_VERSIONS_TO_DISPLAY, unreleasedVersions.size()); index++) {
            firstUnreleasedVersions.add(unreleasedVersions.get(index));
        }
        return firstUnreleasedVersions;
    }

    @NotNull
    private static List<TracIssueMilestone> restrictIncompleteMilestones(@NotNull final List<TracIssueMilestone> incompleteMilestones) {
        if (incompleteMilestones.size() == 0) {
            return Collections.emptyList();
        }
        final List<TracIssueMilestone> firstIncompleteMilestones = new ArrayList<TracIssueMilestone>();
        for (int index = 0; index < Math.min(INCOMPLETE_MILESTONES_TO_DISPLAY, incompleteMilestones.size()); index++) {
            firstIncompleteMilestones.add(incompleteMilestones.get(index));
        }
        return firstIncompleteMilestones;
    }

    /**
     * Two nulls are equal and one null is not; otherwise only the connection URLs are compared
     * with equals.
     */
    private static boolean areConfigurationsEqual(@Nullable TracQueryConfiguration configuration1, @Nullable TracQueryConfiguration configuration2) {
        if (configuration1 == null) {
            return configuration2 == null;
        } else {
            return configuration2 != null && configuration1.getConnection().getUrl().equals(configuration2.getConnection().getUrl());
        }
    }
}
