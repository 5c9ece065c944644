/*
 * Records one ticket to resolve after the commit: the connection to its Trac project, the ticket
 * id, and the chosen fix version and milestone. The version or milestone is null when nothing was
 * selected. All fields are final, and TracCommitWorkflow reads them in its background job to send
 * the resolve call.
 */
package com.miratra.plugin.trac.commit.workflow;

import com.miratra.plugin.trac.commit.TracUIConnection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A ticket the user chose to resolve once committed.
 */
final class TracResolvePacket {
    private final TracUIConnection connection;
    private final Integer issueId;
    private final String fixVersion;
    private final String fixMilestone;

    public TracResolvePacket(@NotNull final TracUIConnection connection, @NotNull final Integer issueId, @Nullable final String fixVersion, @Nullable final String fixMilestone) {
        this.connection = connection;
        this.issueId = issueId;
        this.fixVersion = fixVersion;
        this.fixMilestone = fixMilestone;
    }

    @NotNull
    public TracUIConnection getConnection() {
        return connection;
    }

    @NotNull
    public Integer getIssueId() {
        return issueId;
    }

    @Nullable
    public String getFixVersion() {
        return fixVersion;
    }

    @Nullable
    public String getFixMilestone() {
        return fixMilestone;
    }
}
