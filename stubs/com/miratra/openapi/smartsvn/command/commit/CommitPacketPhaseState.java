// Stand-in for SmartSVN, the host that loads the plug-in: only the members the plug-in calls.
package com.miratra.openapi.smartsvn.command.commit;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class CommitPacketPhaseState {

  private final List<CommitPacket> packets;

  public CommitPacketPhaseState(@NotNull final List<CommitPacket> packets) {
    this.packets = packets;
  }

  @NotNull
  public List<CommitPacket> getPackets() {
    return packets;
  }
}
