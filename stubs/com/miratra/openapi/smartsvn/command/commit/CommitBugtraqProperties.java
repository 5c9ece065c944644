// Stand-in for SmartSVN, the host that loads the plug-in: only the members the plug-in calls.
package com.miratra.openapi.smartsvn.command.commit;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommitBugtraqProperties {

  private final String url;
  private final Pattern logRegex;

  public CommitBugtraqProperties(@Nullable final String url, @NotNull final String logRegex) {
    this.url = url;
    this.logRegex = Pattern.compile(logRegex);
  }

  /**
   * @return The value of bugtraq:url.
   */
  @Nullable
  public String getURL() {
    return url;
  }

  /**
   * @return The first group of each match of bugtraq:logregex in the message.
   */
  @Nullable
  public List<String> parseIssueIds(@NotNull final String message) {
    final List<String> ids = new ArrayList<String>();
    final Matcher matcher = logRegex.matcher(message);
    while (matcher.find()) {
      ids.add(matcher.group(1));
    }
    return ids;
  }
}
