// Stand-in for SmartSVN, the host that loads the plug-in: only the members the plug-in calls.
package com.miratra.openapi.util;

import org.jetbrains.annotations.Nullable;

public final class CompareUtils {

  public static boolean areEqual(@Nullable final Object object1, @Nullable final Object object2) {
    return object1 == null ? object2 == null : object1.equals(object2);
  }
}
