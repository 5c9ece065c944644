/*
 * Abstract base URL and nullable login of a bug tracker; TracClient reads the login anew whenever
 * it opens a request.
 */
package com.miratra.plugin.common.bugtracker.transport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BugtrackerConnection {

  @NotNull
  public abstract String getUrl();

  @Nullable
  public abstract String getUsername();

  @Nullable
  public abstract String getPassword();

  public abstract void acknowledgeSSLClientCertificate(final boolean accepted);
}
