/*
 * Stands in, on loopback, for the other hosts the app calls: Facebook's Graph API ("me" and a user's "feed",
 * recording the posts), Google's URL shortener (short links that redirect to the given URL) and the
 * picture-resize service "imageservice" (the picture fetched from a loopback URL, resized as asked).
 */
package com.talvovel.kapps.stub;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The Facebook Graph, URL shortener and picture-resize stand-ins, on one loopback port.
 */
public final class HostsServer
{

  /**
   * Starts the server on the given port of the loopback interface, 0 for a free one.
   */
  public static HostsServer start(int port)
      throws IOException
  {
    final HostsServer hostsServer = new HostsServer(port);
    hostsServer.server.start();
    return hostsServer;
  }

  public static void main(String[] args)
      throws IOException
  {
    final HostsServer hostsServer = HostsServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("facebook.graphUrl=" + hostsServer.getGraphUrl());
    System.out.println("urlShortener.url=" + hostsServer.getShortenerUrl());
    System.out.println("imageService.url=" + hostsServer.getImageServiceUrl());
  }

  private final HttpServer server;

  /**
   * The Facebook user id of each access token.
   */
  private final Map<String, String> facebookUsers = new HashMap<String, String>();

  /**
   * The wall posts, each with the wall owner id ({@code to}), the {@code access_token} and the posted fields.
   */
  private final List<Map<String, String>> posts = new ArrayList<Map<String, String>>();

  /**
   * The shortened URLs, a short link being its index.
   */
  private final List<String> longUrls = new ArrayList<String>();

  private HostsServer(int port)
      throws IOException
  {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/graph/", this::graph);
    server.createContext("/urlshortener/v1/url", this::shorten);
    server.createContext("/s/", this::redirect);
    server.createContext("/rest/resizepicture", this::resize);
  }

  /**
   * @return the value for the {@code facebook.graphUrl} system property
   */
  public String getGraphUrl()
  {
    return MarketServer.getBaseUrl(server) + "/graph";
  }

  /**
   * @return the value for the {@code urlShortener.url} system property
   */
  public String getShortenerUrl()
  {
    return MarketServer.getBaseUrl(server) + "/urlshortener/v1/url";
  }

  /**
   * @return the value for the {@code imageService.url} system property
   */
  public String getImageServiceUrl()
  {
    return MarketServer.getBaseUrl(server);
  }

  /**
   * @return the Facebook wall posts received so far
   */
  public synchronized List<Map<String, String>> getPosts()
  {
    return new ArrayList<Map<String, String>>(posts);
  }

  public void stop()
  {
    server.stop(0);
  }

  /**
   * Answers {@code GET me?access_token=…} and {@code POST <id>/feed?access_token=…}.
   */
  private synchronized void graph(HttpExchange exchange)
      throws IOException
  {
    final String path = exchange.getRequestURI().getPath().substring("/graph/".length());
    // The token is read from the query only; Graph also takes access_token in a POST body, which
    // gets 400 here.
    final String token = MarketServer.parseParameters(exchange.getRequestURI().getRawQuery(), "UTF-8").get("access_token");
    if (token == null)
    {
      HostsServer.sendJson(exchange, 400, "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An access token is required\"}}");
    }
    else if (path.equals("me"))
    {
      final String id = facebookUsers.computeIfAbsent(token, key -> Long.toString(100001L + facebookUsers.size()));
      // Only the id and a name made from it, whereas Graph's me also returns further profile
      // fields.
      HostsServer.sendJson(exchange, 200, "{\"id\":\"" + id + "\",\"name\":\"User " + id + "\"}");
    }
    else if (path.endsWith("/feed") && exchange.getRequestMethod().equals("POST"))
    {
      final Map<String, String> post = new HashMap<String, String>();
      post.put("to", path.substring(0, path.length() - "/feed".length()));
      post.put("access_token", token);
      post.putAll(MarketServer.parseParameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
      posts.add(post);
      HostsServer.sendJson(exchange, 200, "{\"id\":\"" + post.get("to") + "_" + posts.size() + "\"}");
    }
    else
    {
      // A GET on a feed ends here with 404, whereas Graph answers it with that feed's posts.
      HostsServer.sendJson(exchange, 404, "{\"error\":{\"type\":\"GraphMethodException\",\"message\":\"Unsupported request\"}}");
    }
  }

  /**
   * Answers a {@code {"longUrl": …}} POST with the short link in {@code id}.
   */
  private synchronized void shorten(HttpExchange exchange)
      throws IOException
  {
    final String longUrl;
    try
    {
      // Every method is taken as an insert, so a GET, which Google's API answers by expanding
      // shortUrl, has no body and gets 400 here.
      longUrl = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("longUrl");
    }
    catch (JSONException exception)
    {
      HostsServer.sendJson(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"Required longUrl\"}}");
      return;
    }
    longUrls.add(longUrl);
    final String shortUrl = MarketServer.getBaseUrl(server) + "/s/" + (longUrls.size() - 1);
    HostsServer.sendJson(exchange, 200, "{\"kind\":\"urlshortener#url\",\"id\":" + JSONObject.quote(shortUrl) + ",\"longUrl\":"
        + JSONObject.quote(longUrl) + "}");
  }

  /**
   * Redirects a short link to its URL.
   */
  private synchronized void redirect(HttpExchange exchange)
      throws IOException
  {
    final String index = exchange.getRequestURI().getPath().substring("/s/".length());
    if (index.matches("\\d{1,9}") && Integer.parseInt(index) < longUrls.size())
    {
      exchange.getResponseHeaders().set("Location", longUrls.get(Integer.parseInt(index)));
      exchange.sendResponseHeaders(301, -1);
      exchange.close();
    }
    else
    {
      MarketServer.send(exchange, 404, "text/plain", "Unknown short link".getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Answers {@code ?u=<picture URL>&w=<width>&h=<height>&e=<enlarge>&c=<crop>} with the picture at {@code u}, which
   * must be on loopback, scaled to fit in w×h (to cover it and cropped when c), never enlarged unless e, as PNG.
   */
  private void resize(HttpExchange exchange)
      throws IOException
  {
    final Map<String, String> parameters = MarketServer.parseParameters(exchange.getRequestURI().getRawQuery(), "ISO-8859-1");
    final URL url = new URL(parameters.get("u"));
    BufferedImage picture = null;
    try
    {
      if (InetAddress.getByName(url.getHost()).isLoopbackAddress())
      {
        try (InputStream inputStream = url.openStream())
        {
          picture = ImageIO.read(inputStream);
        }
      }
    }
    catch (IOException exception)
    {
      // No picture
    }
    if (picture == null)
    {
      MarketServer.send(exchange, 404, "text/plain", "No picture on loopback at u".getBytes(StandardCharsets.UTF_8));
      return;
    }
    final int width = Integer.parseInt(parameters.get("w"));
    final int height = Integer.parseInt(parameters.get("h"));
    final boolean crop = "true".equals(parameters.get("c"));
    final double widthRatio = width / (double) picture.getWidth();
    final double heightRatio = height / (double) picture.getHeight();
    double scale = crop ? Math.max(widthRatio, heightRatio) : Math.min(widthRatio, heightRatio);
    if ("true".equals(parameters.get("e")) == false)
    {
      scale = Math.min(scale, 1);
    }
    final int scaledWidth = Math.max(1, (int) Math.round(picture.getWidth() * scale));
    final int scaledHeight = Math.max(1, (int) Math.round(picture.getHeight() * scale));
    final BufferedImage resized = new BufferedImage(crop ? Math.min(width, scaledWidth) : scaledWidth,
        crop ? Math.min(height, scaledHeight) : scaledHeight, BufferedImage.TYPE_INT_ARGB);
    final Graphics2D graphics = resized.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    graphics.drawImage(picture, (resized.getWidth() - scaledWidth) / 2, (resized.getHeight() - scaledHeight) / 2, scaledWidth, scaledHeight,
        null);
    graphics.dispose();
    final ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(resized, "png", png);
    MarketServer.send(exchange, 200, "image/png", png.toByteArray());
  }

  private static void sendJson(HttpExchange exchange, int status, String json)
      throws IOException
  {
    MarketServer.send(exchange, status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
  }

}
