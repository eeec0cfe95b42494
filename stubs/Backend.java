// Stand-in for the app's private pilot backend: an in-memory HTTPS server for the actions that
// MainActivity and VoiceCall post to https://private-pilot.example/api/native/v1. Its answers stand
// for an AI model and a speech voice that can't be had here: text and bytes computed from the request.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
  /** Sources the answers may cite: reference, the word a question names it by, status, passage. */
  static final String[][] SOURCES = {
      {"Pirkei Avos 1:2", "avos", "verified",
          "The world stands on three pillars: learning, service and deeds of kindness."},
      {"Berachos 2a", "berachos", "verified",
          "The evening Shema may be said from the time the stars come out."},
      {"Shabbos 21b", "chanukah", "verified",
          "Each household lights one lamp on each night of the festival of lights."},
      {"Midrash Tanchuma, Noach 3", "midrash", "unverified",
          "A passage that the library could not match to a printed edition."},
  };

  // Settings of the stand-in.
  public static final Set<String> invited = new HashSet<>(Set.of("reader@example.com"));
  public static double userCeilingUsd = 5.00;
  public static double appCeilingUsd = 100.00;
  public static int defaultLimitCents = 200;
  public static double turnReserveUsd = 0.02;
  public static boolean voiceCalls = true;
  // For tests only: cut the next stream of an action before its terminal event, end it with an
  // error event, or answer an action once with a given status.
  public static final Set<String> cutNext = new HashSet<>();
  public static final Set<String> errorNext = new HashSet<>();
  public static final Map<String, Integer> failNext = new HashMap<>();
  /** One line a request: the action and the status it answered. */
  public static final List<String> log = new ArrayList<>();

  private static HttpsServer server;
  private static final Map<String, String> challenges = new HashMap<>();
  private static final Map<String, String> sessions = new HashMap<>();
  private static final Map<String, Account> accounts = new HashMap<>();

  private static final class Account {
    final Map<String, Chat> chats = new LinkedHashMap<>();
    final Map<String, Long> calls = new HashMap<>();
    int limitCents = defaultLimitCents;
    double estimatedUsd;
  }

  private static final class Chat {
    final String id = UUID.randomUUID().toString();
    final String mode;
    String title;
    final List<JSONObject> messages = new ArrayList<>();
    final Map<String, JSONObject> turns = new HashMap<>();
    Chat(String mode) { this.mode = mode; title = mode; }
  }

  private static final class Failure extends Exception {
    final int status;
    Failure(int status) { this.status = status; }
  }

  /** Starts the server once per JVM on 127.0.0.1:443, with the key store the build made. */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(System.getProperty("pilot.keystore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "pilot-server");
      thread.setDaemon(true);
      return thread;
    }));
    server.createContext("/api/native/v1", Backend::handle);
    server.start();
  }

  /** Forgets every account, session and test switch, and puts the settings back. */
  public static synchronized void reset() {
    challenges.clear();
    sessions.clear();
    accounts.clear();
    cutNext.clear();
    errorNext.clear();
    failNext.clear();
    log.clear();
    invited.clear();
    invited.add("reader@example.com");
    defaultLimitCents = 200;
    voiceCalls = true;
  }

  private static void handle(HttpExchange exchange) {
    String action = "?";
    int status = 200;
    try (exchange) {
      JSONObject body = new JSONObject(new String(
          exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      action = body.optString("action");
      Object answer;
      try {
        answer = answer(action, body, exchange.getRequestHeaders().getFirst("Authorization"));
      } catch (Failure failure) {
        status = failure.status;
        answer = new JSONObject().put("error", status);
      }
      if (answer instanceof byte[]) {
        send(exchange, status, "audio/mpeg", (byte[]) answer);
      } else if (answer instanceof List) {
        StringBuilder stream = new StringBuilder();
        for (Object event : (List<?>) answer) stream.append(event);
        send(exchange, status, "text/event-stream", stream.toString().getBytes(StandardCharsets.UTF_8));
      } else {
        send(exchange, status, "application/json",
            answer.toString().getBytes(StandardCharsets.UTF_8));
      }
    } catch (Exception error) {
      status = 500;
    }
    synchronized (Backend.class) {
      log.add(action + " " + status);
    }
    System.out.println("[pilot] " + action + " " + status);
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body)
      throws Exception {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static synchronized Object answer(String action, JSONObject body, String authorization)
      throws Exception {
    Integer failure = failNext.remove(action);
    if (failure != null) throw new Failure(failure);
    if (action.equals("challenge")) {
      String id = UUID.randomUUID().toString();
      String nonce = UUID.randomUUID().toString();
      challenges.put(id, nonce);
      return new JSONObject().put("challengeId", id).put("nonce", nonce);
    }
    if (action.equals("session")) {
      String nonce = challenges.remove(body.optString("challengeId"));
      JSONObject token = idToken(body.optString("idToken"));
      String email = token.optString("email");
      if (nonce == null || !nonce.equals(token.optString("nonce")) || !invited.contains(email)) {
        throw new Failure(403);
      }
      String session = UUID.randomUUID().toString();
      sessions.put(session, email);
      return new JSONObject().put("session", session);
    }
    String bearer = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
    String email = sessions.get(bearer);
    if (email == null) throw new Failure(401);
    Account account = accounts.computeIfAbsent(email, key -> new Account());
    switch (action) {
      case "me":
        return new JSONObject().put("email", email);
      case "logout":
        sessions.remove(bearer);
        return new JSONObject();
      case "list": {
        JSONArray items = new JSONArray();
        for (Chat chat : account.chats.values()) {
          items.put(new JSONObject().put("id", chat.id).put("title", chat.title));
        }
        return items;
      }
      case "create": {
        String mode = body.optString("mode");
        if (!mode.equals("Ask & Learn") && !mode.equals("Speech for a simcha")) {
          throw new Failure(422);
        }
        Chat chat = new Chat(mode);
        account.chats.put(chat.id, chat);
        return new JSONObject().put("id", chat.id);
      }
      case "view": {
        Chat chat = chat(account, body);
        return new JSONObject().put("mode", chat.mode).put("voiceCalls", voiceCalls)
            .put("messages", new JSONArray(chat.messages));
      }
      case "turn":
        return new JSONObject().put("status", storedTurn(account, body).getString("status"));
      case "chat":
      case "expand":
      case "speech":
        return turn(account, chat(account, body), action, body);
      case "budget":
        return budget(account);
      case "saveBudget": {
        int cents = body.optInt("limitCents", -1);
        if (cents < 0 || cents > Math.round(userCeilingUsd * 100)) throw new Failure(422);
        account.limitCents = cents;
        return budget(account);
      }
      case "voiceOpen": {
        chat(account, body);
        String callId = UUID.randomUUID().toString();
        long expiresAt = System.currentTimeMillis() + 10 * 60_000;
        account.calls.put(callId, expiresAt);
        return new JSONObject().put("callId", callId).put("expiresAt", expiresAt);
      }
      case "voiceAudio": {
        openCall(account, body);
        return storedTurn(account, body).getString("answer").getBytes(StandardCharsets.UTF_8);
      }
      case "voiceEnd":
        account.calls.remove(body.optString("callId"));
        return new JSONObject();
      default:
        throw new Failure(400);
    }
  }

  /** The token's middle part is base64url JSON carrying the account and the request's nonce. */
  private static JSONObject idToken(String token) {
    try {
      return new JSONObject(new String(
          Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
    } catch (Exception error) {
      return new JSONObject();
    }
  }

  private static Chat chat(Account account, JSONObject body) throws Failure {
    Chat chat = account.chats.get(body.optString("conversationId"));
    if (chat == null) throw new Failure(404);
    return chat;
  }

  private static JSONObject storedTurn(Account account, JSONObject body) throws Failure {
    JSONObject turn = chat(account, body).turns.get(body.optString("requestId"));
    if (turn == null) throw new Failure(404);
    return turn;
  }

  private static void openCall(Account account, JSONObject body) throws Failure {
    Long expiresAt = account.calls.get(body.optString("callId"));
    if (expiresAt == null || expiresAt < System.currentTimeMillis()) throw new Failure(404);
  }

  private static JSONObject budget(Account account) throws Exception {
    return new JSONObject().put("personalLimitCents", account.limitCents)
        .put("userCeilingUsd", userCeilingUsd).put("appCeilingUsd", appCeilingUsd)
        .put("estimatedUsd", account.estimatedUsd).put("activeReservationUsd", 0)
        .put("unreconciledHoldUsd", 0).put("accountedUsd", account.estimatedUsd)
        .put("turnReserveUsd", turnReserveUsd);
  }

  private static List<String> turn(Account account, Chat chat, String action, JSONObject body)
      throws Exception {
    String requestId = body.optString("requestId");
    List<String> events = new ArrayList<>();
    JSONObject seen = chat.turns.get(requestId);
    if (seen != null) {
      events.add(event("replay", new JSONObject().put("request_id", requestId)
          .put("status", seen.getString("status"))));
      return events;
    }
    if (body.has("callId")) openCall(account, body);
    double spent = 0;
    for (Account each : accounts.values()) spent += each.estimatedUsd;
    if (account.estimatedUsd + turnReserveUsd > account.limitCents / 100.0
        || spent + turnReserveUsd > appCeilingUsd) {
      throw new Failure(429);
    }
    String question;
    String answer;
    JSONArray citations = new JSONArray();
    if (action.equals("expand")) {
      JSONObject earlier = null;
      for (JSONObject message : chat.messages) {
        if (message.getString("id").equals(body.optString("answerId"))
            && message.getString("role").equals("assistant")) earlier = message;
      }
      if (earlier == null) throw new Failure(404);
      question = "Go deeper into the answer above.";
      answer = deeper(earlier.getString("content"));
      citations = earlier.getJSONArray("citations");
    } else if (action.equals("speech")) {
      JSONObject details = body.optJSONObject("details");
      if (details == null || !details.has("event") || !details.has("relation")
          || !details.has("format")) throw new Failure(422);
      question = request(details);
      answer = speech(details);
    } else {
      question = body.optString("message").trim();
      if (question.isEmpty()) throw new Failure(422);
      answer = ask(question, citations);
    }
    if (chat.messages.isEmpty()) {
      chat.title = question.length() > 48 ? question.substring(0, 47) + "…" : question;
    }
    // A cut stream stands for a client gone mid-answer, an error event for a failed answer: either
    // way the server stops the answer there.
    boolean failed = errorNext.remove(action);
    boolean cut = failed || cutNext.remove(action);
    chat.messages.add(new JSONObject().put("id", UUID.randomUUID().toString())
        .put("role", "user").put("content", question).put("status", cut ? "error" : "complete")
        .put("citations", new JSONArray()));
    String answerId = UUID.randomUUID().toString();
    if (!cut) {
      chat.messages.add(new JSONObject().put("id", answerId).put("role", "assistant")
          .put("content", answer).put("status", "complete").put("citations", citations));
    }
    chat.turns.put(requestId, new JSONObject().put("status", cut ? "interrupted" : "complete")
        .put("answer", answer));
    // A rough provider estimate: a base charge and a little per character.
    account.estimatedUsd += 0.001 + 0.000002 * (question.length() + answer.length());
    for (String part : answer.split("(?<=\\. )")) {
      events.add(event("delta", new JSONObject().put("text", part)));
      if (cut) break;
    }
    if (failed) events.add(event("error", new JSONObject().put("request_id", requestId)));
    if (!cut) {
      events.add(event("complete", new JSONObject().put("request_id", requestId)
          .put("message_id", answerId)));
    }
    return events;
  }

  private static String event(String name, JSONObject data) {
    return "event: " + name + "\ndata: " + data + "\n\n";
  }

  private static String ask(String question, JSONArray citations) throws Exception {
    StringBuilder answer = new StringBuilder("You asked: \u201c" + question + "\u201d.");
    String lower = question.toLowerCase(Locale.ROOT);
    for (String[] source : SOURCES) {
      if (!lower.contains(source[1]) && !lower.contains(source[0].toLowerCase(Locale.ROOT))) {
        continue;
      }
      answer.append(" ").append(source[0]).append(" bears on it: ").append(source[3]);
      citations.put(new JSONObject().put("canonical_ref", source[0])
          .put("exact_passage", source[3]).put("verification_status", source[2]));
    }
    if (citations.length() == 0) {
      List<String> words = new ArrayList<>();
      for (String word : lower.split("[^\\p{L}]+")) {
        if (word.length() > 4 && !words.contains(word)) words.add(word);
      }
      answer.append(" No source in the library names it; search for ")
          .append(words.isEmpty() ? "its key terms" : String.join(", ", words))
          .append(" and ask a Rav.");
    }
    return answer.toString();
  }

  private static String deeper(String earlier) {
    String[] sentences = earlier.split("(?<=\\.) ");
    StringBuilder answer = new StringBuilder("Going deeper, in "
        + sentences.length + " steps:");
    for (int index = 0; index < sentences.length; index++) {
      answer.append("\n").append(index + 1).append(". Consider: ").append(sentences[index]);
    }
    return answer.toString();
  }

  private static String request(JSONObject details) {
    StringBuilder request = new StringBuilder("Speech for a " + details.optString("event")
        + ", as " + details.optString("relation") + ", " + details.optString("format"));
    for (String key : new String[]{"tone", "theme", "details"}) {
      if (details.has(key)) request.append("; ").append(key).append(": ")
          .append(details.optString(key));
    }
    return request + ".";
  }

  private static String speech(JSONObject details) {
    String event = details.optString("event").toLowerCase(Locale.ROOT);
    StringBuilder draft = new StringBuilder("A " + details.optString("format").toLowerCase(Locale.ROOT)
        + " for the " + event + ", spoken as " + details.optString("relation") + ".");
    if (details.has("tone")) {
      draft.append(" In a ").append(details.optString("tone").toLowerCase(Locale.ROOT))
          .append(" voice:");
    }
    draft.append("\nOpening: we gather with joy for this ").append(event).append(".");
    if (details.has("theme")) {
      draft.append("\nTorah thought: ").append(details.optString("theme"))
          .append(", and what it teaches us about this day.");
    }
    if (details.has("details")) {
      draft.append("\nFor this simcha: ").append(details.optString("details")).append(".");
    }
    draft.append("\nClosing: mazel tov, from ").append(details.optString("relation")).append(".");
    return draft.toString();
  }
}
