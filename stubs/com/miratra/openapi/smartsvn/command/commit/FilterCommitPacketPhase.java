// Stand-in for SmartSVN, the host that loads the plug-in: only the members the plug-in calls.
package com.miratra.openapi.smartsvn.command.commit;

import org.jetbrains.annotations.NotNull;

public abstract class FilterCommitPacketPhase implements ICommitPacketPhase {

  private final ICommitPacketPhase internalPhase;

  protected FilterCommitPacketPhase(@NotNull final ICommitPacketPhase internalPhase) {
    this.internalPhase = internalPhase;
  }

  public void updateTo(@NotNull final CommitPacketPhaseState state, @NotNull final Runnable successRunnable) {
    internalPhase.updateTo(state, successRunnable);
  }
}
