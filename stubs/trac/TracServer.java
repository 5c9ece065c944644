// Stand-in for a Trac server: its JSON-RPC interface at /trac/login/jsonrpc with HTTP Basic login, over the users,
// tickets, versions and milestones of a data file (stubs/trac.json), kept in memory. It prints each ticket change.
package trac;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public final class TracServer {

  private final JSONObject data;
  private final HttpServer server;

  public TracServer(@NotNull final File dataFile, final int port) throws IOException, ParseException {
    data = (JSONObject) new JSONParser().parse(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/trac/login/jsonrpc", new HttpHandler() {
      public void handle(@NotNull final HttpExchange exchange) throws IOException {
        respond(exchange);
      }
    });
    server.start();
  }

  public static void main(@NotNull final String[] args) throws Exception {
    final TracServer server = new TracServer(new File(args[0]), Integer.parseInt(args[1]));
    System.out.println("Trac at http://localhost:" + server.getPort() + "/trac");
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private synchronized void respond(@NotNull final HttpExchange exchange) throws IOException {
    final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    final String login = authorization == null ? ":" : new String(Base64.getDecoder().decode(authorization.replace("Basic ", "")), "UTF-8");
    final String[] userAndPassword = login.split(":", 2);
    if (userAndPassword.length < 2 || !userAndPassword[1].equals(((JSONObject) data.get("users")).get(userAndPassword[0]))) {
      exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"trac\"");
      exchange.sendResponseHeaders(401, -1);
      exchange.close();
      return;
    }
    final byte[] reply;
    try {
      reply = call((JSONObject) new JSONParser().parse(new InputStreamReader(exchange.getRequestBody(), "UTF-8"))).toJSONString().getBytes("UTF-8");
    } catch (final ParseException ex) {
      throw new IOException(ex);
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, reply.length);
    exchange.getResponseBody().write(reply);
    exchange.close();
  }

  @NotNull
  private JSONObject call(@NotNull final JSONObject request) {
    final JSONObject reply = new JSONObject();
    reply.put("id", request.get("id"));
    reply.put("result", null);
    reply.put("error", null);
    final JSONArray params = request.get("params") != null ? (JSONArray) request.get("params") : new JSONArray();
    try {
      reply.put("result", invoke((String) request.get("method"), params));
    } catch (final Exception ex) {
      final TracError tracError = ex instanceof TracError ? (TracError) ex : new TracError(String.valueOf(ex), "TracError", -32603L);
      final JSONObject error = new JSONObject();
      error.put("message", tracError.getMessage());
      error.put("name", tracError.name);
      error.put("code", tracError.code);
      reply.put("error", error);
    }
    return reply;
  }

  @NotNull
  private Object invoke(@NotNull final String method, @NotNull final JSONArray params) throws Exception {
    if ("system.getAPIVersion".equals(method)) {
      return array(1L, 1L, 8L);
    } else if ("system.multicall".equals(method)) {
      final JSONArray replies = new JSONArray();
      for (final Object request : params) {
        replies.add(call((JSONObject) request));
      }
      return replies;
    } else if ("ticket.query".equals(method)) {
      return query((String) params.get(0));
    } else if ("ticket.get".equals(method)) {
      return ticket(find("tickets", "id", params.get(0)));
    } else if ("ticket.update".equals(method)) {
      final JSONObject ticket = find("tickets", "id", params.get(0));
      ticket.putAll((JSONObject) params.get(2));
      final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      ticket.put("changetime", format.format(new Date()));
      System.out.println("Ticket #" + ticket.get("id") + " changed by " + params.get(4) + ": " + params.get(2));
      return ticket(ticket);
    } else if (method.matches("ticket\\.(version|milestone)\\.getAll")) {
      final JSONArray names = new JSONArray();
      for (final Object item : (JSONArray) data.get(method.split("\\.")[1] + "s")) {
        names.add(((JSONObject) item).get("name"));
      }
      return names;
    } else if (method.matches("ticket\\.(version|milestone)\\.get")) {
      return withDates(find(method.split("\\.")[1] + "s", "name", params.get(0)), "time", "due", "completed");
    }
    throw new TracError("RPC method \"" + method + "\" not found", "MethodNotFound", -32601L);
  }

  /**
   * Trac's query language: the values of one field are OR'ed, the fields AND'ed.
   */
  @NotNull
  private JSONArray query(@NotNull final String queryString) throws Exception {
    final Map<String, Set<String>> constraints = new HashMap<String, Set<String>>();
    String order = "id";
    int page = 1;
    int max = 100;
    // Each constraint is read as one literal field=value pair, so a value such as new|assigned
    // must equal the field as a whole and status!=closed becomes the field status!, which matches
    // no ticket; Trac splits | into alternatives and reads != as negation.
    for (final String constraint : queryString.split("&")) {
      final String[] fieldAndValue = constraint.split("=", 2);
      final String value = URLDecoder.decode(fieldAndValue[1], "UTF-8");
      if ("order".equals(fieldAndValue[0])) {
        order = value;
      } else if ("page".equals(fieldAndValue[0])) {
        page = Integer.parseInt(value);
      } else if ("max".equals(fieldAndValue[0])) {
        max = Integer.parseInt(value);
      } else {
        if (!constraints.containsKey(fieldAndValue[0])) {
          constraints.put(fieldAndValue[0], new HashSet<String>());
        }
        constraints.get(fieldAndValue[0]).add(value);
      }
    }

    final List<JSONObject> tickets = new ArrayList<JSONObject>();
    for (final Object item : (JSONArray) data.get("tickets")) {
      boolean matches = true;
      for (final Map.Entry<String, Set<String>> constraint : constraints.entrySet()) {
        matches &= constraint.getValue().contains(String.valueOf(((JSONObject) item).get(constraint.getKey())));
      }
      if (matches) {
        tickets.add((JSONObject) item);
      }
    }
    final String orderField = order;
    Collections.sort(tickets, new Comparator<JSONObject>() {
      public int compare(@NotNull final JSONObject ticket1, @NotNull final JSONObject ticket2) {
        // Values are compared as strings, so id 10 sorts before id 9, whereas Trac orders ids
        // numerically.
        return String.valueOf(ticket1.get(orderField)).compareTo(String.valueOf(ticket2.get(orderField)));
      }
    });

    // max=0 gives an empty page here, whereas Trac reads max=0 as no limit.
    final int first = (page - 1) * max;
    if (page > 1 && first >= tickets.size()) {
      throw new TracError("Page " + page + " is beyond the number of pages in the query", "TracError", -32603L);
    }
    final JSONArray ids = new JSONArray();
    for (final JSONObject ticket : tickets.subList(first, Math.min(first + max, tickets.size()))) {
      ids.add(ticket.get("id"));
    }
    return ids;
  }

  @NotNull
  private JSONObject find(@NotNull final String list, @NotNull final String key, @NotNull final Object value) throws TracError {
    for (final Object item : (JSONArray) data.get(list)) {
      if (String.valueOf(value).equals(String.valueOf(((JSONObject) item).get(key)))) {
        return (JSONObject) item;
      }
    }
    throw new TracError(list + " " + value + " does not exist.", "ResourceNotFound", 404L);
  }

  @NotNull
  private static JSONArray ticket(@NotNull final JSONObject ticket) {
    final JSONObject attributes = withDates(ticket, "time", "changetime");
    attributes.remove("id");
    return array(ticket.get("id"), attributes.get("time"), attributes.get("changetime"), attributes);
  }

  /**
   * @return A copy in which the given dates are Trac's datetime objects, an unset date (0) left as it is.
   */
  @NotNull
  private static JSONObject withDates(@NotNull final JSONObject item, @NotNull final String... dateKeys) {
    final JSONObject copy = new JSONObject(item);
    for (final String key : dateKeys) {
      if (copy.get(key) instanceof String) {
        final JSONObject date = new JSONObject();
        date.put("__jsonclass__", array("datetime", copy.get(key)));
        copy.put(key, date);
      }
    }
    return copy;
  }

  @NotNull
  private static JSONArray array(@NotNull final Object... items) {
    final JSONArray array = new JSONArray();
    array.addAll(Arrays.asList(items));
    return array;
  }

  private static final class TracError extends Exception {
    private final String name;
    private final Long code;

    private TracError(@NotNull final String message, @NotNull final String name, @NotNull final Long code) {
      super(message);
      this.name = name;
      this.code = code;
    }
  }
}
