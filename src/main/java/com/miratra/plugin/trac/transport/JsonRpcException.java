/*
 * Carries a JSON-RPC error: the message joins name and message, such as "MethodNotFound: no such
 * method", and keeps the numeric error code separately.
 */
package com.miratra.plugin.trac.transport;

import org.jetbrains.annotations.NotNull;

public final class JsonRpcException extends Exception {

  private final Long errorCode;

  public JsonRpcException(@NotNull final String message, @NotNull final String name, @NotNull final Long errorCode) {
    super(name + ": " + message); //$NON-NLS-1$
    this.errorCode = errorCode;
  }

  @NotNull
  public Long getErrorCode() {
    return errorCode;
  }
}
