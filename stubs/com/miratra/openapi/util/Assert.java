// Stand-in for SmartSVN, the host that loads the plug-in: only the members the plug-in calls.
package com.miratra.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Assert {

  @NotNull
  public static <T> T assertNotNull(@Nullable final T object) {
    if (object == null) {
      throw new IllegalStateException("Unexpected null");
    }
    return object;
  }
}
