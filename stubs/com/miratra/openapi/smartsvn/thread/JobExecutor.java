// Stand-in for SmartSVN, the host that loads the plug-in: only the members the plug-in calls.
package com.miratra.openapi.smartsvn.thread;

import com.miratra.openapi.gui.dialog.DialogDisplayer;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

public class JobExecutor {

  private final DialogDisplayer displayer;

  public JobExecutor(@NotNull final DialogDisplayer displayer) {
    this.displayer = displayer;
  }

  /**
   * Runs the job in a thread of its own, then its success runnable in the EDT.
   */
  public void executeAsync(@NotNull final String name, @NotNull final IJob job) {
    new Thread(new Runnable() {
      public void run() {
        final IJobSuccessRunnable successRunnable = job.execute(new ProgressViewer());
        if (successRunnable != null) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              successRunnable.runInEdt(displayer);
            }
          });
        }
      }
    }, name).start();
  }
}
