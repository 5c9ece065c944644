// Stand-in for SmartSVN, the host that loads the plug-in: only the members the plug-in calls.
package com.miratra.openapi.smartsvn.thread;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IJob {

  @Nullable
  IJobSuccessRunnable execute(@NotNull ProgressViewer progressViewer);
}
