/*
 * The only resolution sent; toString yields the lower-case name, fixed.
 */
package com.miratra.plugin.trac.transport;

import java.util.Locale;

public enum TracIssueResolution {
  FIXED;

  @Override
  public String toString() {
    return name().toLowerCase(Locale.ENGLISH);
  }
}
