/*
 * createFilesPhase wraps the host's internal commit phase in a TracFilesPhase and keeps it.
 * committed later asks that phase for the tickets the user chose and resolves each as fixed in one
 * background job, in list order, reporting progress. Only the most recently created files phase is
 * consulted. A failure is handled per ticket: it is logged and shown, and the loop goes on with
 * the next ticket.
 */
package com.miratra.plugin.trac.commit.workflow;

import com.miratra.openapi.gui.GuiSpacings;
import com.miratra.openapi.gui.dialog.DialogDisplayer;
import com.miratra.openapi.smartsvn.command.commit.ICommitPacketPhase;
import com.miratra.openapi.smartsvn.settings.SettingsServices;
import com.miratra.openapi.smartsvn.thread.IJob;
import com.miratra.openapi.smartsvn.thread.IJobSuccessRunnable;
import com.miratra.openapi.smartsvn.thread.JobExecutor;
import com.miratra.openapi.smartsvn.thread.ProgressViewer;
import com.miratra.openapi.util.Assert;
import com.miratra.plugin.trac.TracPlugin;
import com.miratra.plugin.trac.transport.TracIssueResolution;
import com.miratra.plugin.trac.transport.TracJsonRpcClient;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Offers to resolve the Trac tickets a commit message names, and resolves the chosen ones once committed.
 */
public final class TracCommitWorkflow {
    private final SettingsServices settingsServices;
    private final JobExecutor jobExecutor;
    private final GuiSpacings spacings;
    private final DialogDisplayer dialogDisplayer;
    /**
     * Replaced on every createFilesPhase call; while still null, committed does nothing.
     */
    private TracFilesPhase filesPhase;

    public TracCommitWorkflow(@NotNull final SettingsServices settingsServices, @NotNull final JobExecutor jobExecutor, @NotNull final GuiSpacings spacings, @NotNull final DialogDisplayer dialogDisplayer) {
        this.settingsServices = settingsServices;
        this.jobExecutor = jobExecutor;
        this.spacings = spacings;
        this.dialogDisplayer = dialogDisplayer;
    }

    @NotNull
    public ICommitPacketPhase createFilesPhase(@NotNull final ICommitPacketPhase internalPhase) {
        filesPhase = new TracFilesPhase(internalPhase, settingsServices, jobExecutor, spacings, dialogDisplayer);
        return filesPhase;
    }

    /**
     * To be called in the EDT once the host has committed.
     */
    public void committed() {
        // Read on the calling thread, so the list is captured before the background job starts.
        final List<TracResolvePacket> resolvePackets = filesPhase != null ? filesPhase.getResolvePackets() : null;
        if (resolvePackets == null || resolvePackets.isEmpty()) {
            return;
        }

        jobExecutor.executeAsync("Trac", new IJob() {
            @Nullable
            public IJobSuccessRunnable execute(@NotNull final ProgressViewer progressViewer) {
                // Counts tickets already begun: for 3 tickets the viewer gets 0 of 3, 1 of 3 and 2
                // of 3, never 3 of 3 from this loop.
                int progress = 0;
                for (final TracResolvePacket packet : resolvePackets) {
                    progressViewer.setMessage("Resolving #" + packet.getIssueId() + " in " + packet.getConnection().getUrl());
                    progressViewer.setProgress(progress++, resolvePackets.size());
                    try {
                        // The connection's login user name is also sent as the user resolving the
                        // ticket.
                        final String username = Assert.assertNotNull(packet.getConnection().getUsername());
                        new TracJsonRpcClient(packet.getConnection()).resolveIssue(packet.getIssueId(), username, TracIssueResolution.FIXED, packet.getFixVersion(), packet.getFixMilestone());
                    } catch (final Exception ex) {
                        TracPlugin.LOGGER.error(ex.getMessage(), ex);
                        packet.getConnection().showError("Resolving #" + packet.getIssueId() + " failed.", ex);
                    }
                }
                return null;
            }
        });
    }
}
