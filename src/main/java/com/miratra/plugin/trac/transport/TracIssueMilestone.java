/*
 * Describes one milestone of a Trac project; only the name is read, as an entry of the resolve
 * dialog's fix milestone list, while description and dates are only stored.
 */
package com.miratra.plugin.trac.transport;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TracIssueMilestone {

  private final String name;
  private final String description;
  private final Date due;
  private final Date completed;

  public TracIssueMilestone(@NotNull final String name, @NotNull final String description, @Nullable final Date due, @Nullable final Date completed) {
    this.name = name;
    this.description = description;
    this.due = due;
    this.completed = completed;
  }

  @NotNull
  public String getName() {
    return name;
  }
}
