/*
 * Builds the panel that asks whether to resolve one ticket. A checkbox starts ticked, and two
 * drop-downs for fix version and fix milestone are filled from the packet's unreleased versions
 * and incomplete milestones. Each drop-down preselects the entry whose name equals the ticket's
 * current version or milestone. Otherwise the first added entry stays selected, as JComboBox
 * selects the first item added to an empty model. An empty list leaves nothing selected, and its
 * getter then returns null.
 */
package com.miratra.plugin.trac.commit.workflow;

import com.miratra.openapi.gui.GuiSpacings;
import com.miratra.openapi.util.Assert;
import com.miratra.plugin.trac.transport.TracIssue;
import com.miratra.plugin.trac.transport.TracIssueMilestone;
import com.miratra.plugin.trac.transport.TracIssueVersion;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TracResolveIssueDialog extends JPanel {
    private final JCheckBox resolveCheckBox;
    private final JComboBox<String> fixVersionComboBox = new JComboBox<String>();
    private final JComboBox<String> fixMilestoneComboBox = new JComboBox<String>();

    private TracResolveIssueDialog(@NotNull final TracResolvablePacket packet, @NotNull final GuiSpacings spacings) {
        super(new BorderLayout(spacings.getGap(), spacings.getGap()));
        final TracIssue issue = Assert.assertNotNull(packet.getIssue());
        resolveCheckBox = new JCheckBox("Resolve #" + issue.getId() + ": " + issue.getSummary(), true);

        for (final TracIssueVersion version : Assert.assertNotNull(packet.getUnreleasedVersions())) {
            fixVersionComboBox.addItem(version.getName());
            // Example: a ticket on version 2.0 with unreleased versions 1.9, 2.0 and 2.1 shows 2.0
            // selected; a released or null version is not listed, so 1.9 stays selected.
            if (version.getName().equals(issue.getVersionName())) {
                fixVersionComboBox.setSelectedItem(version.getName());
            }
        }
        for (final TracIssueMilestone milestone : Assert.assertNotNull(packet.getIncompleteMilestones())) {
            fixMilestoneComboBox.addItem(milestone.getName());
            if (milestone.getName().equals(issue.getMilestoneName())) {
                fixMilestoneComboBox.setSelectedItem(milestone.getName());
            }
        }

        final JPanel fixPanel = new JPanel(new GridLayout(0, 2, spacings.getGap(), spacings.getGap()));
        fixPanel.add(new JLabel("Fix version:"));
        fixPanel.add(fixVersionComboBox);
        fixPanel.add(new JLabel("Fix milestone:"));
        fixPanel.add(fixMilestoneComboBox);
        add(resolveCheckBox, BorderLayout.NORTH);
        add(fixPanel, BorderLayout.CENTER);
    }

    @NotNull
    public static TracResolveIssueDialog getInstance(@NotNull final TracResolvablePacket packet, @NotNull final GuiSpacings spacings) {
        return new TracResolveIssueDialog(packet, spacings);
    }

    /**
     * The checkbox starts ticked, so the ticket is resolved unless the user unticks it.
     */
    public boolean doResolve() {
        return resolveCheckBox.isSelected();
    }

    @Nullable
    public String getFixVersion() {
        // Null only when the project had no unreleased versions, since the drop-down is not
        // editable; the same holds for the milestone.
        return (String) fixVersionComboBox.getSelectedItem();
    }

    @Nullable
    public String getFixMilestone() {
        return (String) fixMilestoneComboBox.getSelectedItem();
    }
}
