/*
 * Holds one ticket's fields with an immutable id; every other field starts null and is set
 * separately. Besides the id, only status, summary, version name and milestone name have getters.
 * The ticket list and the resolve dialog read these, and the other fields are only stored.
 */
package com.miratra.plugin.trac.transport;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TracIssue {

  private final Long id;
  /**
   * Null until set; the ticket table shows it through the enum's lower-case toString and leaves
   * the cell empty for null.
   */
  private TracIssueStatus status;
  private Date changeTime;
  private String description;
  private String reporter;
  private String cc;
  private String resolution;
  private Date createdTime;
  private String component;
  private String summary;
  private String priority;
  private String keywords;
  /**
   * The resolve dialog compares this and milestoneName by exact name with the project's unreleased
   * versions and incomplete milestones to preselect the fix values.
   */
  private String versionName;
  private String milestoneName;
  private String owner;
  private String type;

  public TracIssue(@NotNull final Long id) {
    this.id = id;
  }

  @NotNull
  public Long getId() {
    return id;
  }

  @Nullable
  public TracIssueStatus getStatus() {
    return status;
  }

  public void setStatus(@Nullable final TracIssueStatus status) {
    this.status = status;
  }

  public void setChangeTime(@Nullable final Date changeTime) {
    this.changeTime = changeTime;
  }

  public void setDescription(@Nullable final String description) {
    this.description = description;
  }

  public void setReporter(@Nullable final String reporter) {
    this.reporter = reporter;
  }

  public void setCc(@Nullable final String cc) {
    this.cc = cc;
  }

  public void setResolution(@Nullable final String resolution) {
    this.resolution = resolution;
  }

  public void setCreatedTime(@Nullable final Date createdTime) {
    this.createdTime = createdTime;
  }

  public void setComponent(@Nullable final String component) {
    this.component = component;
  }

  @Nullable
  public String getSummary() {
    return summary;
  }

  public void setSummary(@Nullable final String summary) {
    this.summary = summary;
  }

  public void setPriority(@Nullable final String priority) {
    this.priority = priority;
  }

  public void setKeywords(@Nullable final String keywords) {
    this.keywords = keywords;
  }

  @Nullable
  public String getVersionName() {
    return versionName;
  }

  public void setVersionName(@Nullable final String versionName) {
    this.versionName = versionName;
  }

  @Nullable
  public String getMilestoneName() {
    return milestoneName;
  }

  public void setMilestoneName(@Nullable final String milestoneName) {
    this.milestoneName = milestoneName;
  }

  public void setOwner(@Nullable final String owner) {
    this.owner = owner;
  }

  public void setType(@Nullable final String type) {
    this.type = type;
  }
}
