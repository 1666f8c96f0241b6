/*
 * Sends blocking HTTP GET, PUT, POST and DELETE calls through one shared Apache HttpClient and
 * reports each outcome to a delegate supplied by the caller. Each public method picks a base host
 * (plain or SSL), joins it with a relative path, asks for gzip, and passes the request to
 * client.execute with a response handler built by handle or handleRaw. PUT and POST bodies come
 * from convertParams, which turns a Bundle tree into JSON, while GET and DELETE can carry a Bundle
 * as a query string built by queryStringURL. The handlers unzip and buffer the whole body, then
 * call the delegate's success or failure on the calling thread, and transport exceptions thrown by
 * execute are turned into a failure as well.
 */
package com.evvetor.network;

import android.content.Context;
import android.os.Bundle;

import com.evvetor.util.ZLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.BooleanNode;
import org.codehaus.jackson.node.IntNode;
import org.codehaus.jackson.node.NullNode;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.node.TextNode;

public class HTTPRequest {

  public static final String kLocalHttpServer = "10.0.2.2";

  public static final String kDevelopmentHttpServer = "192.168.1.101";

  public static final String kStagingHttpServer = "staging.gameserver.example";

  public static final String kProductionHttpServer = "app.gameserver.example";

  public static final String kDevelopmentArenaServer = "192.168.1.101";

  public static final String kStagingArenaServer = "staging.gameserver.example";

  public static final String kProductionArenaServer = "arena.gameserver.example";

  public static final int kArenaPort = 6888;

  /**
   * Put into the failure for transport-level problems, such as a refused connection or a timeout,
   * instead of the exception text.
   */
  public static final String kConnectionProblemMessage = "There was a problem connecting to the server.";

  /**
   * Shared by every request; the static block below replaces it with a pooled client when that
   * block's condition holds.
   */
  public static DefaultHttpClient client = new DefaultHttpClient();

  @SuppressWarnings("unused")
  final public static HttpHost localHost = new HttpHost(kLocalHttpServer, 3000,
      "http");

  @SuppressWarnings("unused")
  final public static HttpHost localHostSSL = new HttpHost(kLocalHttpServer,
      3000, "http");

  @SuppressWarnings("unused")
  final public static HttpHost developmentHost = new HttpHost(
      kDevelopmentHttpServer, 3000, "http");

  @SuppressWarnings("unused")
  final public static HttpHost developmentHostSSL = new HttpHost(
      kDevelopmentHttpServer, 3000, "http");

  @SuppressWarnings("unused")
  final public static HttpHost stagingHost = new HttpHost(
      kStagingHttpServer, 80, "http");

  @SuppressWarnings("unused")
  final public static HttpHost stagingHostSSL = new HttpHost(
      kStagingHttpServer, 443, "https");

  @SuppressWarnings("unused")
  final public static HttpHost productionHost = new HttpHost(
      kProductionHttpServer, 80, "http");

  @SuppressWarnings("unused")
  final public static HttpHost productionHostSSL = new HttpHost(
      kProductionHttpServer, 443, "https");

  // -Dmonsterkingdom.server=host:port points both at a local server over plain http
  final static String server = System.getProperty("monsterkingdom.server");
  /**
   * Takes only the part before the first colon, so a property value of h:3000 gives h.
   */
  final public static String arenaHost = server == null ? kProductionArenaServer : server.split(":")[0];
  
  final public static HttpHost host = server == null ? productionHost : new HttpHost(
      server.split(":")[0], Integer.parseInt(server.split(":")[1]), "http");
  /**
   * When the property is set, hostSSL is the same object as host, so the useSSL flag makes no
   * difference.
   */
  final public static HttpHost hostSSL = server == null ? productionHostSSL : host;
  
  static {
    // The staging host's connection settings: its https goes through EasySSLSocketFactory
    if (HTTPRequest.hostSSL == stagingHostSSL) {
      // Registers plain sockets on port 80 and the custom socket factory on port 443, so that both
      // schemes resolve through this client's connection manager.
      SchemeRegistry schemeRegistry = new SchemeRegistry();
      schemeRegistry.register(new Scheme("http", PlainSocketFactory
          .getSocketFactory(), 80));
      schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(),
          443));

      HttpParams params = new BasicHttpParams();
      // Allows up to 30 pooled connections in total and 30 per route.
      params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
      params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
          new ConnPerRouteBean(30));
      // Turning off Expect: 100-continue makes PUT and POST send their bodies without first
      // waiting for an interim reply.
      params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

      ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
          schemeRegistry);
      // The thread-safe connection manager lets this single client be used from several threads at
      // once.
      client = new DefaultHttpClient(cm, params);
    }
  }

  public static void get(Context context, String url,
      HTTPRequestDelegate myresponse) {
    HTTPRequest.get(context, url, myresponse, false);
  }

  public static void get(Context context, String url,
      HTTPRequestDelegate myresponse, boolean useSSL) {
    HttpHost host = (useSSL) ? hostSSL : HTTPRequest.host;
    // host.toURI() has no trailing slash, so one is inserted here; a url that starts with a slash
    // would give a path beginning with //.
    HttpGet req = new HttpGet(host.toURI() + "/" + url);
    req.addHeader("Accept-Encoding", "gzip");

    try {
      // execute blocks until the handler has run, so the delegate is called on this thread; the
      // Integer the handler returns is ignored.
      client.execute(req, handle(context, myresponse));
    } catch (ClientProtocolException e) {
      e.printStackTrace();
      myresponse.failure(new ServerFailure(kConnectionProblemMessage));
    } catch (IOException e) {
      e.printStackTrace();
      myresponse.failure(new ServerFailure(kConnectionProblemMessage));
    }
  }

  public static void get(Context context, String url,
      RawHTTPRequestDelegate myresponse) {
    HTTPRequest.get(context, url, myresponse, false);
  }

  public static void get(Context context, String url,
      RawHTTPRequestDelegate myresponse, boolean useSSL) {
    HttpHost host = (useSSL) ? hostSSL : HTTPRequest.host;
    HttpGet req = new HttpGet(host.toURI() + "/" + url);
    req.addHeader("Accept-Encoding", "gzip");

    try {
      // handleRaw hands over the body bytes without any JSON parsing.
      client.execute(req, handleRaw(myresponse));
    } catch (ClientProtocolException e) {
      e.printStackTrace();
      myresponse.failure(new ServerFailure(kConnectionProblemMessage));
    } catch (IOException e) {
      e.printStackTrace();
      myresponse.failure(new ServerFailure(kConnectionProblemMessage));
    }
  }

  public static void get(Context context, String url, Bundle params,
      HTTPRequestDelegate myresponse) {
    // Always uses plain http; for example, url scores with {a=1} requests /scores/?a=1, and an
    // empty Bundle leaves a bare /? on the path.
    HTTPRequest.get(context, url + "/?" + HTTPRequest.queryStringURL(params),
        myresponse);
  }

  public static void put(Context context, String url, Bundle params,
      HTTPRequestDelegate myresponse) {
    HTTPRequest.put(context, url, params, myresponse, false);
  }

  public static void put(Context context, String url, Bundle params,
      HTTPRequestDelegate myresponse, boolean useSSL) {

    entityHttpRequest(context, new HttpPut(), url, params, myresponse, useSSL);
  }

  public static void post(Context context, String url, Bundle params,
      HTTPRequestDelegate myresponse) {
    HTTPRequest.post(context, url, params, myresponse, false);
  }

  public static void post(Context context, String url, Bundle params,
      HTTPRequestDelegate myresponse, boolean useSSL) {
    entityHttpRequest(context, new HttpPost(), url, params, myresponse, useSSL);
  }

  public static void delete(Context context, String url,
      HTTPRequestDelegate myresponse, boolean useSSL) {
    HttpHost host = (useSSL) ? hostSSL : HTTPRequest.host;
    HttpDelete req = new HttpDelete(host.toURI() + "/" + url);
    req.addHeader("Accept-Encoding", "gzip");

    try {
      client.execute(req, handle(context, myresponse));
    } catch (ClientProtocolException e) {
      e.printStackTrace();
      myresponse.failure(new ServerFailure(kConnectionProblemMessage));
    } catch (IOException e) {
      e.printStackTrace();
      myresponse.failure(new ServerFailure(kConnectionProblemMessage));
    }
  }

  public static void delete(Context context, String url,
      HTTPRequestDelegate myresponse) {
    HTTPRequest.delete(context, url, myresponse, false);
  }

  public static void delete(Context context, String url, Bundle params,
      HTTPRequestDelegate myresponse) {
    HTTPRequest.delete(context, url + "/?" + HTTPRequest.queryStringURL(params),
        myresponse);
  }

  /**
   * Keys are inserted as they are and only the values are form-encoded, so a space becomes +; the
   * pairs follow the Bundle's keySet iteration order. For example, {a=1, b="x y"} can give
   * a=1&b=x+y. An empty Bundle gives an empty string.
   */
  public static String queryStringURL(Bundle params) {
    String ret = "";
    String ampersand = "";

    for (String k : params.keySet()) {
      Object v = params.get(k);
      // A null value throws NullPointerException at toString; URLEncoder.encode(String) uses the
      // platform's default charset.
      ret += (ampersand + k + "=" + URLEncoder.encode(v.toString()));
      ampersand = "&";
    }

    return ret;
  }

  /**
   * Recursively maps a value tree to JSON: a Bundle becomes an object, and a List or any Java
   * array becomes a JSON array; for a primitive array, Array.get boxes each element. Boolean and
   * Integer keep their types, null becomes JSON null, and anything else, Long and Double included,
   * becomes its toString text. For example, {ids=int[]{1,2}, n=5L} gives {"ids":[1,2],"n":"5"}.
   */
  public static JsonNode convertParams(Object params) {
    JsonNode n = null;

    if (params instanceof Bundle) {
      Bundle bundle = (Bundle) params;
      ObjectNode jn = JsonUtils.getMapper().createObjectNode();
      for (String key : bundle.keySet()) {
        jn.put(key, convertParams(bundle.get(key)));
      }

      n = jn;
    } else if (params instanceof List<?>) {
      ArrayNode jn = JsonUtils.getMapper().createArrayNode();
      for (Object obj : (List<?>) params) {
        JsonNode n1 = convertParams(obj);
        jn.add(n1);
      }
      n = jn;
    } else if (params != null && params.getClass().isArray()) {
      ArrayNode jn = JsonUtils.getMapper().createArrayNode();
      int len = Array.getLength(params);
      for (int i = 0; i < len; i++) {
        Object obj = Array.get(params, i);
        JsonNode n1 = convertParams(obj);
        jn.add(n1);
      }
      n = jn;
    } else if (params instanceof Boolean) {
      Boolean b = (Boolean) params;
      n = b ? BooleanNode.getTrue() : BooleanNode.getFalse();
    } else if (params instanceof Integer) {
      int i = (Integer) params;
      n = new IntNode(i);
    } else if (params == null) {
      n = NullNode.getInstance();
    } else {
      n = new TextNode(params.toString());
    }

    return n;
  }

  /**
   * A null params Bundle becomes NullNode, so the body sent is the text null. If the URI cannot be
   * parsed, the error is only printed and the request still goes on to execute.
   */
  private static void entityHttpRequest(Context context, HttpRequestBase req,
      String url, Bundle params, HTTPRequestDelegate response, boolean useSSL) {
    HttpHost host = (useSSL) ? hostSSL : HTTPRequest.host;
    JsonNode json = convertParams(params);

    try {
      req.setURI(new URI(host.toURI() + "/" + url));
      req.addHeader("Accept-Encoding", "gzip");
    } catch (URISyntaxException e1) {
      e1.printStackTrace();
    }

    // Only entity-enclosing requests, which here are PUT and POST, get the JSON body; any other
    // request is logged and sent without one.
    if (req instanceof HttpEntityEnclosingRequestBase) {
      HttpEntityEnclosingRequestBase ereq = (HttpEntityEnclosingRequestBase) req;
      try {
        StringEntity entity = new StringEntity(json.toString(), "UTF-8");
        entity.setContentEncoding(new BasicHeader("Content-Type",
            "application/json"));
        // The body text is encoded as UTF-8 by the StringEntity above, which is the charset this
        // content type declares.
        entity.setContentType("application/json;charset=UTF-8");
        ereq.setEntity(entity);
      } catch (java.nio.charset.UnsupportedCharsetException e) {
        e.printStackTrace();
      }
    } else {
      ZLog.e(HTTPRequest.class,
          "Request is not an instance of HTTPEntityEnclosingRequestBase");
    }

    try {
      client.execute(req, handle(context, response));
    } catch (ClientProtocolException e) {
      e.printStackTrace();
      ZLog.e(HTTPRequest.class, "client protocol exception");
      response.failure(new ServerFailure(kConnectionProblemMessage));
    } catch (IOException e) {
      e.printStackTrace();

      // Unlike the other failure paths, this one stores the message in otherError and leaves
      // showstopper null, so callers must check both fields.
      ServerFailure fail = new ServerFailure();
      fail.otherError = kConnectionProblemMessage;
      response.failure(fail);
    }
  }

  /**
   * Buffers the whole body, gunzipped if needed, before looking at the status, so a read error is
   * reported as a connection problem even when the status is 200. Only status 200 counts as
   * success; any other code, 201 included, becomes a failure that carries the code and the domain
   * HTTPError. The return values 1 and null only mark which outcome happened.
   */
  private static ResponseHandler<Integer> handleRaw(
      final RawHTTPRequestDelegate delegate) {
    ResponseHandler<Integer> response = new ResponseHandler<Integer>() {

      public Integer handleResponse(HttpResponse response) {
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        byte[] bytesResponse = new byte[] {};
        
        try {
          InputStream inStream = response.getEntity().getContent();
          Header contentEncoding = response.getFirstHeader("Content-Encoding");
          // The header is compared without regard to case; without it the stream is read as it is,
          // even though gzip was requested.
          if (contentEncoding != null
              && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            inStream = new GZIPInputStream(inStream);
          }
          copyStream(inStream, outstream);
          bytesResponse = outstream.toByteArray();
          outstream.close();

        } catch (IOException e1) {
          e1.printStackTrace();
          ServerFailure fail = new ServerFailure(
              kConnectionProblemMessage);
          delegate.failure(fail);
          return null;
        }

        int code = response.getStatusLine().getStatusCode();

        if (code == HttpStatus.SC_OK) {
          delegate.success(bytesResponse);
          return 1;
        } else {
          ServerFailure fail = new ServerFailure("Server returned status code "
              + Integer.toString(code), "HTTPError");
          fail.code = code;
          delegate.failure(fail);
          return null;
        }
      }

    };

    return response;
  }

  /**
   * Copies in 4096-byte chunks until read returns -1; neither stream is closed here.
   */
  private static void copyStream(InputStream input, OutputStream output)
      throws IOException {
    byte[] buffer = new byte[4096];
    int bytesRead = -1;
    while ((bytesRead = input.read(buffer)) != -1) {
      output.write(buffer, 0, bytesRead);
    }
  }

  /**
   * Reads the body the same way as handleRaw, but as text decoded with the platform default
   * charset, and parses it as JSON only for status 200. The failure object is built first with the
   * status code, so every exit that is not a success reports it: a status other than 200, JSON
   * that cannot be parsed, an empty body or a showstopper field. A body read error is only
   * printed, and the empty string that is left then counts as an empty body.
   */
  private static ResponseHandler<Integer> handle(final Context context,
      final HTTPRequestDelegate myresponse) {
    ResponseHandler<Integer> response = new ResponseHandler<Integer>() {

      public Integer handleResponse(HttpResponse response) {
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        String stringResponse = "";
        try {
          InputStream inStream = response.getEntity().getContent();
          Header contentEncoding = response.getFirstHeader("Content-Encoding");
          
          if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            inStream = new GZIPInputStream(inStream);
          }

          copyStream(inStream, outstream);
          stringResponse = outstream.toString();
          outstream.close();

        } catch (IOException e1) {
          e1.printStackTrace();
        }
        int code = response.getStatusLine().getStatusCode();

        ServerFailure fail = new ServerFailure("Server returned status code "
            + Integer.toString(code), "HTTPError");
        fail.code = code;

        if (code == HttpStatus.SC_OK) {

          try {
            JsonFactory f = JsonUtils.getFactory();
            JsonParser jp = f.createJsonParser(stringResponse);
            JsonNode rootNode = JsonUtils.getMapper().readTree(jp);
            // An empty body, or a "showstopper" field in a 200 response, is reported as a failure
            if (rootNode != null && !rootNode.has("showstopper")) {
              myresponse.success(context, rootNode);
              return 1;
            } else if (rootNode != null) {
              // The failure keeps code 200 and the domain HTTPError, but its message becomes the
              // field's text; for example, {"showstopper":"Update required"} gives showstopper
              // Update required.
              fail.showstopper = rootNode.get("showstopper").getValueAsText();
            }

          } catch (JsonParseException e) {
            e.printStackTrace();
          } catch (JsonMappingException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        // Reached by every path that did not return 1 above, so each handled response ends in
        // exactly one delegate call.
        myresponse.failure(fail);
        return null;
      }

    };

    return response;
  }
}
