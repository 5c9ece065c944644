// Stand-in for SmartSVN, the host that loads the plug-in: only the members the plug-in calls.
package com.miratra.openapi.smartsvn.command.commit;

import org.jetbrains.annotations.NotNull;

public interface ICommitPacketPhase {

  /**
   * Brings the commit to this phase and runs the successRunnable in the EDT once it is there.
   */
  void updateTo(@NotNull CommitPacketPhaseState state, @NotNull Runnable successRunnable);
}
