/*
 * Builds one commit message source and one commit workflow in the constructor from the host's
 * settings, job executor, spacings and dialog displayer. The getters hand back these same two
 * instances on every call, and nothing here creates them again.
 */
package com.miratra.plugin.trac;

import com.miratra.openapi.gui.GuiSpacings;
import com.miratra.openapi.gui.dialog.DialogDisplayer;
import com.miratra.openapi.smartsvn.settings.SettingsServices;
import com.miratra.openapi.smartsvn.thread.JobExecutor;
import com.miratra.plugin.trac.commit.messagesource.TracCommitMessageSource;
import com.miratra.plugin.trac.commit.workflow.TracCommitWorkflow;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plug-in as the host creates it: it hands the host its commit message source and its commit workflow.
 */
public final class TracPlugin {

  /**
   * Shared by the plug-in's classes; the commit workflow logs each ticket it failed to resolve
   * here.
   */
  public static final Logger LOGGER = LoggerFactory.getLogger("smartsvn.plugin.trac"); //$NON-NLS-1$

  private final TracCommitMessageSource commitMessageSource;
  private final TracCommitWorkflow commitWorkflow;

  /**
   * Both parts get the same settings services, where Trac connections keep logins under keys built
   * from the base URL.
   */
  public TracPlugin(@NotNull final SettingsServices settingsServices, @NotNull final JobExecutor jobExecutor, @NotNull final GuiSpacings spacings, @NotNull final DialogDisplayer dialogDisplayer) {
    commitMessageSource = new TracCommitMessageSource(settingsServices, spacings, dialogDisplayer);
    commitWorkflow = new TracCommitWorkflow(settingsServices, jobExecutor, spacings, dialogDisplayer);
  }

  @NotNull
  public TracCommitMessageSource getCommitMessageSource() {
    return commitMessageSource;
  }

  @NotNull
  public TracCommitWorkflow getCommitWorkflow() {
    return commitWorkflow;
  }
}
