// Stand-in for SmartSVN, the host that loads the plug-in: only the members the plug-in calls.
// The host keeps its settings on disk; this one keeps them in memory.
package com.miratra.openapi.smartsvn.settings;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SettingsServices {

  private final Map<String, String> values = new HashMap<String, String>();

  @Nullable
  public synchronized String getString(@NotNull final String key) {
    return values.get(key);
  }

  public synchronized void setString(@NotNull final String key, @Nullable final String value) {
    values.put(key, value);
  }
}
