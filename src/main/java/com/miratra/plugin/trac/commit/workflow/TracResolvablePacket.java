/*
 * Pairs a ticket id with the connection to its Trac project. The ticket details and the project's
 * unreleased versions and incomplete milestones are filled in later through setters; until then
 * their getters return null. equals and hashCode ignore these mutable fields and the connection
 * object itself. So packets for the same ticket built with different connections, or holding
 * different loaded data, count as one.
 */
package com.miratra.plugin.trac.commit.workflow;

import com.miratra.plugin.trac.commit.TracUIConnection;
import com.miratra.plugin.trac.transport.TracIssue;
import com.miratra.plugin.trac.transport.TracIssueMilestone;
import com.miratra.plugin.trac.transport.TracIssueVersion;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A ticket that a commit message names, equal to another one of the same Trac project and id.
 */
final class TracResolvablePacket {
    private final Integer issueId;
    private final TracUIConnection connection;
    /**
     * Null until setIssue; TracResolveIssueDialog reads it, and both lists, when it is built.
     */
    private TracIssue issue;
    private List<TracIssueVersion> unreleasedVersions;
    private List<TracIssueMilestone> incompleteMilestones;

    public TracResolvablePacket(@NotNull final Integer issueId, @NotNull final TracUIConnection connection) {
        this.issueId = issueId;
        this.connection = connection;
    }

    @NotNull
    public Integer getIssueId() {
        return issueId;
    }

    @NotNull
    public TracUIConnection getConnection() {
        return connection;
    }

    @Nullable
    public TracIssue getIssue() {
        return issue;
    }

    public void setIssue(@NotNull final TracIssue issue) {
        this.issue = issue;
    }

    @Nullable
    public List<TracIssueVersion> getUnreleasedVersions() {
        return unreleasedVersions;
    }

    public void setUnreleasedVersions(@NotNull final List<TracIssueVersion> unreleasedVersions) {
        this.unreleasedVersions = unreleasedVersions;
    }

    @Nullable
    public List<TracIssueMilestone> getIncompleteMilestones() {
        return incompleteMilestones;
    }

    public void setIncompleteMilestones(@NotNull final List<TracIssueMilestone> incompleteMilestones) {
        this.incompleteMilestones = incompleteMilestones;
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (!(obj instanceof TracResolvablePacket)) {
            return false;
        }
        final TracResolvablePacket packet = (TracResolvablePacket) obj;
        // Base URLs are compared as exact strings, so one with and one without a trailing slash
        // count as different projects.
        return issueId.equals(packet.issueId) && connection.getUrl().equals(packet.connection.getUrl());
    }

    @Override
    public int hashCode() {
        // Uses only the id and base URL, matching equals, so setting the loaded data after adding
        // a packet to a hash set keeps it findable.
        return 31 * issueId.hashCode() + connection.getUrl().hashCode();
    }

    @Override
    public String toString() {
        return "#" + issueId + " of " + connection.getUrl(); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
