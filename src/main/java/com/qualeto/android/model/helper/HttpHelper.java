/*
 * Sends GET, POST and multipart POST requests to paths under a server's "app/mobile/" prefix and
 * turns the replies into strings, Jackson nodes or mapped objects. Each request passes through
 * createConnection, which refuses when NetworkHelper reports no connection, sets timeouts,
 * compression and extra headers, and attaches the stored cookie unless noCookie is set.
 * getResponseAsString reads the body, decompresses it, turns socket errors into
 * NetworkErrorException and rejects an emptied uid cookie. getResponse then adds status, cookie
 * and location to the JSON object. setExtraHeaders must be called before the first request,
 * because createConnection iterates that map.
 */
package com.qualeto.android.model.helper;

import com.squareup.okhttp.OkHttpClient;
import com.qualeto.model.service.JacksonMapper;
import com.qualeto.model.service.JacksonMapper.JacksonException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.type.TypeReference;

public class HttpHelper {
    protected NetworkHelper networkHelper;
    public static final String COOKIE_NAME = "cookie";
    public static final String RESPONSE_CODE_NAME = "responseCode";
    public static final String LOCATION_NAME = "location";
    /**
     * Resolved once when the class loads, so changing the server.url property afterwards has no
     * effect.
     */
    private static final String SERVER_URL = pointAtServer("https://www.site.example/");
    private static final String COOKIE_FIELD_NAME = "Set-Cookie";
    private static final String CRLF = "\r\n";

    /**
     * Keyed by the full relative path, which for GET requests includes the query string, so each
     * distinct query adds an entry; entries are never removed.
     */
    private Map<String, URL> urlsCache;
    /**
     * Changed only through setCookie; Set-Cookie values from replies are copied into the JSON by
     * getResponse, not stored here.
     */
    private String cookie;
    private Map<String, String> extraHeaders;
    private JacksonMapper jacksonMapper;
    /**
     * Suppresses the Cookie header without clearing the stored cookie.
     */
    private boolean noCookie;
    private OkHttpClient client = new OkHttpClient();

    public HttpHelper(JacksonMapper jacksonMapper, NetworkHelper networkHelper) {
        this.jacksonMapper = jacksonMapper;
        this.networkHelper = networkHelper;
        urlsCache = new HashMap<String, URL>();
    }

    /**
     * The system property server.url (for example "http://127.0.0.1:8080/"), when set, replaces
     * the scheme and host of a fixed address; unset, the address stays.
     */
    public static String pointAtServer(String url) {
        String server = System.getProperty("server.url");
        // The pattern matches the scheme, "://", the host up to the first slash, and that slash,
        // so the server value must end with "/" to keep the rest of the path separate.
        return server == null ? url : url.replaceFirst("^\\w+://[^/]+/", server);
    }

    /**
     * The base used by getUrl; a subclass that overrides this changes every request address.
     */
    protected String serverUrl() {
        return SERVER_URL;
    }

    /**
     * Joins serverUrl, "app/mobile/" and apiPath, and caches the resulting URL per apiPath; the
     * builder capacity is only a sizing hint.
     */
    private URL getUrl(String apiPath) throws MalformedURLException {
        URL url = urlsCache.get(apiPath);
        if (url == null) {
            StringBuilder builder = new StringBuilder(170);
            builder.append(serverUrl());
            builder.append("app/mobile/");
            builder.append(apiPath);
            url = new URL(builder.toString());
            urlsCache.put(apiPath, url);
        }
        return url;
    }

    public void setNoCookie(boolean noCookie) {
        this.noCookie = noCookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setExtraHeaders(Map<String, String> extraHeaders) {
        this.extraHeaders = extraHeaders;
    }

    public Map<String, String> getExtraHeaders() {
        return extraHeaders;
    }

    public HttpURLConnection open(URL url) {
        // Delegates to OkHttpClient.open, which returns a standard HttpURLConnection backed by
        // OkHttp.
        return client.open(url);
    }

    private HttpURLConnection createConnection(URL url) throws IOException {
        // Checked before any connection is opened; the shared OFFLINE instance is thrown, so its
        // stack trace points at class initialization, not at this call.
        if (!networkHelper.isConnected()) {
            throw NetworkErrorException.OFFLINE;
        }
        HttpURLConnection conn = open(url);
        // 20 seconds to connect and 200 seconds per read.
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(200000);
        // These two encodings match the decompression branches in getResponseAsString.
        conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
        for (Map.Entry<String, String> e : extraHeaders.entrySet()) {
            conn.setRequestProperty(e.getKey(), e.getValue().toString());
        }
        if (cookie != null && !noCookie) {
            conn.setRequestProperty("Cookie", cookie);
        }
        return conn;
    }

    private HttpURLConnection createGetConnection(String apiPath, Map<String, Object> httpParams) throws IOException {
        StringBuilder builder = new StringBuilder(130);
        // apiPath is written first so that appendParamSeq can insert '?' after it: "a/b" with {x:
        // 1} becomes "a/b?x=1".
        builder.append(apiPath);
        URL url = getUrl(appendParamSeq(builder, httpParams));
        HttpURLConnection conn = createConnection(url);
        conn.setRequestMethod("GET");
        return conn;
    }

    /**
     * Checks no required nodes; both typed get overloads below build on this variant.
     */
    @Deprecated
    public JsonNode get(String apiPath, Map<String, Object> httpParams) throws IOException, JacksonException {
        HttpURLConnection httpURLConnection = createGetConnection(apiPath, httpParams);
        return getResponse(httpURLConnection);
    }

    public JsonNode get(String apiPath, Map<String, Object> httpParams, Collection<String> requiredNodes) throws IOException, JacksonException {
        HttpURLConnection httpURLConnection = createGetConnection(apiPath, httpParams);
        JsonNode jsonNode = getResponse(httpURLConnection);
        // Checks only top-level presence, on the JSON after getResponse has added responseCode,
        // cookie and location, so naming one of those always passes; the first absent name is
        // reported.
        for (String requiredNodeName: requiredNodes) {
            if (!jsonNode.has(requiredNodeName)) {
                throw new JacksonException("Missing necessary field in the response : " + requiredNodeName);
            }
        }
        return jsonNode;
    }

    public String getAsString(String apiPath, Map<String, Object> httpParams) throws IOException {
        HttpURLConnection httpURLConnection = createGetConnection(apiPath, httpParams);
        return getResponseAsString(httpURLConnection);
    }

    public <V> V get(String apiPath, Map<String, Object> httpParams, TypeReference<V> valueTypeRef, String rootNodeName) throws JacksonException, IOException {
        JsonNode jsonNode = get(apiPath, httpParams);
        return jacksonMapper.fromJson(jsonNode, valueTypeRef, rootNodeName);
    }

    public <V> V get(String apiPath, Map<String, Object> httpParams, Class<V> valueType, String rootNodeName) throws JacksonException, IOException {
        JsonNode jsonNode = get(apiPath, httpParams);
        return jacksonMapper.fromJson(jsonNode, valueType, rootNodeName);
    }

    private HttpURLConnection createPostConnection(String apiPath) throws IOException {
        URL url = getUrl(apiPath);
        HttpURLConnection conn = createConnection(url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // Redirects are not followed, so a 3xx reply's Location header reaches getResponse as the
        // location field.
        conn.setInstanceFollowRedirects(false);
        return conn;
    }


    public <V> V multipartPost(String apiPath, byte[] attatchment, String fileName, String mimeType, Class<V> valueType, String rootNodeName) throws IOException {
        HttpURLConnection conn = createPostConnection(apiPath);
        // The boundary is "----" plus the current time in hex. The body is a single part named
        // "file": boundary line, disposition, content type and a blank line, then the raw bytes,
        // then the closing boundary.
        String boundary = "----" + Long.toHexString(System.currentTimeMillis());
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        String boundaryLine = "--" + boundary + CRLF;
        String disposition = "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + CRLF;
        String contentType = "Content-Type: " + mimeType + CRLF + CRLF;
        byte[] startData = (boundaryLine + disposition + contentType).getBytes();
        byte[] endData = (CRLF + "--" + boundary + "--" + CRLF).getBytes();
        // Content-Length is the byte count of the three arrays, set explicitly before the body is
        // written.
        conn.setRequestProperty("Content-Length", String.valueOf(startData.length + attatchment.length + endData.length));
        OutputStream out = null;
        try {
            out = conn.getOutputStream();
            out.write(startData);
            out.write(attatchment);
            out.write(endData);
            out.flush();
        } finally {
            IOUtils.closeQuietly(out);
        }
        JsonNode jsonNode = getResponse(conn);
        return jacksonMapper.fromJson(jsonNode, valueType, rootNodeName);
    }

    /**
     * An empty string sends no body at all. The fixed length is the UTF-8 byte count, not the
     * character count: "é" is one character but two bytes. On a write failure the connection is
     * dropped; a SocketException becomes NetworkErrorException and other IOExceptions pass through
     * unchanged.
     */
    private void doOuput(HttpURLConnection connection, String toPost) throws IOException {
        if (toPost.length() == 0) {
            return;
        }
        byte[] toPostData = toPost.getBytes("UTF-8");
        connection.setFixedLengthStreamingMode(toPostData.length);
        OutputStream out = null;
        try {
            out = connection.getOutputStream();
            IOUtils.write(toPostData, out);
            out.flush();
        } catch (IOException e) {
            connection.disconnect();
            if (e instanceof SocketException) {
                e = new NetworkErrorException(e.getMessage());
            }
            throw e;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    private HttpURLConnection doPost(String apiPath, Map<String, Object> httpParams) throws IOException {
        HttpURLConnection conn = createPostConnection(apiPath);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        StringBuilder builder = new StringBuilder(80);
        // The builder starts empty, so appendParamSeq adds no '?' and returns a plain form-encoded
        // body.
        String postParam = appendParamSeq(builder, httpParams);
        doOuput(conn, postParam);
        return conn;
    }

    public JsonNode post(String apiPath, Map<String, Object> httpParams) throws IOException, JacksonException {
        HttpURLConnection conn = doPost(apiPath, httpParams);
        return getResponse(conn);
    }

    public String postAsString(String apiPath, Map<String, Object> httpParams) throws IOException {
        HttpURLConnection conn = doPost(apiPath, httpParams);
        return getResponseAsString(conn);
    }

    /**
     * Reads only the status code; the body is never read, and the connection is disconnected on
     * every exit.
     */
    public int postNoResponse(String apiPath, Map<String, Object> httpParams) throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = doPost(apiPath, httpParams);
            return conn.getResponseCode();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * For error status codes HttpURLConnection throws from getInputStream, so such replies surface
     * as IOExceptions before any header is checked.
     */
    private String getResponseAsString(HttpURLConnection conn) throws IOException {
        InputStream in = null;
        try {
            in = conn.getInputStream();
            String cookie = conn.getHeaderField(COOKIE_FIELD_NAME);
            // getHeaderField returns only the last Set-Cookie value; if it contains uid="" the
            // shared AuthenticationException is thrown.
            if (cookie != null && cookie.contains("uid=\"\"")) {
                throw AuthenticationException.INSTANCE;
            }
            // Deflate uses Inflater(true), which expects raw deflate data with no zlib header.
            if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                in = new GZIPInputStream(in);
            } else if ("deflate".equalsIgnoreCase(conn.getContentEncoding())) {
                in = new InflaterInputStream(in, new Inflater(true));
            }
            return IOUtils.toString(in, "UTF-8");
        } catch (SocketTimeoutException e) {
            throw new NetworkErrorException(e.getMessage());
        } catch (SocketException e) {
            throw new NetworkErrorException(e.getMessage());
        } finally {
            IOUtils.closeQuietly(in);
            conn.disconnect();
        }
    }

    public JsonNode getResponse(HttpURLConnection conn) throws IOException, JacksonException {
        String response = getResponseAsString(conn);
        // An empty body becomes "{}". The cast below requires the reply to be a JSON object. Body
        // {"a":1} with status 200 yields {"a":1,"responseCode":200,"cookie":...,"location":...},
        // and the added keys overwrite server fields of the same name.
        response = (response.length() == 0) ? "{}" : response;
        JsonNode jsonNode = jacksonMapper.createNode(response);
        ((ObjectNode) jsonNode).put(RESPONSE_CODE_NAME, conn.getResponseCode());
        ((ObjectNode) jsonNode).put(HttpHelper.COOKIE_NAME, conn.getHeaderField(HttpHelper.COOKIE_FIELD_NAME));
        ((ObjectNode) jsonNode).put(LOCATION_NAME, conn.getHeaderField(LOCATION_NAME));
        return jsonNode;
    }

    /**
     * Trace: builder "p" with {a: 1, b: [x, y], c: null} grows to "pa=1&b=x&b=y&", gets '?' at
     * index 1, then loses the last '&', giving "p?a=1&b=x&b=y". An empty builder gets no '?', and
     * if nothing is appended the builder is returned unchanged. Parameter order follows the map's
     * iteration order.
     */
    private String appendParamSeq(StringBuilder builder, Map<String, Object> postParams) {
        int oLength = builder.length();
        for (Map.Entry<String, Object> postParam: postParams.entrySet()) {
            Object value = postParam.getValue();
            if (value == null) {
                continue;
            }
            if (value instanceof Collection) {
                for (Object object: (Collection<?>)value) {
                    appendParam(builder, postParam.getKey(), object);
                }
            } else {
                appendParam(builder, postParam.getKey(), postParam.getValue());
            }
        }
        String result;
        if (builder.length() > oLength) {
            if (oLength > 0) {
                builder.insert(oLength, '?');
            }
            result = builder.substring(0, builder.length() - 1);
        } else {
            result = builder.toString();
        }
        return result;
    }

    private void appendParam(StringBuilder builder, String key, Object value) {
        try {
            // Only values are URL-encoded, not keys; URLEncoder turns a space into '+'.
            builder.append(key + "=" + URLEncoder.encode(value.toString(), "UTF-8") + "&");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
    }

    public String getCookie() {
        return cookie;
    }


    /**
     * An IOException, so callers that catch IOException also receive it; the private constructor
     * means only HttpHelper creates instances.
     */
    public static class NetworkErrorException extends IOException {
        public static final NetworkErrorException OFFLINE = new NetworkErrorException("Unable to connect to the Internet");
        private static final long serialVersionUID = 752159946023801924L;
        private NetworkErrorException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * One shared instance with no message; it is thrown by getResponseAsString.
     */
    public static class AuthenticationException extends IOException {
        public static final AuthenticationException INSTANCE = new AuthenticationException();
        private static final long serialVersionUID = 5708198564878146725L;
    }
}
