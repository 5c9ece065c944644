// Stand-in for SmartSVN, the host that loads the plug-in: only the members the plug-in calls.
package com.miratra.openapi.util;

import javax.swing.SwingUtilities;

public final class UiUtils {

  public static void assertThreadAccess() {
    if (!SwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("Not in the EDT");
    }
  }
}
