// Stand-in for SmartSVN, the host that loads the plug-in: only the members the plug-in calls.
package com.miratra.openapi.gui.dialog;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public interface IDialogFactory<D extends JComponent> {

  @NotNull
  D createDialog();
}
