// Stand-in for SmartSVN, the host that loads the plug-in: only the members the plug-in calls.
package com.miratra.openapi.smartsvn.command.commit;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommitPacket {

  private final File commitRoot;
  private final CommitBugtraqProperties bugtraqProperties;
  private final String message;

  public CommitPacket(@NotNull final File commitRoot, @Nullable final CommitBugtraqProperties bugtraqProperties, @Nullable final String message) {
    this.commitRoot = commitRoot;
    this.bugtraqProperties = bugtraqProperties;
    this.message = message;
  }

  @NotNull
  public File getCommitRoot() {
    return commitRoot;
  }

  @Nullable
  public CommitBugtraqProperties getBugtraqProperties() {
    return bugtraqProperties;
  }

  @Nullable
  public String getMessage() {
    return message;
  }
}
