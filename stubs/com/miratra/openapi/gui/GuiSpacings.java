// Stand-in for SmartSVN, the host that loads the plug-in: only the members the plug-in calls.
package com.miratra.openapi.gui;

public class GuiSpacings {

  public int getGap() {
    return 6;
  }
}
