// Stand-in for SmartSVN's commit window: it starts the plug-in with the host's services, fills the commit message
// from the plug-in's message source and commits through the plug-in's workflow; its own "commit" prints the message.
package host;

import com.miratra.openapi.gui.GuiSpacings;
import com.miratra.openapi.gui.dialog.DialogDisplayer;
import com.miratra.openapi.smartsvn.command.commit.CommitBugtraqProperties;
import com.miratra.openapi.smartsvn.command.commit.CommitPacket;
import com.miratra.openapi.smartsvn.command.commit.CommitPacketPhaseState;
import com.miratra.openapi.smartsvn.command.commit.ICommitPacketPhase;
import com.miratra.openapi.smartsvn.settings.SettingsServices;
import com.miratra.openapi.smartsvn.thread.JobExecutor;
import com.miratra.plugin.trac.TracPlugin;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

public final class HostWindow {

  /**
   * @param args The working copy's bugtraq:url and bugtraq:logregex.
   */
  public static void main(@NotNull final String[] args) {
    final CommitBugtraqProperties bugtraqProperties = new CommitBugtraqProperties(args[0], args[1]);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        final DialogDisplayer dialogDisplayer = new DialogDisplayer();
        final TracPlugin plugin = new TracPlugin(new SettingsServices(), new JobExecutor(dialogDisplayer), new GuiSpacings(), dialogDisplayer);
        final JTextArea messageArea = new JTextArea(12, 60);

        final JButton ticketsButton = new JButton("Trac Tickets...");
        ticketsButton.addActionListener(new ActionListener() {
          public void actionPerformed(@NotNull final ActionEvent e) {
            final String message = plugin.getCommitMessageSource().getMessage(bugtraqProperties);
            if (message != null) {
              messageArea.replaceSelection(message);
            }
          }
        });

        final JButton commitButton = new JButton("Commit");
        commitButton.addActionListener(new ActionListener() {
          public void actionPerformed(@NotNull final ActionEvent e) {
            final String message = messageArea.getText();
            final ICommitPacketPhase filesPhase = plugin.getCommitWorkflow().createFilesPhase(new ICommitPacketPhase() {
              public void updateTo(@NotNull final CommitPacketPhaseState state, @NotNull final Runnable successRunnable) {
                successRunnable.run();
              }
            });
            filesPhase.updateTo(new CommitPacketPhaseState(Collections.singletonList(new CommitPacket(new File("."), bugtraqProperties, message))), new Runnable() {
              public void run() {
                System.out.println("Committed: " + message);
                plugin.getCommitWorkflow().committed();
              }
            });
          }
        });

        final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(ticketsButton);
        buttonPanel.add(commitButton);
        final JFrame frame = new JFrame("Commit");
        frame.add(new JScrollPane(messageArea), BorderLayout.CENTER);
        frame.add(buttonPanel, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
      }
    });
  }
}
