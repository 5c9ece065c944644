// Stand-in for SmartSVN, the host that loads the plug-in: only the members the plug-in calls.
// The host shows the progress in its status bar; this one prints the messages.
package com.miratra.openapi.smartsvn.thread;

import org.jetbrains.annotations.NotNull;

public class ProgressViewer {

  public void setMessage(@NotNull final String message) {
    System.out.println(message);
  }

  public void setProgress(final int done, final int total) {
  }
}
