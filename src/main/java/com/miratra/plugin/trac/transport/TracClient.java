/*
 * Holds the connection and builds the URL of the project's JSON-RPC interface under its login
 * path. The URL returned carries its own stream handler. Each openConnection on it opens the real
 * URL, enables output and adds a JSON content type. It also adds a Basic authorization header
 * built from the connection's current user name and password.
 */
package com.miratra.plugin.trac.transport;

import com.miratra.plugin.common.bugtracker.transport.BugtrackerConnection;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;

public abstract class TracClient {

  private final BugtrackerConnection connection;

  protected TracClient(@NotNull final BugtrackerConnection connection) {
    this.connection = connection;
  }

  @NotNull
  protected BugtrackerConnection getBugtrackerConnection() {
    return connection;
  }

  /**
   * @return The URL of Trac's JSON-RPC interface, whose connection is ready for an authenticated JSON POST.
   */
  @NotNull
  protected URL createConnectableURL(@NotNull final URL baseUrl) throws MalformedURLException {
    final String base = baseUrl.toString();
    // Base B and base B/ both give B/login/jsonrpc, so one slash is always added or kept.
    final URL url = new URL(base + (base.endsWith("/") ? "" : "/") + "login/jsonrpc"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    return new URL(null, url.toString(), new URLStreamHandler() {
      @Override
      protected URLConnection openConnection(@NotNull final URL u) throws IOException {
        final URLConnection urlConnection = url.openConnection();
        // Read on every open, so the login is fetched only when a request is actually made; a null
        // user name or password is sent as the text null.
        final String login = connection.getUsername() + ":" + connection.getPassword(); //$NON-NLS-1$
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
        urlConnection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes("UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return urlConnection;
      }
    });
  }
}
