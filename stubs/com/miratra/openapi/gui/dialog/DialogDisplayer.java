// Stand-in for SmartSVN, the host that loads the plug-in: only the members the plug-in calls.
package com.miratra.openapi.gui.dialog;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DialogDisplayer {

  /**
   * Shows the created dialog content modally with OK and Cancel, waiting for it from any thread.
   * @return The dialog content on OK, null on Cancel.
   */
  @Nullable
  public <D extends JComponent> D showSync(@NotNull final IDialogFactory<D> factory) {
    final List<D> confirmed = new ArrayList<D>();
    runInEdtAndWait(new Runnable() {
      public void run() {
        final D dialog = factory.createDialog();
        if (JOptionPane.showConfirmDialog(null, dialog, "SmartSVN", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
          confirmed.add(dialog);
        }
      }
    });
    return confirmed.isEmpty() ? null : confirmed.get(0);
  }

  public void showErrorDialogSync(@NotNull final String title, @Nullable final String message, @Nullable final Throwable cause) {
    runInEdtAndWait(new Runnable() {
      public void run() {
        JOptionPane.showMessageDialog(null, cause != null ? message + "\n" + cause.getMessage() : message, title, JOptionPane.ERROR_MESSAGE);
      }
    });
  }

  private static void runInEdtAndWait(@NotNull final Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(runnable);
    } catch (final Exception ex) {
      throw new IllegalStateException(ex);
    }
  }
}
