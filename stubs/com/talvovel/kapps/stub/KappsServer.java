/*
 * Stands in for the Kapps backend: the web services that ws/ calls under Constants.KAPPS_WEBSERVICES_BASE_URL, and the
 * website's help pictures and blog page under Constants.KAPPS_BASE_URL. A small working server on loopback that keeps
 * accounts, devices, relations, applications, messages, images and clicks in memory and computes every answer from
 * them; the apps of the X come from stubs/appsofthex.json (read relative to the project folder).
 */
package com.talvovel.kapps.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Kapps backend stand-in; start it, then set kapps.webServicesBaseUrl to {@link #getBaseUrl()} and kapps.baseUrl
 * to {@link #getWebsiteUrl()}.
 */
public final class KappsServer
{

  private static final long DAY = 86400000L;

  /**
   * Thrown by a call to answer with the error envelope; the status is the string that the client maps to its codes.
   */
  private static final class Failure
      extends RuntimeException
  {

    private static final long serialVersionUID = 1L;

    final String status;

    Failure(String status, String result)
    {
      super(result);
      this.status = status;
    }

  }

  /**
   * An account with its devices (front id to the JSON {name, androidVersion}), its applications and its outbox.
   */
  private static final class Account
  {

    final String id;

    String nickName, email, status, description, avatarImageId;

    boolean invitationViaEmail = true;

    final Map<String, JSONObject> devices = new LinkedHashMap<>();

    final Map<String, App> apps = new LinkedHashMap<>();

    final List<JSONObject> messages = new ArrayList<>();

    Account(String id)
    {
      this.id = id;
    }

  }

  /**
   * An application of an account: a rating of 0 means unrated, the status "discard" means forgotten.
   */
  private static final class App
  {

    final String packageName;

    String status, comment;

    long lastDate, ratingDate;

    int rating;

    boolean shared;

    App(String packageName)
    {
      this.packageName = packageName;
    }

    boolean discarded()
    {
      return "discard".equals(status);
    }

    /**
     * Whether other accounts see it: shared, rated and not forgotten.
     */
    boolean visible()
    {
      return shared && rating > 0 && discarded() == false;
    }

  }

  private final Map<String, Account> accounts = new LinkedHashMap<>();

  /**
   * Relations keyed "fromId/toId" with their date; a tie is stored both ways.
   */
  private final Map<String, Long> follows = new HashMap<>(), ties = new HashMap<>(), invitations = new HashMap<>();

  private final Map<String, byte[]> images = new HashMap<>();

  private final List<JSONObject> installationEvents = new ArrayList<>();

  private final Map<String, Integer> clicks = new HashMap<>();

  private final JSONArray appsOfTheX;

  private final HttpServer server;

  private final ExecutorService executor = Executors.newCachedThreadPool();

  private int nextId;

  /**
   * Starts a server on the loopback address; a port of 0 takes a free one.
   */
  public static KappsServer start(int port)
      throws IOException
  {
    return new KappsServer(port);
  }

  public static void main(String[] args)
      throws Exception
  {
    final KappsServer kappsServer = KappsServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println(kappsServer.getBaseUrl());
    System.out.println(kappsServer.getWebsiteUrl());
    Thread.currentThread().join();
  }

  private KappsServer(int port)
      throws IOException
  {
    try
    {
      appsOfTheX = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs", "appsofthex.json")), StandardCharsets.UTF_8));
    }
    catch (JSONException exception)
    {
      throw new IOException(exception);
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.setExecutor(executor);
    server.start();
  }

  /**
   * The value of the system property kapps.webServicesBaseUrl, with no trailing slash.
   */
  public String getBaseUrl()
  {
    return getWebsiteUrl().replaceFirst("/site$", "/ws");
  }

  /**
   * The value of the system property kapps.baseUrl: help pictures under /applicationHelp, the blog under /blog.
   */
  public String getWebsiteUrl()
  {
    return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/site";
  }

  /**
   * How many times the app of the X with that id was reported clicked.
   */
  public synchronized int getClickCount(String appOfTheXId)
  {
    return clicks.getOrDefault(appOfTheXId, 0);
  }

  /**
   * The installation events that the devices of the account sent, as a JSON array.
   */
  public synchronized String getInstallationEvents(String accountId)
      throws JSONException
  {
    final JSONArray events = new JSONArray();
    for (JSONObject event : installationEvents)
    {
      if (event.getString("accountId").equals(accountId))
      {
        events.put(event);
      }
    }
    return events.toString();
  }

  /**
   * Moves back by that time when the account last used and rated the application, as if it had been that long ago.
   */
  public synchronized void age(String accountId, String packageName, long milliseconds)
  {
    final App app = accounts.get(accountId).apps.get(packageName);
    app.lastDate -= milliseconds;
    app.ratingDate -= milliseconds;
  }

  public void stop()
  {
    server.stop(0);
    executor.shutdownNow();
  }

  private void handle(HttpExchange exchange)
      throws IOException
  {
    try
    {
      final byte[] body = exchange.getRequestBody().readAllBytes();
      JSONObject answer;
      try
      {
        final Object content;
        synchronized (this)
        {
          content = call(exchange, body);
        }
        answer = content == null ? null : new JSONObject().put("code", "ok").put("content", content);
      }
      catch (Failure failure)
      {
        answer = error(failure.status, failure.getMessage());
      }
      catch (Exception exception)
      {
        answer = error("serverError", String.valueOf(exception));
      }
      if (answer != null)
      {
        send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    finally
    {
      exchange.close();
    }
  }

  private static JSONObject error(String status, String result)
  {
    try
    {
      return new JSONObject().put("code", "error").put("result", result).put("status", status);
    }
    catch (JSONException exception)
    {
      throw new IllegalStateException(exception);
    }
  }

  /**
   * Gzips the body only when the request accepts it.
   */
  private static void send(HttpExchange exchange, int status, String type, byte[] bytes)
      throws IOException
  {
    final String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
    if (acceptEncoding != null && acceptEncoding.contains("gzip"))
    {
      final ByteArrayOutputStream zipped = new ByteArrayOutputStream();
      try (GZIPOutputStream gzip = new GZIPOutputStream(zipped))
      {
        gzip.write(bytes);
      }
      bytes = zipped.toByteArray();
      exchange.getResponseHeaders().set("Content-Encoding", "gzip");
    }
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  private static Map<String, String> parse(String encoded)
      throws UnsupportedEncodingException
  {
    final Map<String, String> result = new HashMap<>();
    for (String pair : encoded == null ? new String[0] : encoded.split("&"))
    {
      final int equals = pair.indexOf('=');
      if (equals > 0)
      {
        result.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
      }
    }
    return result;
  }

  /**
   * Routes a request (fixed words before ids) and returns the content of the ok envelope, or null when it answered
   * by itself.
   */
  private Object call(HttpExchange exchange, byte[] body)
      throws Exception
  {
    final String method = exchange.getRequestMethod();
    final List<String> s = new ArrayList<>();
    for (String segment : exchange.getRequestURI().getRawPath().split("/"))
    {
      if (segment.isEmpty() == false)
      {
        s.add(URLDecoder.decode(segment, "UTF-8"));
      }
    }
    final String root = s.isEmpty() ? "" : s.remove(0);
    if (root.equals("site"))
    {
      return site(exchange, s);
    }
    else if (root.equals("ws") == false)
    {
      throw new Failure("notFound", "Unknown path");
    }
    final Map<String, String> q = parse(exchange.getRequestURI().getRawQuery());
    final String type = exchange.getRequestHeaders().getFirst("Content-Type");
    final boolean multipart = type != null && type.startsWith("multipart/");
    final String data = multipart ? null : parse(new String(body, StandardCharsets.ISO_8859_1)).get("data");
    final String route = method + " " + String.join("/", s);
    switch (route)
    {
    case "GET startup":
      return startup(q);
    case "POST account/signin":
      return signIn(q, new JSONObject(data));
    case "POST account/newfront":
      return registerDevice(q, new JSONObject(data));
    case "POST account":
      return createAccount(q, new JSONObject(data));
    case "GET account":
      return account(me(q), true);
    case "POST image":
      return postImage(me(q), type, body);
    case "GET image":
      final byte[] image = images.get(q.get("imageId"));
      if (image == null)
      {
        throw new Failure("notFound", "No image " + q.get("imageId"));
      }
      send(exchange, 200, "image/png", image);
      return null;
    case "POST account/follow":
      return follow(me(q), new JSONObject(data));
    case "POST account/tie":
      return tieTo(me(q), new JSONObject(data));
    case "POST account/sendtieinvitations":
      return sendTieInvitations(me(q), new JSONArray(data));
    case "PUT account/invite":
      return answerTieInvitations(me(q), new JSONArray(data));
    case "POST applications":
      return declareApplications(me(q), new JSONArray(data));
    case "GET applications":
      return applications(me(q));
    case "GET applications/toshare":
      return applicationsToShare(me(q), q);
    case "GET applications/totry":
      return applicationsToTry(me(q), q);
    case "GET contacts":
      return contacts(me(q));
    case "GET contacts/suggested":
      return suggestedAccounts(me(q));
    case "GET contacts/latest":
      return latestConnections(me(q));
    case "GET account/fulltimeline":
      return timeline(me(q));
    case "GET appsofthex":
      return appsOfTheX(me(q), q);
    case "POST installationevents":
      return installationEvents(me(q), q.get("frontId"), new JSONArray(data));
    default:
      break;
    }
    if (method.equals("PUT") && s.size() == 2 && s.get(0).equals("account"))
    {
      return updateAccount(me(q), s.get(1), new JSONObject(data));
    }
    else if (method.equals("GET") && s.size() == 3 && s.get(0).equals("account") && s.get(2).equals("applications"))
    {
      return otherApplications(me(q), byId(s.get(1)));
    }
    else if (method.equals("GET") && s.size() == 3 && s.get(0).equals("account") && s.get(2).equals("reviews"))
    {
      return items(reviews(Arrays.asList(byId(s.get(1))), null, me(q)));
    }
    else if (method.equals("DELETE") && s.size() == 3 && s.get(0).equals("contacts") && s.get(2).equals("follow"))
    {
      follows.remove(me(q).id + "/" + s.get(1));
      return new JSONObject();
    }
    else if (method.equals("DELETE") && s.size() == 3 && s.get(0).equals("contacts") && s.get(2).equals("tie"))
    {
      ties.remove(me(q).id + "/" + s.get(1));
      ties.remove(s.get(1) + "/" + me(q).id);
      return new JSONObject();
    }
    else if (method.equals("GET") && s.size() == 3 && s.get(0).equals("applications") && s.get(2).equals("ratingsandreviews"))
    {
      return ratingsAndReviews(me(q), s.get(1));
    }
    else if (method.equals("POST") && s.size() == 3 && s.get(0).equals("appsofthex") && s.get(2).equals("click"))
    {
      return click(me(q), s.get(1));
    }
    else if (method.equals("GET") && s.size() == 3 && s.get(0).equals("reviews"))
    {
      final Account author = byId(s.get(1));
      final App app = author.apps.get(s.get(2));
      if (app == null || app.comment == null)
      {
        throw new Failure("notFound", "No review");
      }
      send(exchange, 200, "text/html; charset=UTF-8", ("<html><body><h1>" + escape(app.packageName) + "</h1><p>" + escape(author.nickName) + ": " + app.rating
          + "/5</p><p>" + escape(app.comment) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
      return null;
    }
    throw new Failure("notFound", "No call " + route);
  }

  /**
   * The website: a placeholder picture for each help picture, and a blog page.
   */
  private Object site(HttpExchange exchange, List<String> s)
      throws IOException
  {
    final String path = String.join("/", s);
    if (path.matches("applicationHelp/help_picture\\d+\\.png"))
    {
      final int number = Integer.parseInt(path.replaceAll("\\D", ""));
      final BufferedImage picture = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
      for (int x = 0; x < 240; x++)
      {
        for (int y = 0; y < 160; y++)
        {
          picture.setRGB(x, y, java.awt.Color.HSBtoRGB(number / 8f, 0.4f, y < 140 ? 0.95f : 0.6f));
        }
      }
      final ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(picture, "png", png);
      send(exchange, 200, "image/png", png.toByteArray());
    }
    else if (path.equals("blog"))
    {
      send(exchange, 200, "text/html; charset=UTF-8", "<html><body><h1>Kapps blog</h1><p>No post yet.</p></body></html>".getBytes(StandardCharsets.UTF_8));
    }
    else
    {
      send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }
    return null;
  }

  private static String escape(String text)
  {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * A string value, null when absent or JSON null.
   */
  private static String string(JSONObject object, String key)
  {
    return object.isNull(key) ? null : object.optString(key);
  }

  private static JSONObject items(List<JSONObject> items)
      throws JSONException
  {
    return new JSONObject().put("items", new JSONArray(items));
  }

  /**
   * Newest first, at most maximum items.
   */
  private static List<JSONObject> newest(List<JSONObject> items, int maximum)
  {
    items.sort(Comparator.comparingLong(item -> -item.optLong("lastDate")));
    return items.subList(0, Math.min(maximum, items.size()));
  }

  private static int maxCount(Map<String, String> q)
  {
    return q.containsKey("maxCount") ? Integer.parseInt(q.get("maxCount")) : 20;
  }

  private static String key(Account from, Account to)
  {
    return from.id + "/" + to.id;
  }

  /**
   * The calling account; its device must be one of the account's.
   */
  private Account me(Map<String, String> q)
  {
    final Account account = accounts.get(q.get("accountId"));
    if (account == null)
    {
      throw new Failure("unknownAccount", "No account " + q.get("accountId"));
    }
    else if (account.devices.containsKey(q.get("frontId")) == false)
    {
      throw new Failure("unregisteredFrontId", "The device is not registered with this account");
    }
    return account;
  }

  private Account byId(String accountId)
  {
    final Account account = accounts.get(accountId);
    if (account == null)
    {
      throw new Failure("unknownAccount", "No account " + accountId);
    }
    return account;
  }

  private Account byNickName(String nickName)
  {
    for (Account account : accounts.values())
    {
      if (account.nickName.equalsIgnoreCase(nickName))
      {
        return account;
      }
    }
    return null;
  }

  private Account known(String nickName)
  {
    final Account account = byNickName(nickName);
    if (account == null)
    {
      throw new Failure("unregisteredNickName", "No account named " + nickName);
    }
    return account;
  }

  /**
   * Anonymous accounts neither follow, nor tie, nor invite.
   */
  private static void registered(Account account)
  {
    if (account.status.equals("anonymous"))
    {
      throw new Failure("anonymousAccount", "An anonymous account has no contacts");
    }
  }

  private void checkNickName(String nickName, Account self)
  {
    if (nickName == null || nickName.matches("[A-Za-z0-9_.-]{3,32}") == false)
    {
      throw new Failure("invalidNickName", "A nick-name has 3 to 32 letters, digits, '_', '.' or '-'");
    }
    final Account other = byNickName(nickName);
    if (other != null && other != self)
    {
      throw new Failure("alreadyExistingNickName", "The nick-name " + nickName + " is taken");
    }
  }

  private static void checkEmail(String email)
  {
    if (email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") == false)
    {
      throw new Failure("invalidEmail", "Invalid e-mail " + email);
    }
  }

  private static void attach(Account account, String frontId, JSONObject data)
      throws JSONException
  {
    if (frontId == null)
    {
      throw new Failure("unregisteredFrontId", "No device id");
    }
    account.devices.put(frontId, new JSONObject().put("name", data.optString("deviceModel", "Android")).put("androidVersion", data.optString("androidVersion", "")));
  }

  private void tie(Account account, Account other)
  {
    final long now = System.currentTimeMillis();
    ties.put(key(account, other), now);
    ties.put(key(other, account), now);
    invitations.remove(key(account, other));
    invitations.remove(key(other, account));
  }

  /**
   * How the viewer relates to the other account, or null when it does not.
   */
  private String relationship(Account viewer, Account other)
  {
    return ties.containsKey(key(viewer, other)) ? "tied" : follows.containsKey(key(viewer, other)) ? "followed" : invitations.containsKey(key(viewer, other))
        ? "pendingSentInvitation" : invitations.containsKey(key(other, viewer)) ? "pendingReceivedInvitation" : null;
  }

  /**
   * The accounts whose shared ratings the account sees: itself, its tied contacts and the accounts it follows.
   */
  private List<Account> network(Account account)
  {
    final List<Account> result = new ArrayList<>();
    for (Account other : accounts.values())
    {
      if (other == account || ties.containsKey(key(account, other)) || follows.containsKey(key(account, other)))
      {
        result.add(other);
      }
    }
    return result;
  }

  /**
   * Counts, score and level: 10 a shared application, 3 a rated one, 1 any, 20 a tie, 5 a follower; a level each
   * 100 points, up to 10.
   */
  private JSONObject stats(Account account)
      throws JSONException
  {
    int count = 0, shared = 0, rated = 0, tied = 0, followers = 0;
    for (App app : account.apps.values())
    {
      if (app.discarded() == false)
      {
        count++;
        shared += app.shared ? 1 : 0;
        rated += app.rating > 0 ? 1 : 0;
      }
    }
    for (String key : ties.keySet())
    {
      tied += key.startsWith(account.id + "/") ? 1 : 0;
    }
    for (String key : follows.keySet())
    {
      followers += key.endsWith("/" + account.id) ? 1 : 0;
    }
    final int score = 10 * shared + 3 * rated + count + 20 * tied + 5 * followers;
    return new JSONObject().put("applicationsCount", count).put("sharedApplicationsCount", shared).put("level", Math.min(10, score / 100)).put("score", score);
  }

  private JSONObject account(Account account, boolean own)
      throws JSONException
  {
    final JSONObject json = stats(account).put("accountId", account.id).put("nickName", account.nickName).put("status", account.status).put("description",
        account.description).put("avatarImageId", account.avatarImageId).put("devices", new JSONArray(account.devices.values()));
    return own ? json.put("email", account.email).put("invitationViaEmail", account.invitationViaEmail) : json;
  }

  /**
   * An application of an account as the viewer sees it; the keys cover the shapes of every list that holds one.
   */
  private JSONObject entry(Account owner, App app, Account viewer)
      throws JSONException
  {
    final JSONObject json = new JSONObject().put("packageName", app.packageName).put("lastDate", app.lastDate).put("shared", app.shared).put("accountId",
        owner.id).put("nickName", owner.nickName).put("accountNickName", owner.nickName).put("status", owner.status).put("relationship",
        owner == viewer ? null : relationship(viewer, owner));
    return app.rating > 0 ? json.put("ratingDate", app.ratingDate).put("rating", app.rating).put("comment", app.comment) : json;
  }

  /**
   * The reviews are the commented, shared ratings of the gurus among the authors, served as pages under /reviews.
   */
  private List<JSONObject> reviews(List<Account> authors, String packageName, Account viewer)
      throws JSONException
  {
    final List<JSONObject> result = new ArrayList<>();
    for (Account author : authors)
    {
      for (App app : author.apps.values())
      {
        if (author.status.equals("guru") && app.visible() && app.comment != null && (packageName == null || packageName.equals(app.packageName)))
        {
          result.add(entry(author, app, viewer).put("url", getBaseUrl() + "/reviews/" + author.id + "/" + app.packageName).put("creationDate", app.ratingDate));
        }
      }
    }
    return newest(result, 100);
  }

  private static JSONObject message(String type, String ticker, String title, String text, String uri)
      throws JSONException
  {
    return new JSONObject().put("type", type).put("ticker", ticker).put("title", title).put("text", text).put("uri", uri);
  }

  /**
   * Hands the account's queued messages over in the content, once.
   */
  private static void deliver(Account account, JSONObject content)
      throws JSONException
  {
    if (account.messages.isEmpty() == false)
    {
      content.put("messages", new JSONArray(account.messages));
      account.messages.clear();
    }
  }

  private JSONObject startup(Map<String, String> q)
      throws JSONException
  {
    final Set<String> packageNames = new HashSet<>();
    for (Account account : accounts.values())
    {
      for (App app : account.apps.values())
      {
        if (app.discarded() == false)
        {
          packageNames.add(app.packageName);
        }
      }
    }
    final JSONObject content = new JSONObject().put("accountsCount", accounts.size()).put("applicationsCount", packageNames.size()).put(
        "appOfTheXNotificationTime", 16 * 3600000);
    final Account account = accounts.get(q.get("accountId"));
    final JSONObject device = account == null ? null : account.devices.get(q.get("frontId"));
    if (device != null)
    {
      if (q.containsKey("osVersion"))
      {
        device.put("androidVersion", q.get("osVersion"));
      }
      deliver(account, content);
    }
    return content;
  }

  private JSONObject signIn(Map<String, String> q, JSONObject data)
      throws JSONException
  {
    final Account account = known(string(data, "nickName"));
    if (account.devices.containsKey(q.get("frontId")) == false)
    {
      throw new Failure("unregisteredFrontId", "The device is not registered with " + account.nickName);
    }
    attach(account, q.get("frontId"), data);
    return account(account, true);
  }

  private JSONObject registerDevice(Map<String, String> q, JSONObject data)
      throws JSONException
  {
    final Account account = known(string(data, "nickName"));
    if (account.email == null || account.email.equalsIgnoreCase(string(data, "email")) == false)
    {
      throw new Failure("invalidEmail", "The e-mail is not the account's");
    }
    attach(account, q.get("frontId"), data);
    return account(account, true);
  }

  /**
   * Without an e-mail the account is anonymous; an inviter's nick-name ties the new account to it.
   */
  private JSONObject createAccount(Map<String, String> q, JSONObject data)
      throws JSONException
  {
    final String nickName = string(data, "nickName"), email = string(data, "email");
    checkNickName(nickName, null);
    if (email != null)
    {
      checkEmail(email);
    }
    final Account account = new Account("a" + ++nextId);
    account.nickName = nickName;
    account.email = email;
    account.status = email == null ? "anonymous" : "private";
    attach(account, q.get("frontId"), data);
    accounts.put(account.id, account);
    final Account inviter = byNickName(string(data, "contactNickName"));
    if (inviter != null && inviter != account && inviter.status.equals("anonymous") == false)
    {
      tie(account, inviter);
    }
    return account(account, true);
  }

  /**
   * Updates the keys that are present, after checking them all.
   */
  private JSONObject updateAccount(Account me, String accountId, JSONObject data)
      throws JSONException
  {
    if (me.id.equals(accountId) == false)
    {
      throw new Failure("unknownAccount", "Only one's own account can be updated");
    }
    final String nickName = string(data, "nickName");
    final String email = data.has("email") ? string(data, "email") : me.email;
    final String status = data.has("status") ? string(data, "status") : me.status;
    if (nickName != null)
    {
      checkNickName(nickName, me);
    }
    if (email != null)
    {
      checkEmail(email);
    }
    if (Arrays.asList("anonymous", "private", "public", "guru").contains(status) == false)
    {
      throw new Failure("invalidStatus", "Invalid status " + status);
    }
    else if (email == null && status.equals("anonymous") == false)
    {
      throw new Failure("invalidEmail", "A registered account needs an e-mail");
    }
    me.nickName = nickName == null ? me.nickName : nickName;
    me.email = email;
    me.status = status;
    me.description = data.has("description") ? string(data, "description") : me.description;
    me.avatarImageId = data.has("avatarImageId") ? string(data, "avatarImageId") : me.avatarImageId;
    me.invitationViaEmail = data.optBoolean("invitationViaEmail", me.invitationViaEmail);
    return account(me, true);
  }

  /**
   * Keeps the multipart part named "image".
   */
  private JSONObject postImage(Account me, String type, byte[] body)
      throws JSONException
  {
    final String text = new String(body, StandardCharsets.ISO_8859_1);
    final int part = text.indexOf("name=\"image\"");
    if (type == null || type.contains("boundary=") == false || part < 0)
    {
      throw new Failure("noImage", "No multipart part named image");
    }
    final String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
    final int start = text.indexOf("\r\n\r\n", part) + 4;
    final String imageId = "i" + ++nextId;
    images.put(imageId, Arrays.copyOfRange(body, start, text.indexOf("\r\n" + boundary, start)));
    return new JSONObject().put("imageId", imageId);
  }

  /**
   * Gurus and public accounts can be followed.
   */
  private JSONObject follow(Account me, JSONObject data)
  {
    final Account other = known(string(data, "nickName"));
    registered(me);
    if (other == me || (other.status.equals("guru") || other.status.equals("public")) == false)
    {
      throw new Failure("notFollowable", other.nickName + " cannot be followed");
    }
    follows.put(key(me, other), System.currentTimeMillis());
    return new JSONObject();
  }

  private JSONObject tieTo(Account me, JSONObject data)
      throws JSONException
  {
    final Account other = known(string(data, "nickName"));
    registered(me);
    if (other == me)
    {
      throw new Failure("invalidContact", "One cannot tie to oneself");
    }
    tie(me, other);
    return new JSONObject().put("tiedAccountId", other.id).put("accountStats", stats(me));
  }

  /**
   * An invitation to an account that had invited the caller ties them at once.
   */
  private JSONObject sendTieInvitations(Account me, JSONArray data)
      throws JSONException
  {
    registered(me);
    final List<Account> others = new ArrayList<>();
    for (int index = 0; index < data.length(); index++)
    {
      final JSONObject item = data.getJSONObject(index);
      others.add(item.has("accountId") ? byId(item.getString("accountId")) : known(item.getString("accountNickName")));
    }
    for (Account other : others)
    {
      if (invitations.containsKey(key(other, me)))
      {
        tie(me, other);
      }
      else if (other != me && ties.containsKey(key(me, other)) == false)
      {
        invitations.put(key(me, other), System.currentTimeMillis());
      }
    }
    return new JSONObject();
  }

  private JSONObject answerTieInvitations(Account me, JSONArray data)
      throws JSONException
  {
    for (int index = 0; index < data.length(); index++)
    {
      final Account other = byId(data.getJSONObject(index).getString("accountId"));
      if (invitations.remove(key(other, me)) == null)
      {
        throw new Failure("noInvitation", other.nickName + " did not invite you");
      }
      else if (data.getJSONObject(index).getBoolean("accept"))
      {
        tie(me, other);
      }
    }
    return new JSONObject();
  }

  private static App app(Account account, String packageName)
  {
    App app = account.apps.get(packageName);
    if (app == null)
    {
      app = new App(packageName);
      account.apps.put(packageName, app);
    }
    app.lastDate = System.currentTimeMillis();
    return app;
  }

  /**
   * Upserts the applications; a rating newly shared is sent as a message to the accounts tied to or following the
   * caller, and a level reached as a message to the caller.
   */
  private JSONObject declareApplications(Account me, JSONArray data)
      throws JSONException
  {
    final int level = stats(me).getInt("level");
    for (int index = 0; index < data.length(); index++)
    {
      final JSONObject item = data.getJSONObject(index);
      final App app = app(me, item.getString("packageName"));
      final boolean wasVisible = app.visible();
      final long ratingDate = app.ratingDate;
      if (item.has("status"))
      {
        app.status = item.getString("status");
        continue;
      }
      app.shared = item.optBoolean("shared", app.shared);
      if (item.has("rating"))
      {
        app.rating = Math.max(1, Math.min(5, (int) Math.round(item.getDouble("rating"))));
        app.ratingDate = item.optLong("ratingDate") > 0 ? item.optLong("ratingDate") : app.lastDate;
        app.comment = string(item, "comment") == null || string(item, "comment").isEmpty() ? null : string(item, "comment");
      }
      if (app.visible() && (wasVisible == false || app.ratingDate != ratingDate))
      {
        for (Account other : accounts.values())
        {
          if (ties.containsKey(key(other, me)) || follows.containsKey(key(other, me)))
          {
            other.messages.add(message("application", me.nickName + " recommends " + app.packageName, me.nickName + " rated " + app.packageName + " "
                + app.rating + "/5", app.comment == null ? "Have a look at it" : app.comment, "market://details?id=" + app.packageName));
          }
        }
      }
    }
    final JSONObject stats = stats(me);
    if (stats.getInt("level") > level)
    {
      me.messages.add(message("score", "Level " + stats.getInt("level") + " reached", "Level " + stats.getInt("level"), "Your score is now "
          + stats.getInt("score"), null));
    }
    final JSONObject content = new JSONObject().put("accountStats", stats);
    deliver(me, content);
    return content;
  }

  private JSONObject applications(Account me)
      throws JSONException
  {
    final List<JSONObject> result = new ArrayList<>();
    for (App app : me.apps.values())
    {
      if (app.discarded() == false)
      {
        result.add(entry(me, app, me));
      }
    }
    return items(result);
  }

  /**
   * A private account shows its applications to its tied contacts and followers only.
   */
  private JSONObject otherApplications(Account me, Account other)
      throws JSONException
  {
    final String relationship = relationship(me, other);
    if (other != me && "tied".equals(relationship) == false && "followed".equals(relationship) == false && other.status.equals("public") == false
        && other.status.equals("guru") == false)
    {
      throw new Failure("privateAccount", other.nickName + " shares with contacts only");
    }
    final List<JSONObject> result = new ArrayList<>();
    for (App app : other.apps.values())
    {
      if (app.visible())
      {
        result.add(entry(other, app, me));
      }
    }
    return items(newest(result, Integer.MAX_VALUE));
  }

  private JSONObject timeline(Account me)
      throws JSONException
  {
    final List<Account> network = network(me);
    final List<JSONObject> applications = new ArrayList<>();
    for (Account owner : network)
    {
      for (App app : owner.apps.values())
      {
        if (app.visible())
        {
          applications.add(entry(owner, app, me));
        }
      }
    }
    return new JSONObject().put("applications", items(newest(applications, 100))).put("reviews", items(reviews(network, null, me)));
  }

  /**
   * The caller's own rating and the shared ones of its network, with the reviews of its network.
   */
  private JSONObject ratingsAndReviews(Account me, String packageName)
      throws JSONException
  {
    final List<Account> network = network(me);
    final List<JSONObject> ratings = new ArrayList<>();
    for (Account owner : network)
    {
      final App app = owner.apps.get(packageName);
      if (app != null && (owner == me ? app.rating > 0 && app.discarded() == false : app.visible()))
      {
        ratings.add(entry(owner, app, me));
      }
    }
    return new JSONObject().put("ratings", items(newest(ratings, 100))).put("reviews", items(reviews(network, packageName, me)));
  }

  /**
   * The caller's unshared applications, the best rated and newest first.
   */
  private JSONObject applicationsToShare(Account me, Map<String, String> q)
      throws JSONException
  {
    final List<App> apps = new ArrayList<>();
    for (App app : me.apps.values())
    {
      if (app.shared == false && app.discarded() == false)
      {
        apps.add(app);
      }
    }
    apps.sort(Comparator.<App> comparingInt(app -> -app.rating).thenComparingLong(app -> -app.lastDate));
    final List<JSONObject> result = new ArrayList<>();
    for (App app : apps.subList(0, Math.min(maxCount(q), apps.size())))
    {
      result.add(new JSONObject().put("packageName", app.packageName));
    }
    return items(result);
  }

  /**
   * The applications that the network rates 3 or more on average and that the caller has never had.
   */
  private JSONObject applicationsToTry(Account me, Map<String, String> q)
      throws JSONException
  {
    final Map<String, int[]> groups = new LinkedHashMap<>();
    for (Account owner : network(me))
    {
      for (App app : owner.apps.values())
      {
        if (app.visible() && me.apps.containsKey(app.packageName) == false)
        {
          final int[] group = groups.computeIfAbsent(app.packageName, packageName -> new int[2]);
          group[0] += app.rating;
          group[1]++;
        }
      }
    }
    final List<JSONObject> result = new ArrayList<>();
    for (Map.Entry<String, int[]> group : groups.entrySet())
    {
      if (group.getValue()[0] >= 3 * group.getValue()[1])
      {
        result.add(new JSONObject().put("packageName", group.getKey()).put("rating", (double) group.getValue()[0] / group.getValue()[1]).put("count",
            group.getValue()[1]));
      }
    }
    result.sort(Comparator.<JSONObject> comparingDouble(item -> -item.optDouble("rating")).thenComparingInt(item -> -item.optInt("count")));
    return items(result.subList(0, Math.min(maxCount(q), result.size())));
  }

  private JSONObject contacts(Account me)
      throws JSONException
  {
    final List<JSONObject> result = new ArrayList<>();
    for (Account other : accounts.values())
    {
      final String relationship = other == me ? null : relationship(me, other);
      if (relationship != null)
      {
        result.add(account(other, false).put("relationship", relationship));
      }
    }
    return items(result);
  }

  /**
   * Registered accounts unrelated to the caller, with their lower-cased e-mail as "demail".
   */
  private JSONObject suggestedAccounts(Account me)
      throws JSONException
  {
    final List<JSONObject> result = new ArrayList<>();
    for (Account other : accounts.values())
    {
      if (other != me && other.email != null && other.status.equals("anonymous") == false && relationship(me, other) == null)
      {
        result.add(account(other, false).put("demail", other.email.toLowerCase(Locale.ROOT)));
      }
    }
    return items(result);
  }

  /**
   * Unrelated accounts: gurus first, then the accounts tied to the caller's tied contacts (with these ties), then
   * the public accounts; the highest score first in each group, 20 at most.
   */
  private JSONObject latestConnections(Account me)
      throws JSONException
  {
    final List<JSONObject> result = new ArrayList<>();
    for (Account other : accounts.values())
    {
      if (other == me || other.status.equals("anonymous") || relationship(me, other) != null)
      {
        continue;
      }
      final JSONArray connections = new JSONArray();
      for (Account contact : accounts.values())
      {
        if (ties.containsKey(key(me, contact)) && ties.containsKey(key(contact, other)))
        {
          connections.put(new JSONObject().put("accountNickName", contact.nickName).put("date", ties.get(key(contact, other))));
        }
      }
      if (connections.length() > 0 || other.status.equals("guru") || other.status.equals("public"))
      {
        result.add(account(other, false).put("connections", connections));
      }
    }
    result.sort(Comparator.<JSONObject> comparingInt(item -> item.optJSONArray("connections").length() > 0 ? 1 : item.optString("status").equals("guru") ? 0 : 2)
        .thenComparingInt(item -> -item.optInt("score")));
    return items(result.subList(0, Math.min(20, result.size())));
  }

  /**
   * The apps of the X of the caller's local day, rotating through the data file one a day, less those it has.
   */
  private JSONObject appsOfTheX(Account me, Map<String, String> q)
      throws JSONException
  {
    final long day = (System.currentTimeMillis() + Integer.parseInt(q.getOrDefault("lag", "0")) * 3600000L) / DAY;
    final List<JSONObject> result = new ArrayList<>();
    for (int index = 0; index < appsOfTheX.length(); index++)
    {
      final JSONObject appOfTheX = appsOfTheX.getJSONObject((int) ((day + index) % appsOfTheX.length()));
      if (me.apps.containsKey(appOfTheX.getString("packageName")) == false)
      {
        result.add(new JSONObject(appOfTheX.toString()).put("start", day * DAY).put("end", (day + 1) * DAY));
      }
    }
    return items(result);
  }

  private JSONObject click(Account me, String appOfTheXId)
      throws JSONException
  {
    for (int index = 0; index < appsOfTheX.length(); index++)
    {
      if (appsOfTheX.getJSONObject(index).getString("id").equals(appOfTheXId))
      {
        clicks.merge(appOfTheXId, 1, Integer::sum);
        return new JSONObject();
      }
    }
    throw new Failure("notFound", "No app of the X " + appOfTheXId);
  }

  /**
   * Stores the events; a discovered, installed or upgraded package joins the account, and an installation or an
   * upgrade brings a forgotten one back.
   */
  private JSONObject installationEvents(Account me, String frontId, JSONArray data)
      throws JSONException
  {
    for (int index = 0; index < data.length(); index++)
    {
      final JSONObject event = data.getJSONObject(index);
      installationEvents.add(event.put("accountId", me.id).put("frontId", frontId));
      if (event.getInt("type") != 2)
      {
        final App app = app(me, event.getString("packageName"));
        app.status = event.getInt("type") == 0 ? app.status : null;
      }
    }
    return new JSONObject();
  }

}
