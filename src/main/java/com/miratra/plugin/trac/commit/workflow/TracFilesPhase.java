/*
 * Wraps another commit packet phase and, once that phase's update runs its callback, offers to
 * resolve the Trac tickets named in the commit messages. It reads issue ids from each packet's
 * message through its bugtraq properties, then queries Trac for each id in a background job.
 * Tickets with an open status are kept, and a dialog for each one asks whether to resolve it and
 * with which version and milestone. The choices are stored for getResolvePackets(), and the
 * success callback runs only if no dialog was cancelled.
 */
package com.miratra.plugin.trac.commit.workflow;

import com.miratra.openapi.gui.GuiSpacings;
import com.miratra.openapi.gui.dialog.DialogDisplayer;
import com.miratra.openapi.gui.dialog.IDialogFactory;
import com.miratra.openapi.smartsvn.command.commit.CommitBugtraqProperties;
import com.miratra.openapi.smartsvn.command.commit.CommitPacket;
import com.miratra.openapi.smartsvn.command.commit.CommitPacketPhaseState;
import com.miratra.openapi.smartsvn.command.commit.FilterCommitPacketPhase;
import com.miratra.openapi.smartsvn.command.commit.ICommitPacketPhase;
import com.miratra.openapi.smartsvn.settings.SettingsServices;
import com.miratra.openapi.smartsvn.thread.IJob;
import com.miratra.openapi.smartsvn.thread.IJobSuccessRunnable;
import com.miratra.openapi.smartsvn.thread.JobExecutor;
import com.miratra.openapi.smartsvn.thread.ProgressViewer;
import com.miratra.openapi.util.UiUtils;
import com.miratra.plugin.trac.TracPlugin;
import com.miratra.plugin.trac.commit.TracUIConnection;
import com.miratra.plugin.trac.commit.TracUrl;
import com.miratra.plugin.trac.transport.TracIssue;
import com.miratra.plugin.trac.transport.TracIssueMilestone;
import com.miratra.plugin.trac.transport.TracIssueStatus;
import com.miratra.plugin.trac.transport.TracIssueVersion;
import com.miratra.plugin.trac.transport.TracJsonRpcClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TracFilesPhase extends FilterCommitPacketPhase {
    /**
     * Any property value other than exactly "true" turns the resolve dialogs off; the default is
     * on.
     */
    private final static boolean RESOLVE_ENABLED = "true".equals(System.getProperty("smartsvn.plugin.trac.show-resolveIssue-dialog", "true"));

    private final SettingsServices settingsServices;
    private final JobExecutor jobExecutor;
    private final DialogDisplayer dialogDisplayer;
    private final GuiSpacings spacings;
    /**
     * Null until dialogs have been completed; it also stays null after a cancel or when no ticket
     * ids were found.
     */
    private List<TracResolvePacket> selectedResolvePackets;

    public TracFilesPhase(@NotNull final ICommitPacketPhase internalPhase, @NotNull final SettingsServices settingsServices, @NotNull final JobExecutor jobExecutor, @NotNull final GuiSpacings spacings, final DialogDisplayer dialogDisplayer) {
        super(internalPhase);
        this.settingsServices = settingsServices;
        this.jobExecutor = jobExecutor;
        this.dialogDisplayer = dialogDisplayer;
        this.spacings = spacings;
    }

    @Override
    public void updateTo(@NotNull final CommitPacketPhaseState state, @NotNull final Runnable successRunnable) {
        // All work runs inside the runnable handed to the superclass, so it happens only when the
        // wrapped phase invokes that callback.
        super.updateTo(state, new Runnable() {
            public void run() {
                // Reset so choices from an earlier update are never reported for this one.
                selectedResolvePackets = null;

                if (!RESOLVE_ENABLED) {
                    successRunnable.run();
                    return;
                }

                // Kept in a set, so packets equal under TracResolvablePacket's equals are queried
                // and offered only once.
                final Set<TracResolvablePacket> allResolvablePackets = new HashSet<TracResolvablePacket>();
                for (final CommitPacket packet : new ArrayList<CommitPacket>(state.getPackets())) {
                    allResolvablePackets.addAll(extractResolvablePackets(packet, settingsServices, spacings, dialogDisplayer));
                }
                // With no ticket ids the commit continues at once, and getResolvePackets() returns
                // null.
                if (allResolvablePackets.isEmpty()) {
                    successRunnable.run();
                    return;
                }

                processResolvablePackets(allResolvablePackets, jobExecutor, successRunnable, dialogDisplayer);
            }
        });
    }

    @Nullable
    public List<TracResolvePacket> getResolvePackets() {
        // Must be called on the UI thread; the returned view cannot be modified.
        UiUtils.assertThreadAccess();

        return selectedResolvePackets != null ? Collections.unmodifiableList(selectedResolvePackets) : null;
    }

    private void processResolvablePackets(@NotNull final Set<TracResolvablePacket> allResolvablePackets, @NotNull final JobExecutor jobExecutor, final Runnable successRunnable, @NotNull final DialogDisplayer dialogDisplayer) {
        TracPlugin.LOGGER.debug("Filtering resolvable packets");
        // Sorted by issue id so queries and dialogs follow ascending ids; ids from different
        // connections are interleaved by this order.
        final List<TracResolvablePacket> resolvablePacketsInOrder = new ArrayList<TracResolvablePacket>(allResolvablePackets);
        Collections.sort(resolvablePacketsInOrder, new Comparator<TracResolvablePacket>() {
            public int compare(TracResolvablePacket o1, TracResolvablePacket o2) {
                return o1.getIssueId().compareTo(o2.getIssueId());
            }
        });

        jobExecutor.executeAsync("Trac", new IJob() {
            public IJobSuccessRunnable execute(@NotNull ProgressViewer progressViewer) {
                int progress = 0;
                final List<TracResolvablePacket> resolvablePackets = new ArrayList<TracResolvablePacket>();
                for (final TracResolvablePacket packet : resolvablePacketsInOrder) {
                    progressViewer.setMessage("Querying " + packet.getConnection().getUrl());
                    // Reports the index before each query; for three packets the progress reads
                    // 0/3, 1/3, then 2/3.
                    progressViewer.setProgress(progress++, resolvablePacketsInOrder.size());

                    // A failure for one ticket is logged and shown in a blocking error dialog, and
                    // the loop goes on with the next ticket.
                    try {
                        final TracJsonRpcClient client = new TracJsonRpcClient(packet.getConnection());
                        final TracIssue issue = client.getIssueById(packet.getIssueId());
                        // Ids that Trac does not know are skipped without a message to the user.
                        if (issue == null) {
                            TracPlugin.LOGGER.debug(" ... " + packet + " not exists in Trac");
                            continue;
                        }
                        if (!isResolvable(issue)) {
                            TracPlugin.LOGGER.debug(" ... " + packet + " not resolvable (status=" + issue.getStatus() + ")");
                            continue;
                        }
                        // Versions and milestones are fetched again for every packet, even on the
                        // same connection, and attached so its dialog can offer them.
                        final List<TracIssueVersion> unreleasedVersions = client.getUnreleasedVersionsInOrder();
                        final List<TracIssueMilestone> incompleteMilestones = client.getIncompleteMilestonesInOrder();
                        packet.setIssue(issue);
                        packet.setUnreleasedVersions(unreleasedVersions);
                        packet.setIncompleteMilestones(incompleteMilestones);
                        resolvablePackets.add(packet);
                        TracPlugin.LOGGER.debug(" ... " + packet + " is resolvable.");
                    } catch (final Exception ex) {
                        TracPlugin.LOGGER.error(ex.getMessage(), ex);
                        dialogDisplayer.showErrorDialogSync("Trac", ex.getMessage(), null);
                    }
                }

                // Dialogs are shown synchronously from this background job, and the result is null
                // if the user cancelled any of them.
                selectedResolvePackets = chooseResolvePackets(resolvablePackets);

                return new IJobSuccessRunnable() {
                    public void runInEdt(@NotNull DialogDisplayer displayer) {
                        // On cancel the success callback is not run, so the commit flow does not
                        // continue from this phase.
                        if (selectedResolvePackets != null) {
                            successRunnable.run();
                        }
                    }
                };
            }
        });
    }

    @Nullable
    private List<TracResolvePacket> chooseResolvePackets(@NotNull final List<TracResolvablePacket> resolvablePackets) {
        final List<TracResolvePacket> selectedResolvePackets = new ArrayList<TracResolvePacket>();
        for (final TracResolvablePacket packet : resolvablePackets) {
            final TracResolveIssueDialog resolveIssueDialog = dialogDisplayer.showSync(new IDialogFactory<TracResolveIssueDialog>() {
                @NotNull
                public TracResolveIssueDialog createDialog() {
                    return TracResolveIssueDialog.getInstance(packet, spacings);
                }
            });

            if (resolveIssueDialog == null) {
                TracPlugin.LOGGER.debug(" ... " + packet + " cancelled");
                return null;
            }

            if (!resolveIssueDialog.doResolve()) {
                TracPlugin.LOGGER.debug(" ... " + packet + " not selected");
                continue;
            } else {
                TracPlugin.LOGGER.debug(" ... " + packet + " selected");
            }

            final String fixVersion = resolveIssueDialog.getFixVersion();
            final String fixMilestone = resolveIssueDialog.getFixMilestone();
            selectedResolvePackets.add(new TracResolvePacket(packet.getConnection(), packet.getIssueId(), fixVersion, fixMilestone));
        }
        return selectedResolvePackets;
    }

    /**
     * Only new, assigned, accepted and reopened tickets count as resolvable; any other status is
     * skipped.
     */
    private static boolean isResolvable(@NotNull final TracIssue issue) {
        final TracIssueStatus status = issue.getStatus();
        return status == TracIssueStatus.ACCEPTED || status == TracIssueStatus.ASSIGNED || status == TracIssueStatus.REOPENED || status == TracIssueStatus.NEW;
    }

    @NotNull
    private static Collection<TracResolvablePacket> extractResolvablePackets(@NotNull final CommitPacket packet, @NotNull final SettingsServices settingsServices, @NotNull final GuiSpacings spacings, @NotNull final DialogDisplayer dialogDisplayer) {
        TracPlugin.LOGGER.debug("Extracting resolvable packets for " + packet.getCommitRoot());

        // Trac connection info
        final CommitBugtraqProperties bugtraqProperties = packet.getBugtraqProperties();
        if (bugtraqProperties == null) {
            TracPlugin.LOGGER.debug(" ... no bugtraq-properties");
            return Collections.emptyList();
        }
        final String urlStr = bugtraqProperties.getURL();
        if (urlStr == null) {
            TracPlugin.LOGGER.debug(" ... no bugtraq URL");
            return Collections.emptyList();
        }
        final TracUrl url = TracUrl.parseFromBugtraqUrls(urlStr);
        if (url == null) {
            TracPlugin.LOGGER.debug(" ... no valid Trac URL");
            return Collections.emptyList();
        }
        TracPlugin.LOGGER.debug(" ... URL is " + url);

        // Trac issue bugtraq message
        final String message = packet.getMessage();
        final List<TracResolvablePacket> resolvablePackets = new ArrayList<TracResolvablePacket>();
        // A single connection is built per packet and shared by all ids found in its message.
        final TracUIConnection connection = new TracUIConnection(url.getBaseUrl(), settingsServices, true, spacings, dialogDisplayer);

        TracPlugin.LOGGER.debug("Parsing message '" + message + "'");
        // A null message yields an empty list without parsing.
        if (message != null) {
            final List<String> issueIds = bugtraqProperties.parseIssueIds(message);
            if (issueIds == null) {
                return Collections.emptyList();
            }

            for (final String idStr : issueIds) {
                try {
                    // Ids are parsed with Integer.valueOf, so "007" becomes 7 and "12a" is logged
                    // and skipped.
                    resolvablePackets.add(new TracResolvablePacket(Integer.valueOf(idStr), connection));
                    TracPlugin.LOGGER.debug(" ... found issue " + idStr);
                } catch (NumberFormatException e) {
                    TracPlugin.LOGGER.error(" ... skip invalid issue id " + idStr);
                }
            }
        }
        return resolvablePackets;
    }
}
