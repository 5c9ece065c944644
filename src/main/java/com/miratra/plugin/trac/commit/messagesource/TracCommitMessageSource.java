/*
 * getMessage turns the bugtraq:url into a TracUrl and builds a connection that may ask for a
 * login. It then builds the ticket panel, starts its loader and queues a first load without Show
 * all. Next it shows the panel modally and turns the selected rows into the message. The loader
 * fills the panel through TracIssueTable.setIssues while the dialog is open, and it is stopped in
 * a finally block whatever the outcome.
 */
package com.miratra.plugin.trac.commit.messagesource;

import com.miratra.openapi.gui.GuiSpacings;
import com.miratra.openapi.gui.dialog.DialogDisplayer;
import com.miratra.openapi.gui.dialog.IDialogFactory;
import com.miratra.openapi.smartsvn.command.commit.CommitBugtraqProperties;
import com.miratra.openapi.smartsvn.settings.SettingsServices;
import com.miratra.plugin.trac.commit.TracUIConnection;
import com.miratra.plugin.trac.commit.TracUrl;
import com.miratra.plugin.trac.transport.TracIssue;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the user pick Trac tickets for the commit message.
 */
public final class TracCommitMessageSource {
    private final SettingsServices settingsServices;
    private final GuiSpacings spacings;
    private final DialogDisplayer dialogDisplayer;

    public TracCommitMessageSource(@NotNull final SettingsServices settingsServices, @NotNull final GuiSpacings spacings, @NotNull final DialogDisplayer dialogDisplayer) {
        this.settingsServices = settingsServices;
        this.spacings = spacings;
        this.dialogDisplayer = dialogDisplayer;
    }

    /**
     * @return The message for the selected tickets, one line each, or null if cancelled.
     */
    @Nullable
    public String getMessage(@NotNull final CommitBugtraqProperties bugtraqProperties) {
        final String urlStr = bugtraqProperties.getURL();
        // A missing bugtraq:url is handled like one that doesn't parse as a Trac ticket URL: both
        // show the error dialog and return null.
        final TracUrl url = urlStr != null ? TracUrl.parseFromBugtraqUrls(urlStr) : null;
        if (url == null) {
            dialogDisplayer.showErrorDialogSync("Trac", "The bugtraq:url is no Trac ticket URL.", null);
            return null;
        }

        // true lets the connection ask for a login when none is stored; this one connection serves
        // the first load and every refresh.
        final TracUIConnection connection = new TracUIConnection(url.getBaseUrl(), settingsServices, true, spacings, dialogDisplayer);
        final TracIssueDialog dialog = new TracIssueDialog(connection, spacings);
        // The loader is started and given its first query before the dialog opens, so tickets can
        // arrive while it is shown; this first load passes false where refreshes pass true.
        dialog.loader.start();
        dialog.loader.load(new TracQueryConfiguration(connection, false), false);
        try {
            // The factory returns the already built panel instead of a new one, so the table the
            // loader fills is the one on screen; a non-null result means the user confirmed.
            final TracIssueDialog confirmedDialog = dialogDisplayer.showSync(new IDialogFactory<TracIssueDialog>() {
                @NotNull
                public TracIssueDialog createDialog() {
                    return dialog;
                }
            });
            return confirmedDialog != null ? confirmedDialog.getMessage() : null;
        } finally {
            // Runs on confirm, cancel or exception alike, so no loading carries on after the
            // dialog has closed.
            dialog.loader.abortAndCleanup();
        }
    }

    private static final class TracIssueDialog extends JPanel implements TracIssueTable {
        /**
         * getMessage reads the id from column 0 and the summary from column 1 by index, so
         * reordering these columns changes the message.
         */
        private final DefaultTableModel model = new DefaultTableModel(new Object[]{"#", "Summary", "Status"}, 0);
        private final JTable table = new JTable(model);
        private final JCheckBox showAllCheckBox = new JCheckBox("Show all");
        private final TracIssueLoader loader = new TracIssueLoader(this);

        private TracIssueDialog(@NotNull final TracUIConnection connection, @NotNull final GuiSpacings spacings) {
            super(new BorderLayout(spacings.getGap(), spacings.getGap()));
            // Removing the default editor for Object leaves no editor for any cell, so clicks
            // select rows instead of editing them.
            table.setDefaultEditor(Object.class, null);
            add(new JScrollPane(table), BorderLayout.CENTER);

            final JButton refreshButton = new JButton("Refresh");
            // The checkbox and the button share this listener, and each reload builds a fresh
            // query configuration with the current Show all state.
            final ActionListener reload = new ActionListener() {
                public void actionPerformed(@NotNull final ActionEvent e) {
                    loader.load(new TracQueryConfiguration(connection, showAllCheckBox.isSelected()), true);
                }
            };
            showAllCheckBox.addActionListener(reload);
            refreshButton.addActionListener(reload);
            final JPanel buttonPanel = new JPanel(new BorderLayout());
            buttonPanel.add(showAllCheckBox, BorderLayout.WEST);
            buttonPanel.add(refreshButton, BorderLayout.EAST);
            add(buttonPanel, BorderLayout.SOUTH);
        }

        public void setIssues(@NotNull final List<TracIssue> issues) {
            // Replaces all rows rather than appending, so every call must pass the complete list.
            model.setRowCount(0);
            for (final TracIssue issue : issues) {
                model.addRow(new Object[]{issue.getId(), issue.getSummary(), issue.getStatus()});
            }
        }

        @NotNull
        private String getMessage() {
            final StringBuilder message = new StringBuilder();
            for (final int row : table.getSelectedRows()) {
                // Rows come in ascending order; selecting rows for tickets 12 and 7 gives "#12: "
                // plus its summary, a newline, then "#7: " plus its summary. With no selection the
                // result is an empty string, not null.
                message.append(message.length() > 0 ? "\n" : "").append("#").append(model.getValueAt(row, 0)).append(": ").append(model.getValueAt(row, 1));
            }
            return message.toString();
        }
    }
}
