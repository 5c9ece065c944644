/*
 * Immutable pairing of a Trac UI connection with a loadAll flag. The loader compares instances by
 * connection URL, and when loadAll is set it queries issues without an owner.
 */
package com.miratra.plugin.trac.commit.messagesource;

import com.miratra.plugin.trac.commit.TracUIConnection;

import org.jetbrains.annotations.NotNull;

final class TracQueryConfiguration {
    private final TracUIConnection connection;
    private final boolean loadAll;

    public TracQueryConfiguration(@NotNull final TracUIConnection connection, final boolean loadAll) {
        this.loadAll = loadAll;
        this.connection = connection;
    }

    @NotNull
    public TracUIConnection getConnection() {
        return connection;
    }

    public boolean isLoadAll() {
        return loadAll;
    }
}
