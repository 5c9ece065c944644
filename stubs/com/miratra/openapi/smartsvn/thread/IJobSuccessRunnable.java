// Stand-in for SmartSVN, the host that loads the plug-in: only the members the plug-in calls.
package com.miratra.openapi.smartsvn.thread;

import com.miratra.openapi.gui.dialog.DialogDisplayer;

import org.jetbrains.annotations.NotNull;

public interface IJobSuccessRunnable {

  void runInEdt(@NotNull DialogDisplayer displayer);
}
