/*
 * Callback interface through which a list of Trac issues is handed to a receiver.
 */
package com.miratra.plugin.trac.commit.messagesource;

import com.miratra.plugin.trac.transport.TracIssue;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface TracIssueTable {
    void setIssues (@NotNull final List<TracIssue> issues);
}
