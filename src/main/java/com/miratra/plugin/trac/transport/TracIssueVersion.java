/*
 * Describes one version of a Trac project; only its name is read, as an entry of the resolve
 * dialog's fix version list, while description and time are only stored.
 */
package com.miratra.plugin.trac.transport;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TracIssueVersion {

  private final String name;
  private final String description;
  private final Date time;

  public TracIssueVersion(@NotNull final String name, @NotNull final String description, @Nullable final Date time) {
    this.name = name;
    this.description = description;
    this.time = time;
  }

  @NotNull
  public String getName() {
    return name;
  }
}
