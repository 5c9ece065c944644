/*
 * Drives the Trac plug-in end to end against a TracServer built from stubs/trac.json for each
 * test, reached through the base URL that a bugtraq:url reduces to. The nested User replaces the
 * host's dialogs: it fills the login, waits for the ticket table to reach given row counts,
 * selects every row, and confirms or cancels the other dialogs. Two tests call the JSON-RPC client
 * directly, and the rest go through the plug-in's message source and commit workflow, checking the
 * server afterwards with a fresh client. Work that the plug-in runs on JobExecutor threads is
 * awaited by polling with waitFor or through a latch.
 */
package com.miratra.plugin.trac;

import com.miratra.openapi.gui.GuiSpacings;
import com.miratra.openapi.gui.dialog.DialogDisplayer;
import com.miratra.openapi.gui.dialog.IDialogFactory;
import com.miratra.openapi.smartsvn.command.commit.CommitBugtraqProperties;
import com.miratra.openapi.smartsvn.command.commit.CommitPacket;
import com.miratra.openapi.smartsvn.command.commit.CommitPacketPhaseState;
import com.miratra.openapi.smartsvn.command.commit.ICommitPacketPhase;
import com.miratra.openapi.smartsvn.settings.SettingsServices;
import com.miratra.openapi.smartsvn.thread.JobExecutor;
import com.miratra.plugin.trac.commit.TracUIConnection;
import com.miratra.plugin.trac.transport.TracIssue;
import com.miratra.plugin.trac.transport.TracIssueMilestone;
import com.miratra.plugin.trac.transport.TracIssueStatus;
import com.miratra.plugin.trac.transport.TracIssueVersion;
import com.miratra.plugin.trac.transport.TracJsonRpcClient;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import trac.TracServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The plug-in's jobs against the Trac replacement; the user's part at the dialogs is played by {@link User}.
 */
class TracPluginTest {

  private TracServer server;
  private String baseUrl;

  @BeforeEach
  void startTrac() throws Exception {
    // Port 0 is passed and the port actually used is read back below, and each test builds its own
    // server, so tickets closed by one commit test are not seen by the others.
    server = new TracServer(new File("stubs/trac.json"), 0);
    // Appending "/ticket/%BUGID%" to this gives the bugtraq:url that the plug-in reduces back to
    // this base.
    baseUrl = "http://localhost:" + server.getPort() + "/trac";
  }

  @AfterEach
  void stopTrac() {
    server.stop();
  }

  @Test
  void pagesThroughTheTicketsOfAUserByStatus() throws Exception {
    final TracJsonRpcClient client = client("secret");
    final List<Integer> pageSizes = new ArrayList<Integer>();
    final List<Long> ids = new ArrayList<Long>();
    // Pages of at most 2 are asked for, and getNextIssues continues the same query until it
    // returns an empty page, which ends the loop.
    List<TracIssue> page = client.getFirstIssues("alice", Arrays.asList(TracIssueStatus.NEW, TracIssueStatus.ASSIGNED, TracIssueStatus.REOPENED), Collections.<TracIssueVersion>emptyList(), Collections.<TracIssueMilestone>emptyList(), 2);
    while (!page.isEmpty()) {
      pageSizes.add(page.size());
      for (final TracIssue issue : page) {
        ids.add(issue.getId());
      }
      page = client.getNextIssues();
    }
    // Five open tickets of alice in pages of 2 give pages of 2, 2 and 1.
    assertEquals(Arrays.asList(2, 2, 1), pageSizes);
    // The ids keep the order the server returns them in, which is not numeric order.
    assertEquals(Arrays.asList(1L, 4L, 2L, 9L, 7L), ids);
  }

  @Test
  void listsOnlyUnreleasedVersionsAndIncompleteMilestonesInOrder() throws Exception {
    final TracJsonRpcClient client = client("secret");
    final List<String> names = new ArrayList<String>();
    for (final TracIssueVersion version : client.getUnreleasedVersionsInOrder()) {
      names.add(version.getName());
    }
    for (final TracIssueMilestone milestone : client.getIncompleteMilestonesInOrder()) {
      names.add(milestone.getName());
    }
    // Versions come before milestones because of the two loops above; released versions and
    // completed milestones are left out.
    assertEquals(Arrays.asList("1.1", "2.0", "3.0", "4.0", "m2", "m3", "m4", "m5"), names);
    // An unknown id gives null instead of an exception.
    assertNull(client.getIssueById(99));
  }

  @Test
  void messageSourceGivesTheSelectedTicketsOfTheUserOrAll() throws Exception {
    final User user = new User("secret", true);
    final TracPlugin plugin = plugin(user);
    // The first group of "#(\d+)" is taken as the ticket id.
    final CommitBugtraqProperties bugtraqProperties = new CommitBugtraqProperties(baseUrl + "/ticket/%BUGID%", "#(\\d+)");

    // With one count, User waits for the 5 rows of alice's own tickets and selects them all
    // without clicking "Show all".
    user.expectedRows = new int[]{5};
    // Each selected ticket becomes one "#id: summary" line, joined by newlines in the order of the
    // table rows.
    assertEquals("#8: Tag browser shows deleted tags\n#3: Blame of a renamed file\n#1: Crash on an empty commit message\n#4: Merge preview is slow\n#9: Commit dialog loses the selection", plugin.getCommitMessageSource().getMessage(bugtraqProperties));

    // Here User waits for 0 rows, clicks the first check box and then waits for all 9 tickets, so
    // the message has 9 lines.
    user.expectedRows = new int[]{0, 9};
    assertEquals(9, plugin.getCommitMessageSource().getMessage(bugtraqProperties).split("\n").length);
    // Only one password field appeared over both calls, so the plug-in asked for the login once
    // and reused it on the second call.
    assertEquals(1, user.count(JPasswordField.class));
  }

  @Test
  void messageSourceShowsAWrongLogin() throws Exception {
    final User user = new User("wrong", true);
    // With the wrong password, expectedRows stays at {-1}, which no table reaches, so User waits
    // until the error arrives and then cancels, and getMessage gives null.
    assertNull(plugin(user).getCommitMessageSource().getMessage(new CommitBugtraqProperties(baseUrl + "/ticket/%BUGID%", "#(\\d+)")));
    assertEquals(Collections.singletonList("Connection failed."), user.errors);
  }

  @Test
  void commitResolvesTheOpenTicketsOfItsMessage() throws Exception {
    final User user = new User("secret", true);
    assertTrue(commit(plugin(user), "Fixes #1, #2 and #5.").await(20, TimeUnit.SECONDS));
    // The count is halved on the assumption of two combo boxes per resolve dialog, so 4 boxes mean
    // one dialog for each of #1 and #2 and none for #5.
    assertEquals(2, user.count(JComboBox.class) / 2);

    final TracJsonRpcClient client = client("secret");
    // Resolving runs in a background job after the commit, so the ticket is polled until it shows
    // as closed.
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return client.getIssueById(2).getStatus() == TracIssueStatus.CLOSED;
      }
    });
    final TracIssue issue1 = client.getIssueById(1);
    final TracIssue issue2 = client.getIssueById(2);
    // User confirms without touching the combo boxes, so the version and milestone set here are
    // the ones the dialogs start with.
    assertEquals(Arrays.asList(TracIssueStatus.CLOSED, "1.1", "m2", TracIssueStatus.CLOSED, "1.1", "m3"),
                 Arrays.asList(issue1.getStatus(), issue1.getVersionName(), issue1.getMilestoneName(), issue2.getStatus(), issue2.getVersionName(), issue2.getMilestoneName()));
  }

  @Test
  void cancelAtAResolveDialogCancelsTheCommit() throws Exception {
    // With confirm false, User answers every dialog without a table with null, which means Cancel.
    final User user = new User("secret", false);
    final CountDownLatch committed = commit(plugin(user), "Fixes #1.");
    // Polls until the resolve dialog has been shown, then checks that the commit's success
    // runnable did not follow.
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return user.count(JComboBox.class) > 0;
      }
    });
    assertFalse(committed.await(2, TimeUnit.SECONDS));
    // The cancel reached the server as nothing at all: ticket 1 is still NEW.
    assertEquals(TracIssueStatus.NEW, client("secret").getIssueById(1).getStatus());
  }

  @NotNull
  private TracPlugin plugin(@NotNull final User user) {
    // The same User serves as the job executor's displayer and the plug-in's, so every dialog and
    // error goes through it.
    return new TracPlugin(new SettingsServices(), new JobExecutor(user), new GuiSpacings(), user);
  }

  @NotNull
  private TracJsonRpcClient client(@NotNull final String password) {
    // Each call makes a new connection with empty settings, so that client logs in through its own
    // User.
    return new TracJsonRpcClient(new TracUIConnection(baseUrl, new SettingsServices(), true, new GuiSpacings(), new User(password, true)));
  }

  /**
   * Commits as the host does: its files phase wrapped by the plug-in's workflow, which resolves once committed.
   */
  @NotNull
  private CountDownLatch commit(@NotNull final TracPlugin plugin, @NotNull final String message) throws Exception {
    final CountDownLatch committed = new CountDownLatch(1);
    final CommitBugtraqProperties bugtraqProperties = new CommitBugtraqProperties(baseUrl + "/ticket/%BUGID%", "#(\\d+)");
    // The workflow is built and started in the EDT, where the host calls it and where the phase
    // contract runs success runnables.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // This inner phase stands for the host's own files phase and succeeds at once on the
        // calling thread.
        final ICommitPacketPhase filesPhase = plugin.getCommitWorkflow().createFilesPhase(new ICommitPacketPhase() {
          public void updateTo(@NotNull final CommitPacketPhaseState state, @NotNull final Runnable successRunnable) {
            successRunnable.run();
          }
        });
        filesPhase.updateTo(new CommitPacketPhaseState(Collections.singletonList(new CommitPacket(new File("."), bugtraqProperties, message))), new Runnable() {
          public void run() {
            committed.countDown();
            // The latch is counted down first, so a test sees the commit as done as soon as the
            // success runnable runs, whatever committed() then starts.
            plugin.getCommitWorkflow().committed();
          }
        });
      }
    });
    // The latch may still be open here, because the plug-in's phase can wait on dialogs before it
    // calls the success runnable.
    return committed;
  }

  /**
   * Polls every 50 ms and fails with "timed out" after 20 seconds; an exception thrown by the
   * condition ends the wait and is passed on.
   */
  private static void waitFor(@NotNull final Callable<Boolean> condition) throws Exception {
    final long end = System.currentTimeMillis() + 20000;
    while (!condition.call()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(50);
    }
  }

  /**
   * Walks the component tree depth-first and appends matches in visiting order, a container before
   * its children, so index 0 is the first match in tree order.
   */
  @NotNull
  private static <C> List<C> find(@NotNull final Component component, @NotNull final Class<C> clazz, @NotNull final List<C> found) {
    if (clazz.isInstance(component)) {
      found.add(clazz.cast(component));
    }
    if (component instanceof Container) {
      for (final Component child : ((Container) component).getComponents()) {
        find(child, clazz, found);
      }
    }
    return found;
  }

  /**
   * The user at the dialogs: logs in as alice, waits for the counts of ticket rows, clicking "Show all" after the first, and selects all, confirms or cancels the rest.
   */
  private static final class User extends DialogDisplayer {
    private final String password;
    private final boolean confirm;
    /**
     * Synchronized because dialogs are added on job threads while the test thread counts them.
     */
    private final List<JComponent> dialogs = Collections.synchronizedList(new ArrayList<JComponent>());
    private final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile because the test thread sets it while showSync reads it on another thread; the
     * default -1 matches no table, so a table dialog waits for an error.
     */
    private volatile int[] expectedRows = {-1};

    private User(@NotNull final String password, final boolean confirm) {
      this.password = password;
      this.confirm = confirm;
    }

    @Override
    public <D extends JComponent> D showSync(@NotNull final IDialogFactory<D> factory) {
      // The dialog is created on the calling thread and never shown, unlike DialogDisplayer, which
      // shows it in the EDT.
      final D dialog = factory.createDialog();
      dialogs.add(dialog);
      final List<JTextField> fields = find(dialog, JTextField.class, new ArrayList<JTextField>());
      // JPasswordField extends JTextField, so the login dialog's user and password fields make
      // exactly two matches.
      if (fields.size() == 2) {
        fields.get(0).setText("alice");
        fields.get(1).setText(password);
        return dialog;
      }
      final List<JTable> tables = find(dialog, JTable.class, new ArrayList<JTable>());
      if (tables.isEmpty()) {
        // Dialogs without a table are taken as confirmed or cancelled according to confirm.
        return confirm ? dialog : null;
      }
      try {
        for (int index = 0; index < expectedRows.length; index++) {
          if (index > 0) {
            // Before each count after the first, the first check box (Show all) is clicked to
            // widen the query.
            find(dialog, JCheckBox.class, new ArrayList<JCheckBox>()).get(0).doClick();
          }
          final int rows = expectedRows[index];
          waitFor(new Callable<Boolean>() {
            public Boolean call() {
              // An error also ends the wait, so a failed load does not run into the timeout.
              return tables.get(0).getRowCount() == rows || !errors.isEmpty();
            }
          });
        }
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            // Selecting changes a Swing table, so it is done in the EDT.
            tables.get(0).selectAll();
          }
        });
      } catch (final Exception ex) {
        // The checked exceptions of waitFor and invokeAndWait cannot leave showSync, so they are
        // wrapped.
        throw new IllegalStateException(ex);
      }
      // Any recorded error turns the answer into Cancel.
      return errors.isEmpty() ? dialog : null;
    }

    @Override
    public void showErrorDialogSync(@NotNull final String title, final String message, final Throwable cause) {
      // Only the message is kept; the title and cause are dropped.
      errors.add(message);
    }

    private <C> int count(@NotNull final Class<C> clazz) {
      int count = 0;
      // The copy is taken under the list's lock, so the loop does not race with dialogs being
      // added.
      for (final JComponent dialog : new ArrayList<JComponent>(dialogs)) {
        count += find(dialog, clazz, new ArrayList<C>()).size();
      }
      return count;
    }
  }
}
