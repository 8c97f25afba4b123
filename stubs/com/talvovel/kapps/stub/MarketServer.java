/*
 * Stands in for the Android Market API server ("ApiRequest", the protocol com.brivotix.androidmarket speaks):
 * a plain app store on loopback that answers from stubs/market-catalogue.tsv and from the ratings and comments
 * posted to it. It sells nothing: no purchase is ever recorded, so anything paid stays unpaid.
 */
package com.talvovel.kapps.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import com.google.protobuf.ByteString;
import com.google.protobuf.UnknownFieldSet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The Market stand-in. A request is the form field {@code request}: web-safe Base64 of a protobuf {@code Request}
 * (1 context, whose 1 is the auth token; 2 repeated groups, each holding 4 apps, 5 comments, 6 rating or comment
 * post, or 11 image). The answer is a gzipped protobuf {@code Response} with one group 1 per request group, in
 * order (3 apps, 4 comments, 10 image).
 */
public final class MarketServer
{

  /**
   * The catalogue file, relative to the project folder.
   */
  private static final File CATALOGUE = new File("stubs", "market-catalogue.tsv");

  /**
   * The user's own rating and comment on an application.
   */
  private static final class Review
  {

    private final String author;

    private int rating;

    private String text;

    private long timestamp;

    private Review(String author)
    {
      this.author = author;
    }

  }

  /**
   * Starts the server on the given port of the loopback interface, 0 for a free one.
   */
  public static MarketServer start(int port)
      throws IOException
  {
    final MarketServer marketServer = new MarketServer(port);
    marketServer.server.start();
    return marketServer;
  }

  public static void main(String[] args)
      throws IOException
  {
    System.out.println("androidMarket.url=" + MarketServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0).getUrl());
  }

  private final HttpServer server;

  /**
   * The catalogue lines split into their columns, keyed by application id.
   */
  private final Map<String, String[]> applications = new LinkedHashMap<String, String[]>();

  /**
   * The reviews per application id, then per author.
   */
  private final Map<String, Map<String, Review>> reviews = new HashMap<String, Map<String, Review>>();

  /**
   * The author name of each authentication token.
   */
  private final Map<String, String> authors = new HashMap<String, String>();

  private MarketServer(int port)
      throws IOException
  {
    for (String line : Files.readAllLines(MarketServer.CATALOGUE.toPath(), StandardCharsets.UTF_8))
    {
      if (line.startsWith("#") == false && line.trim().length() > 0)
      {
        final String[] columns = line.split("\t");
        applications.put(columns[0], columns);
      }
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/market/api/ApiRequest", this::handle);
  }

  /**
   * @return the value for the {@code androidMarket.url} system property
   */
  public String getUrl()
  {
    return MarketServer.getBaseUrl(server) + "/market/api/ApiRequest";
  }

  public void stop()
  {
    server.stop(0);
  }

  private synchronized void handle(HttpExchange exchange)
      throws IOException
  {
    final String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    final String encodedRequest = MarketServer.parseParameters(form, "ISO-8859-1").get("request");
    final UnknownFieldSet request = UnknownFieldSet.parseFrom(Base64.getUrlDecoder().decode(encodedRequest == null ? "" : encodedRequest));
    final List<UnknownFieldSet> contexts = MarketServer.messages(request, 1);
    final String token = contexts.isEmpty() ? null : MarketServer.string(contexts.get(0), 1);
    // Any non-empty token is let through and never checked, unlike the Market, which needs a valid
    // Google sign-in token.
    if (token == null || token.length() == 0)
    {
      MarketServer.send(exchange, 403, "text/plain", "No authentication token".getBytes(StandardCharsets.UTF_8));
      return;
    }
    // Each new token gets the next name, user1, user2 and so on, and keeps it only while this
    // server runs, where the Market took the author's name from the Google account.
    final String author = authors.computeIfAbsent(token, key -> "user" + (authors.size() + 1));
    final UnknownFieldSet.Builder response = UnknownFieldSet.newBuilder();
    for (UnknownFieldSet requestGroup : MarketServer.messages(request, 2))
    {
      response.mergeField(1, UnknownFieldSet.Field.newBuilder().addGroup(answer(requestGroup, author).build()).build());
    }
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(bytes))
    {
      response.build().writeTo(gzipOutputStream);
    }
    MarketServer.send(exchange, 200, "application/octet-stream", bytes.toByteArray());
  }

  /**
   * @return the response group that answers the given request group
   */
  private UnknownFieldSet.Builder answer(UnknownFieldSet requestGroup, String author)
      throws IOException
  {
    final UnknownFieldSet.Builder answer = UnknownFieldSet.newBuilder();
    for (UnknownFieldSet appsRequest : MarketServer.messages(requestGroup, 4))
    {
      final List<String> ids = new ArrayList<String>();
      for (ByteString id : appsRequest.getField(4).getLengthDelimitedList())
      {
        ids.add(id.toStringUtf8());
      }
      final String query = MarketServer.string(appsRequest, 2);
      final List<String[]> found = new ArrayList<String[]>();
      for (String[] application : applications.values())
      {
        // Neither ids nor query nor "installed" (5): the listing by popularity or date, here in catalogue order
        if (ids.contains(application[0]) || (query != null && MarketServer.matches(application, query))
            || (ids.isEmpty() && query == null && appsRequest.hasField(5) == false))
        {
          found.add(application);
        }
      }
      final int start = Math.min(found.size(), (int) MarketServer.number(appsRequest, 8, 0));
      final int end = Math.min(found.size(), start + (int) MarketServer.number(appsRequest, 9, 10));
      if (start < end)
      {
        final UnknownFieldSet.Builder appsResponse = UnknownFieldSet.newBuilder();
        for (String[] application : found.subList(start, end))
        {
          MarketServer.put(appsResponse, 1, MarketServer.app(application));
        }
        MarketServer.put(appsResponse, 2, found.size());
        MarketServer.put(answer, 3, appsResponse);
      }
    }
    for (UnknownFieldSet commentsRequest : MarketServer.messages(requestGroup, 5))
    {
      final String applicationId = MarketServer.string(commentsRequest, 1);
      if (applications.containsKey(applicationId))
      {
        final List<Review> commented = new ArrayList<Review>();
        final Map<String, Review> applicationReviews = reviews.getOrDefault(applicationId, new HashMap<String, Review>());
        for (Review review : applicationReviews.values())
        {
          if (review.text != null)
          {
            commented.add(review);
          }
        }
        commented.sort((first, second) -> Long.compare(second.timestamp, first.timestamp));
        final int start = Math.min(commented.size(), (int) MarketServer.number(commentsRequest, 2, 0));
        final int end = Math.min(commented.size(), start + (int) MarketServer.number(commentsRequest, 3, 10));
        final UnknownFieldSet.Builder commentsResponse = UnknownFieldSet.newBuilder();
        for (Review review : commented.subList(start, end))
        {
          MarketServer.put(commentsResponse, 1, MarketServer.comment(review));
        }
        MarketServer.put(commentsResponse, 2, commented.size());
        if (applicationReviews.containsKey(author))
        {
          MarketServer.put(commentsResponse, 3, MarketServer.comment(applicationReviews.get(author)));
        }
        MarketServer.put(answer, 4, commentsResponse);
      }
    }
    for (UnknownFieldSet postRequest : MarketServer.messages(requestGroup, 6))
    {
      final String applicationId = MarketServer.string(postRequest, 1);
      final List<UnknownFieldSet> posts = MarketServer.messages(postRequest, 2);
      if (applications.containsKey(applicationId) && posts.isEmpty() == false)
      {
        reviews.putIfAbsent(applicationId, new HashMap<String, Review>());
        final Review review = reviews.get(applicationId).computeIfAbsent(author, Review::new);
        if (posts.get(0).hasField(1))
        {
          review.text = MarketServer.string(posts.get(0), 1);
        }
        review.rating = (int) MarketServer.number(posts.get(0), 2, review.rating);
        review.timestamp = System.currentTimeMillis();
      }
    }
    for (UnknownFieldSet imageRequest : MarketServer.messages(requestGroup, 11))
    {
      final String[] application = applications.get(MarketServer.string(imageRequest, 1));
      if (application != null)
      {
        // Usage 3 is the promotional image, anything else gets the launch icon
        final boolean promotional = MarketServer.number(imageRequest, 3, 0) == 3;
        // Every image is a single colour taken from the id's hash, 48 by 48 or 180 by 120, never
        // the artwork the Market serves for the application.
        final BufferedImage image = new BufferedImage(promotional ? 180 : 48, promotional ? 120 : 48, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(application[0].hashCode() & 0xFFFFFF));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        final UnknownFieldSet.Builder imageResponse = UnknownFieldSet.newBuilder();
        MarketServer.put(imageResponse, 1, png.toByteArray());
        MarketServer.put(answer, 10, imageResponse);
      }
    }
    return answer;
  }

  /**
   * @return whether the application answers the query: {@code pname:<package>}, {@code pub:<creator>}, or words
   *         found in its title, creator or description
   */
  private static boolean matches(String[] application, String query)
  {
    if (query.startsWith("pname:"))
    {
      return application[1].equals(query.substring("pname:".length()));
    }
    else if (query.startsWith("pub:"))
    {
      return application[3].equals(query.substring("pub:".length()).replace("\"", ""));
    }
    // Search is one plain substring match of the whole trimmed query, not the Market's ranked
    // search.
    final String text = (application[2] + " " + application[3] + " " + application[11]).toLowerCase(Locale.ENGLISH);
    return text.contains(query.toLowerCase(Locale.ENGLISH).trim());
  }

  /**
   * @return the {@code App} message of a catalogue line
   */
  private static UnknownFieldSet.Builder app(String[] application)
  {
    final UnknownFieldSet.Builder app = UnknownFieldSet.newBuilder();
    MarketServer.put(app, 1, application[0]);
    MarketServer.put(app, 2, application[2]);
    // The application type, 1 for an application
    MarketServer.put(app, 3, 1);
    MarketServer.put(app, 4, application[3]);
    MarketServer.put(app, 5, application[4]);
    MarketServer.put(app, 7, application[8]);
    MarketServer.put(app, 8, Integer.parseInt(application[9]));
    final UnknownFieldSet.Builder extendedInfo = UnknownFieldSet.newBuilder();
    MarketServer.put(extendedInfo, 13, application[11]);
    MarketServer.put(extendedInfo, 16, Integer.parseInt(application[10]));
    MarketServer.put(extendedInfo, 18, application[6]);
    MarketServer.put(app, 12, extendedInfo);
    MarketServer.put(app, 24, application[1]);
    MarketServer.put(app, 25, Integer.parseInt(application[5]));
    final long priceMicros = Math.round(Double.parseDouble(application[7]) * 1000000);
    if (priceMicros > 0)
    {
      MarketServer.put(app, 32, "USD");
      MarketServer.put(app, 33, priceMicros);
    }
    return app;
  }

  /**
   * @return the {@code Comment} message of a review
   */
  private static UnknownFieldSet.Builder comment(Review review)
  {
    final UnknownFieldSet.Builder comment = UnknownFieldSet.newBuilder();
    if (review.text != null)
    {
      MarketServer.put(comment, 1, review.text);
    }
    MarketServer.put(comment, 2, review.rating);
    MarketServer.put(comment, 3, review.author);
    MarketServer.put(comment, 4, review.timestamp);
    MarketServer.put(comment, 5, review.author);
    return comment;
  }

  /**
   * Adds a value to a field: a number as a varint, a string, bytes or a message as length-delimited.
   */
  private static void put(UnknownFieldSet.Builder message, int field, Object value)
  {
    final UnknownFieldSet.Field.Builder builder = UnknownFieldSet.Field.newBuilder();
    if (value instanceof Number)
    {
      builder.addVarint(((Number) value).longValue());
    }
    else if (value instanceof String)
    {
      builder.addLengthDelimited(ByteString.copyFromUtf8((String) value));
    }
    else if (value instanceof byte[])
    {
      builder.addLengthDelimited(ByteString.copyFrom((byte[]) value));
    }
    else
    {
      builder.addLengthDelimited(((UnknownFieldSet.Builder) value).build().toByteString());
    }
    message.mergeField(field, builder.build());
  }

  /**
   * @return the messages of a field, whether sent as groups or as length-delimited values
   */
  private static List<UnknownFieldSet> messages(UnknownFieldSet message, int field)
      throws IOException
  {
    final List<UnknownFieldSet> messages = new ArrayList<UnknownFieldSet>(message.getField(field).getGroupList());
    for (ByteString bytes : message.getField(field).getLengthDelimitedList())
    {
      messages.add(UnknownFieldSet.parseFrom(bytes));
    }
    return messages;
  }

  private static String string(UnknownFieldSet message, int field)
  {
    final List<ByteString> values = message.getField(field).getLengthDelimitedList();
    return values.isEmpty() ? null : values.get(0).toStringUtf8();
  }

  private static long number(UnknownFieldSet message, int field, long defaultValue)
  {
    final List<Long> values = message.getField(field).getVarintList();
    return values.isEmpty() ? defaultValue : values.get(0);
  }

  /**
   * @return the {@code http://host:port} of a server
   */
  static String getBaseUrl(HttpServer server)
  {
    return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
  }

  /**
   * @return the parameters of a query string or form body
   */
  static Map<String, String> parseParameters(String parameters, String encoding)
      throws UnsupportedEncodingException
  {
    final Map<String, String> values = new LinkedHashMap<String, String>();
    if (parameters != null)
    {
      for (String parameter : parameters.split("&"))
      {
        final int equals = parameter.indexOf('=');
        if (equals > 0)
        {
          values.put(URLDecoder.decode(parameter.substring(0, equals), encoding), URLDecoder.decode(parameter.substring(equals + 1), encoding));
        }
      }
    }
    return values;
  }

  static void send(HttpExchange exchange, int status, String contentType, byte[] body)
      throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

}
