/*
 * Trac's default ticket states; toString gives the lower-case name, and parseFromId matches ids
 * against it exactly, so "New" or "CLOSED" give null.
 */
package com.miratra.plugin.trac.transport;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum TracIssueStatus {
  NEW, ASSIGNED, ACCEPTED, REOPENED, CLOSED;

  /**
   * @return Null for a status of a custom workflow.
   */
  @Nullable
  public static TracIssueStatus parseFromId(@NotNull final String id) {
    for (final TracIssueStatus status : values()) {
      if (status.toString().equals(id)) {
        return status;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return name().toLowerCase(Locale.ENGLISH);
  }
}
