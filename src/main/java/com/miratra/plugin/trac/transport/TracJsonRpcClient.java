/*
 * Talks to a Trac server over JSON-RPC. Each call builds a {method, params} object, posts it as
 * UTF-8 to the connection URL, parses the reply, checks its error and id fields, and extracts
 * "result". Milestones, versions and tickets are fetched in two round trips: a list of names or
 * ids first, then the detailed records in one system.multicall batch. Ticket queries are paged
 * through instance fields, so getFirstIssues must run before getNextIssues, and each getNextIssues
 * call advances the page. Dates arrive as objects whose __jsonclass__ array carries a timestamp
 * string, which is parsed in UTC.
 */
package com.miratra.plugin.trac.transport;

import com.miratra.openapi.util.Assert;
import com.miratra.openapi.util.CompareUtils;
import com.miratra.plugin.common.bugtracker.transport.BugtrackerConnection;
import com.miratra.plugin.trac.TracPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The paging fields belong to the instance, so calling getFirstIssues again replaces the query and
 * resets the cursor of any earlier listing on the same client.
 */
public final class TracJsonRpcClient extends TracClient {

  private static final String UTF8 = "UTF-8";

  /**
   * These two pieces join query options as "&key=value" inside the ticket.query string.
   */
  private static final String JSON_OPTION_PREFIX = "&"; //$NON-NLS-1$
  private static final String JSON_OPTION_ASSIGNMENT = "="; //$NON-NLS-1$

  // Fields
  private static final String JSON_FIELD_ID = "id"; //$NON-NLS-1$
  private static final String JSON_FIELD_MILESTONE = "milestone"; //$NON-NLS-1$

  private static final String JSON_FIELD_JSONCLASS = "__jsonclass__"; //$NON-NLS-1$
  private static final String JSON_FIELD_METHOD = "method"; //$NON-NLS-1$
  private static final String JSON_FIELD_PARAMS = "params"; //$NON-NLS-1$
  private static final String JSON_FIELD_ERROR = "error"; //$NON-NLS-1$
  private static final String JSON_FIELD_MESSAGE = "message"; //$NON-NLS-1$
  private static final String JSON_FIELD_NAME = "name"; //$NON-NLS-1$
  private static final String JSON_FIELD_DESCRIPTION = "description"; //$NON-NLS-1$
  private static final String JSON_FIELD_CODE = "code"; //$NON-NLS-1$
  private static final String JSON_FIELD_TIME = "time"; //$NON-NLS-1$
  private static final String JSON_FIELD_DUE = "due"; //$NON-NLS-1$
  private static final String JSON_FIELD_COMPLETED = "completed"; //$NON-NLS-1$
  private static final String JSON_FIELD_RESULT = "result"; //$NON-NLS-1$

  private static final String JSON_FIELD_MAX = "max"; //$NON-NLS-1$
  private static final String JSON_FIELD_ORDER = "order"; //$NON-NLS-1$
  private static final String JSON_FIELD_PAGE = "page"; //$NON-NLS-1$

  // Methods
  private static final String JSON_METHOD_SYSTEM_MULTICALL = "system.multicall"; //$NON-NLS-1$

  private static final String JSON_METHOD_TICKET_GET = "ticket.get"; //$NON-NLS-1$
  private static final String JSON_METHOD_TICKET_QUERY = "ticket.query"; //$NON-NLS-1$
  private static final String JSON_METHOD_TICKET_UPDATE = "ticket.update"; //$NON-NLS-1$

  private static final String JSON_METHOD_TICKET_VERSION_GET = "ticket.version.get"; //$NON-NLS-1$
  private static final String JSON_METHOD_TICKET_VERSION_GET_ALL = "ticket.version.getAll"; //$NON-NLS-1$

  private static final String JSON_METHOD_TICKET_MILESTONE_GET = "ticket.milestone.get"; //$NON-NLS-1$
  private static final String JSON_METHOD_TICKET_MILESTONE_GET_ALL = "ticket.milestone.getAll"; //$NON-NLS-1$

  private static final String JSON_METHOD_GET_API_VERSION = "system.getAPIVersion"; //$NON-NLS-1$

  /**
   * The pattern has no separator between date and time because getParsedDateFromJSONObject strips
   * the 'T' from the server string before parsing.
   */
  private static final String JSON_TIMESTAMP_PATTERN = "yyyy-MM-ddHH:mm:ss"; //$NON-NLS-1$

  /**
   * Page size requested by the caller; the first page asks for one more than this to detect
   * whether further pages exist.
   */
  private int maxCount;
  /**
   * One-based number of the page the next getNextIssues call will fetch.
   */
  private int currentPage;
  /**
   * Set only when page 1 is read, and cleared when the server reports error -32603; it is not
   * re-evaluated on later pages.
   */
  private boolean hasNextPage;
  /**
   * Filter and order part of the ticket.query string built by createQueryMainParams; page and max
   * are appended per call.
   */
  private String queryParams = "";

  public TracJsonRpcClient(@NotNull final BugtrackerConnection connection) {
    super(connection);
  }

  /**
   * The result of system.getAPIVersion is discarded. A reply without an error object counts as
   * success, while transport or JSON-RPC failures surface as IOException or JsonRpcException.
   */
  public void login() throws JsonRpcException, IOException {
    final JSONObject requestObj = createJSONRequest(TracJsonRpcClient.JSON_METHOD_GET_API_VERSION);
    sendProcessedJSONRequest(requestObj, JSONArray.class);
  }

  @NotNull
  public List<TracIssue> getFirstIssues(@Nullable final String assignee, @NotNull final List<TracIssueStatus> states, @NotNull final List<TracIssueVersion> fixVersions, @NotNull final List<TracIssueMilestone> fixMilestones, final int maxCount) throws IOException, JsonRpcException {
    // Stored for getNextIssues, which reads the page size and query from fields rather than
    // parameters.
    this.maxCount = maxCount;

    queryParams = createQueryMainParams(assignee, fixVersions, fixMilestones, states);
    // Resets paging so the call below fetches page 1 and decides hasNextPage.
    currentPage = 1;

    return getNextIssues();
  }

  @Nullable
  public TracIssue getIssueById(@NotNull final Integer id) throws IOException {
    final JSONObject requestObj = createJSONRequest(TracJsonRpcClient.JSON_METHOD_TICKET_GET, id);
    try {
      // Any failure here returns null from the catch below: a network error, a JSON-RPC error for
      // an unknown id, or a reply missing required fields.
      final JSONArray result = Assert.assertNotNull(sendProcessedJSONRequest(requestObj, JSONArray.class));

      return createTracIssue(result);
    } catch (final Exception e) {
      return null;
    }
  }

  @NotNull
  public List<TracIssueMilestone> getIncompleteMilestonesInOrder() throws IOException, JsonRpcException {
    final JSONObject requestObj = createJSONRequest(TracJsonRpcClient.JSON_METHOD_TICKET_MILESTONE_GET_ALL);
    JSONArray result = sendProcessedJSONRequest(requestObj, JSONArray.class);

    if (result == null) {
      return Collections.emptyList();
    }

    final List<JSONObject> requests = new LinkedList<JSONObject>();
    for (final Object obj : result) {
      // Each entry of the getAll reply must be a string name; anything else raises IOException.
      final String milestone = getObjectOfTypeNotNull(obj, String.class);
      requests.add(createJSONRequest(TracJsonRpcClient.JSON_METHOD_TICKET_MILESTONE_GET, milestone));
    }

    // The batch reply holds one object per inner request, and each object carries that call's
    // "result" map.
    result = Assert.assertNotNull(sendMultiCallJSONRequest(requests));

    final List<TracIssueMilestone> milestones = new LinkedList<TracIssueMilestone>();
    for (final Object obj : result) {
      final JSONObject jsonObject = getJSONObjectNotNull(obj);
      final JSONObject resultObject = getObjectOfTypeNotNull(jsonObject, TracJsonRpcClient.JSON_FIELD_RESULT, JSONObject.class);

      final String name = getObjectOfTypeNotNull(resultObject, TracJsonRpcClient.JSON_FIELD_NAME, String.class);
      final String desc = getObjectOfTypeNotNull(resultObject, TracJsonRpcClient.JSON_FIELD_DESCRIPTION, String.class);
      // Due and completed values may be numbers, which the helper turns into null. A key that is
      // absent is not a Number, so it reaches getJSONObjectNotNull and raises IOException.
      final Object dueObj = resultObject.get(TracJsonRpcClient.JSON_FIELD_DUE);
      final Object completedObj = resultObject.get(TracJsonRpcClient.JSON_FIELD_COMPLETED);
      final Date dueTime = getNotMandatoryDateFromObject(dueObj);
      final Date completedTime = getNotMandatoryDateFromObject(completedObj);
      // Keeps milestones with no completion time or with a completion time still in the future. A
      // milestone completed an hour ago is dropped; one whose completed field is a number is kept.
      if (completedTime == null || completedTime.after(new Date())) {
        milestones.add(new TracIssueMilestone(name, desc, dueTime, completedTime));
      }
    }

    return milestones;
  }

  @NotNull
  public List<TracIssueVersion> getUnreleasedVersionsInOrder() throws IOException, JsonRpcException {
    final JSONObject requestObj = createJSONRequest(TracJsonRpcClient.JSON_METHOD_TICKET_VERSION_GET_ALL);
    JSONArray result = sendProcessedJSONRequest(requestObj, JSONArray.class);

    if (result == null) {
      return Collections.emptyList();
    }

    final List<JSONObject> requests = new LinkedList<JSONObject>();
    for (final Object obj : result) {
      final String version = getObjectOfTypeNotNull(obj, String.class);
      requests.add(createJSONRequest(TracJsonRpcClient.JSON_METHOD_TICKET_VERSION_GET, version));
    }

    result = Assert.assertNotNull(sendMultiCallJSONRequest(requests));

    final List<TracIssueVersion> versions = new LinkedList<TracIssueVersion>();
    for (final Object obj : result) {
      final JSONObject jsonObject = getJSONObjectNotNull(obj);
      final JSONObject resultObject = getObjectOfTypeNotNull(jsonObject, TracJsonRpcClient.JSON_FIELD_RESULT, JSONObject.class);

      final String name = getObjectOfTypeNotNull(resultObject, TracJsonRpcClient.JSON_FIELD_NAME, String.class);
      final String desc = getObjectOfTypeNotNull(resultObject, TracJsonRpcClient.JSON_FIELD_DESCRIPTION, String.class);
      final Object timeObj = resultObject.get(TracJsonRpcClient.JSON_FIELD_TIME);
      final Date time = getNotMandatoryDateFromObject(timeObj);
      // Keeps versions without a time or with a release time in the future, mirroring the
      // milestone filter.
      if (time == null || time.after(new Date())) {
        versions.add(new TracIssueVersion(name, desc, time));
      }
    }

    return versions;
  }

  public void resolveIssue(@NotNull final Integer issueKey, @NotNull final String username, @NotNull final TracIssueResolution resolution, @Nullable final String fixVersion, @Nullable final String fixMilestone) throws JsonRpcException, IOException {
    // Only the changed fields are sent. The status is always set to closed, and version or
    // milestone are included only when given.
    final JSONObject attributes = new JSONObject();
    attributes.put("resolution", resolution.toString()); //$NON-NLS-1$
    attributes.put("status", TracIssueStatus.CLOSED.toString()); //$NON-NLS-1$
    if (fixVersion != null) {
      attributes.put("version", fixVersion); //$NON-NLS-1$
    }
    if (fixMilestone != null) {
      attributes.put("milestone", fixMilestone); //$NON-NLS-1$
    }

    // Arguments are positional: the ticket id, a null comment, the attribute map, false for
    // notification, the author name and a trailing null.
    final JSONObject requestObj = createJSONRequest(TracJsonRpcClient.JSON_METHOD_TICKET_UPDATE, issueKey, null, attributes, Boolean.FALSE, username, null);
    // The raw reply is used here because the update result is not needed. Errors still raise
    // JsonRpcException, and a mismatched id raises IOException.
    sendJSONRequest(requestObj);
  }

  @NotNull
  public List<TracIssue> getNextIssues() throws IOException, JsonRpcException {
    // Page 1 requests one extra ticket to find out whether more exist. With maxCount 25, page 1
    // asks for max=26; later pages ask for max=25.
    int max = maxCount;
    if (currentPage == 1) {
      max += 1;
    } else if (!hasNextPage) {
      return Collections.emptyList();
    }

    // Produces for example "order=milestone&status=...&page=2&max=25" when appended to the stored
    // filter.
    final StringBuilder builder = new StringBuilder(queryParams);

    builder.append(TracJsonRpcClient.JSON_OPTION_PREFIX);
    builder.append(TracJsonRpcClient.JSON_FIELD_PAGE);
    builder.append(TracJsonRpcClient.JSON_OPTION_ASSIGNMENT);
    builder.append(currentPage);

    builder.append(TracJsonRpcClient.JSON_OPTION_PREFIX);
    builder.append(TracJsonRpcClient.JSON_FIELD_MAX);
    builder.append(TracJsonRpcClient.JSON_OPTION_ASSIGNMENT);
    builder.append(max);

    List<TracIssue> results;
    try {
      results = readIssues(builder.toString());
    } catch (final JsonRpcException e) {
      // Error code -32603 is taken as running past the last page, so paging stops with an empty
      // list; any other JSON-RPC error is rethrown.
      if (e.getErrorCode().longValue() == -32603L) {
        hasNextPage = false;
        return Collections.emptyList();
      }
      throw e;
    }

    if (currentPage == 1) {
      // With maxCount 25 and 26 results, the 26th is removed and more pages exist. That ticket is
      // the first entry of page 2, since page 2 with max=25 covers items 26 to 50.
      if (results.size() > maxCount) {
        results.remove(maxCount);
        hasNextPage = true;
      } else {
        hasNextPage = false;
      }
    }

    // Advanced after every successful read, including an empty one, so the next call moves on to
    // the following page.
    currentPage ++;

    return results;
  }

  @NotNull
  private JSONObject sendJSONRequest(@NotNull final JSONObject request) throws JsonRpcException, IOException {
    // The current time in milliseconds serves as the request id. The reply must echo it, and it is
    // read back as a Long from both objects below.
    request.put(TracJsonRpcClient.JSON_FIELD_ID, System.currentTimeMillis());

    final StringWriter out = new StringWriter();
    request.writeJSONString(out);
    final String jsonText = out.toString();

    TracPlugin.LOGGER.debug("Sending request: " + jsonText); //$NON-NLS-1$

    final URL url = new URL(getBugtrackerConnection().getUrl());

    // The URL is passed through the parent class's createConnectableURL before the connection is
    // opened.
    final URLConnection urlConnection = createConnectableURL(url).openConnection();

    // The request body is written and the writer closed before the input stream is requested, so
    // the whole request is sent before the reply is read.
    final OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream(), TracJsonRpcClient.UTF8);
    writer.write(jsonText);
    writer.flush();
    writer.close();

    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    TracJsonRpcClient.copyStream(urlConnection.getInputStream(), bos);
    // The reply is buffered fully and decoded as UTF-8 before parsing, matching the encoding used
    // for the request.
    final String content = new String(bos.toByteArray(), TracJsonRpcClient.UTF8);

    TracPlugin.LOGGER.debug("Received reply: " + content); //$NON-NLS-1$

    final JSONParser parser = new JSONParser();
    Object replyObj;
    try {
      replyObj = parser.parse(content);
      // Reached only once the reply parsed as JSON; a parse failure skips this call.
      getBugtrackerConnection().acknowledgeSSLClientCertificate(true);
    } catch (final ParseException ex) {
      // JSON syntax errors are wrapped as IOException, so callers see malformed replies as
      // transport failures.
      throw new IOException(ex);
    }
    final JSONObject reply = getJSONObjectNotNull(replyObj);

    final Long requestId = getObjectOfType(request, TracJsonRpcClient.JSON_FIELD_ID, Long.class);
    final Long replyId = getObjectOfType(reply, TracJsonRpcClient.JSON_FIELD_ID, Long.class);

    // The error object is checked before the id comparison, so a server error surfaces as
    // JsonRpcException even when the ids differ. Its message, name and code are all required,
    // otherwise IOException is raised.
    final JSONObject errorObj = getObjectOfType(reply, TracJsonRpcClient.JSON_FIELD_ERROR, JSONObject.class);
    if (errorObj != null) {
      final String errorMsg = getObjectOfTypeNotNull(errorObj, TracJsonRpcClient.JSON_FIELD_MESSAGE, String.class);
      final String errorName = getObjectOfTypeNotNull(errorObj, TracJsonRpcClient.JSON_FIELD_NAME, String.class);
      final Long errorCode = getObjectOfTypeNotNull(errorObj, TracJsonRpcClient.JSON_FIELD_CODE, Long.class);

      throw new JsonRpcException(errorMsg, errorName, errorCode);
    }

    // A reply whose id differs from the request's is rejected rather than returned.
    if (!CompareUtils.areEqual(requestId, replyId)) {
      throw new IOException("Reply could not be assigned on the basis of the id."); //$NON-NLS-1$
    }

    return reply;
  }

  /**
   * Copies in chunks of up to 64 KiB until read returns zero or less. The output is flushed even
   * when reading fails, and the input stream is left open.
   */
  private static void copyStream(@NotNull final InputStream inputStream, @NotNull final OutputStream outputStream) throws IOException {
    try {
      final byte[] buffer = new byte[65536];

      int readBytes;

      readBytes = inputStream.read(buffer);
      while (readBytes > 0) {
        outputStream.write(buffer, 0, readBytes);
        readBytes = inputStream.read(buffer);
      }
    } finally {
      outputStream.flush();
    }
  }

  @Nullable
  private <CLASS> CLASS sendProcessedJSONRequest(@NotNull final JSONObject request, @NotNull final Class<CLASS> replyClazz) throws IOException, JsonRpcException {
    return getObjectOfType(sendJSONRequest(request), JSON_FIELD_RESULT, replyClazz);
  }

  @Nullable
  private JSONArray sendMultiCallJSONRequest(@NotNull final List<JSONObject> requests) throws IOException, JsonRpcException {
    final JSONObject mainRequest = createJSONRequest(TracJsonRpcClient.JSON_METHOD_SYSTEM_MULTICALL, requests.toArray());
    return sendProcessedJSONRequest(mainRequest, JSONArray.class);
  }

  @NotNull
  private List<TracIssue> readIssues(@NotNull final String queryParams) throws IOException, JsonRpcException {
    final JSONObject requestObj = createJSONRequest(TracJsonRpcClient.JSON_METHOD_TICKET_QUERY, queryParams);
    final JSONArray ticketIds = sendProcessedJSONRequest(requestObj, JSONArray.class);

    // An empty or null id list returns early so that no empty multicall is sent.
    if (ticketIds == null || ticketIds.size() == 0) {
      return Collections.emptyList();
    }

    final List<JSONObject> ticketRequests = new LinkedList<JSONObject>();
    for (final Object obj : ticketIds) {
      // Ticket ids must parse as Long, which json-simple produces for integral JSON numbers.
      final Long id = getObjectOfTypeNotNull(obj, Long.class);
      ticketRequests.add(createJSONRequest(TracJsonRpcClient.JSON_METHOD_TICKET_GET, id));
    }

    final JSONArray tickets = Assert.assertNotNull(sendMultiCallJSONRequest(ticketRequests));

    final List<TracIssue> issues = new LinkedList<TracIssue>();
    for (final Object obj : tickets) {
      // Each multicall entry is an object whose "result" holds the ticket.get array.
      final JSONObject reply = getJSONObjectNotNull(obj);
      issues.add(createTracIssue(reply));
    }

    return issues;
  }

  @NotNull
  private static JSONObject createJSONRequest(@NotNull final String method, @NotNull final Object... params) {
    final JSONObject jsonObj = new JSONObject();

    jsonObj.put(TracJsonRpcClient.JSON_FIELD_METHOD, method);
    if (params.length > 0) {
      final JSONArray array = new JSONArray();
      array.addAll(Arrays.asList(params));
      jsonObj.put(TracJsonRpcClient.JSON_FIELD_PARAMS, array);
    }

    return jsonObj;
  }

  @NotNull
  private static TracIssue createTracIssue(@NotNull final JSONArray jsonArray) throws IOException {
    final Long id = getObjectOfTypeNotNull(jsonArray.get(0), Long.class);
    final TracIssue issue = new TracIssue(id);

    final JSONObject attributes = getJSONObjectNotNull(jsonArray.get(3));

    final String statusStr = getObjectOfTypeNotNull(attributes, "status", String.class); //$NON-NLS-1$
    issue.setStatus(TracIssueStatus.parseFromId(statusStr));
    final JSONObject changeTimeObj = getObjectOfTypeNotNull(attributes, "changetime", JSONObject.class); //$NON-NLS-1$
    // The change and creation times may be null if their timestamp strings fail to parse.
    issue.setChangeTime(getParsedDateFromJSONObject(changeTimeObj));
    issue.setDescription(getObjectOfType(attributes, "description", String.class)); //$NON-NLS-1$
    issue.setReporter(getObjectOfType(attributes, "reporter", String.class)); //$NON-NLS-1$
    issue.setCc(getObjectOfType(attributes, "cc", String.class)); //$NON-NLS-1$
    issue.setResolution(getObjectOfType(attributes, "resolution", String.class)); //$NON-NLS-1$
    final JSONObject createdTimeObj = getObjectOfTypeNotNull(attributes, "time", JSONObject.class); //$NON-NLS-1$
    issue.setCreatedTime(getParsedDateFromJSONObject(createdTimeObj));
    issue.setComponent(getObjectOfType(attributes, "component", String.class)); //$NON-NLS-1$
    issue.setSummary(getObjectOfType(attributes, "summary", String.class)); //$NON-NLS-1$
    issue.setPriority(getObjectOfType(attributes, "priority", String.class)); //$NON-NLS-1$
    issue.setKeywords(getObjectOfType(attributes, "keywords", String.class)); //$NON-NLS-1$
    issue.setVersionName(getObjectOfType(attributes, "version", String.class)); //$NON-NLS-1$
    issue.setMilestoneName(getObjectOfType(attributes, "milestone", String.class)); //$NON-NLS-1$
    issue.setOwner(getObjectOfType(attributes, "owner", String.class)); //$NON-NLS-1$
    issue.setType(getObjectOfType(attributes, "type", String.class)); //$NON-NLS-1$

    return issue;
  }

  /**
   * @return Null if the dateObject is a number instead of a date object.
   */
  @Nullable
  private static Date getNotMandatoryDateFromObject(@NotNull final Object dateObject) throws IOException {
    if (dateObject instanceof Number) {
      return null;
    } else {
      return getParsedDateFromJSONObject(getJSONObjectNotNull(dateObject));
    }
  }

  /**
   * Returns a valid date parsed from the json object or null if parsing failed.
   */
  @Nullable
  private static Date getParsedDateFromJSONObject(@NotNull final JSONObject jsonObject) throws IOException {
    // The __jsonclass__ value must be an array whose element at index 1 is the timestamp string.
    // Short arrays fail in get with an index exception, not IOException.
    final JSONArray dateArray = getObjectOfTypeNotNull(jsonObject, TracJsonRpcClient.JSON_FIELD_JSONCLASS, JSONArray.class);
    // A new formatter is created per call because SimpleDateFormat keeps mutable parse state.
    final SimpleDateFormat dateFormat = new SimpleDateFormat(TracJsonRpcClient.JSON_TIMESTAMP_PATTERN);
    String dateStr = getObjectOfTypeNotNull(dateArray.get(1), String.class);
    // Removes every 'T', turning the form yyyy-MM-ddTHH:mm:ss into yyyy-MM-ddHH:mm:ss to match the
    // pattern; the time zone is fixed to UTC because no zone is taken from the string.
    dateStr = dateStr.replace("T", ""); //$NON-NLS-1$ //$NON-NLS-2$
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
    try {
      return dateFormat.parse(dateStr);
    } catch (final java.text.ParseException e) {
      TracPlugin.LOGGER.error("Couldn't parse the date string '" + dateStr + "'.");
      // A parse failure is logged and turned into null instead of an exception, so callers receive
      // a ticket or milestone with no date.
      return null;
    }
  }

  @NotNull
  private static TracIssue createTracIssue(@NotNull final JSONObject jsonObject) throws IOException {
    // Unwraps a multicall entry to its "result" array, raising IOException if the key is missing
    // or not an array.
    return createTracIssue(getObjectOfTypeNotNull(jsonObject, JSON_FIELD_RESULT, JSONArray.class));
  }

  /**
   * Starts with order=milestone, then appends &owner= for a non-null assignee and one repeated key
   * per status, version and milestone. Values are URL-encoded except statuses, so the assignee "x
   * y" becomes owner=x+y. A null list entry yields the key with an empty value, such as
   * "&version=".
   */
  private static String createQueryMainParams(@Nullable final String assignee, @NotNull final List<TracIssueVersion> fixVersions, @NotNull final List<TracIssueMilestone> fixMilestones, @NotNull final List<TracIssueStatus> states) throws UnsupportedEncodingException {
    final StringBuilder builder = new StringBuilder();

    builder.append(TracJsonRpcClient.JSON_FIELD_ORDER);
    builder.append(TracJsonRpcClient.JSON_OPTION_ASSIGNMENT);
    builder.append(TracJsonRpcClient.JSON_FIELD_MILESTONE);

    if (assignee != null) {
      builder.append(TracJsonRpcClient.JSON_OPTION_PREFIX);
      builder.append("owner"); //$NON-NLS-1$
      builder.append(TracJsonRpcClient.JSON_OPTION_ASSIGNMENT);
      builder.append(URLEncoder.encode(assignee, UTF8));
    }

    for (final TracIssueStatus status : states) {
      builder.append(TracJsonRpcClient.JSON_OPTION_PREFIX);
      builder.append("status"); //$NON-NLS-1$
      builder.append(TracJsonRpcClient.JSON_OPTION_ASSIGNMENT);
      builder.append(status.toString());
    }

    for (final TracIssueVersion fixVersion : fixVersions) {
      builder.append(TracJsonRpcClient.JSON_OPTION_PREFIX);
      builder.append("version"); //$NON-NLS-1$
      builder.append(TracJsonRpcClient.JSON_OPTION_ASSIGNMENT);
      if (fixVersion != null) {
        builder.append(URLEncoder.encode(fixVersion.getName(), UTF8));
      }
    }

    for (final TracIssueMilestone fixMilestone : fixMilestones) {
      builder.append(TracJsonRpcClient.JSON_OPTION_PREFIX);
      builder.append("milestone"); //$NON-NLS-1$
      builder.append(TracJsonRpcClient.JSON_OPTION_ASSIGNMENT);
      if (fixMilestone != null) {
        builder.append(URLEncoder.encode(fixMilestone.getName(), UTF8));
      }
    }

    return builder.toString();
  }

  @NotNull
  private static JSONObject getJSONObjectNotNull(@NotNull final Object object) throws IOException {
    return getObjectOfTypeNotNull(object, JSONObject.class);
  }

  @Nullable
  private static <CLASS> CLASS getObjectOfType(@NotNull final JSONObject parent, @NotNull final String key, @NotNull final Class<CLASS> clazz) throws IOException {
    final Object obj = parent.get(key);
    if (obj == null) {
      return null;
    } else {
      return getObjectOfTypeNotNull(parent, key, clazz);
    }
  }

  @NotNull
  private static <CLASS> CLASS getObjectOfTypeNotNull(@NotNull final JSONObject parent, @NotNull final String key, @NotNull final Class<CLASS> clazz) throws IOException {
    final Object obj = parent.get(key);
    if (obj == null) {
      throw new IOException("Object '" + key + "' not found."); //$NON-NLS-1$ //$NON-NLS-2$
    } else if (!clazz.isInstance(obj)) {
      throw new IOException("Object '" + key + "' has unexpected type.");
    } else {
      return (CLASS) obj;
    }
  }

  @NotNull
  private static <CLASS> CLASS getObjectOfTypeNotNull(@NotNull final Object object, @NotNull final Class<CLASS> clazz) throws IOException {
    if (!clazz.isInstance(object)) {
      throw new IOException("Object has unexpected type."); //$NON-NLS-1$
    } else {
      return (CLASS) object;
    }
  }

}
