/*
 * Client for an HTTP(S) file service that uploads bytes or streams with POST and downloads files
 * with GET, identifying the caller by appid and token headers. The id- and content-based methods
 * run checkConfig first, so serviceUrl, appid and token must be set through the setters
 * beforehand. The URL-based overloads skip that check and use only the headers passed in. All
 * upload overloads end in upload(String, InputStream, Map), and every request is opened by
 * createConnection. Transfer methods close their streams and connection before returning, except
 * downloadByUrlAsStream, which leaves the connection with the returned stream.
 */
package com.huawei.it.eip.ump.client.http;

import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.util.CommonUtils;
import com.huawei.it.eip.ump.common.util.DigestUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

public class HttpFsClient {
    /**
     * Chunk size in bytes for every copy loop, and the cap on the initial body buffer in
     * downloadByUrl.
     */
    private static final int READ_BUF_SIZE = 4096;
    public static final String HEADER_APPID = "appid";
    public static final String HEADER_TOKEN = "token";
    public static final String HEADER_CONTENT_SHA256 = "content-sha256";
    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String DEFAULT_MIME = "application/octet-stream";
    public static final String CONTENT_LENGTH_HEADER = "Content-Length";
    public static final String POST_METHOD = "POST";
    public static final String GET_METHOD = "GET";
    /**
     * Base address of the service: download URLs append "/" plus the id, and upload URLs append a
     * sha256 query.
     */
    private String serviceUrl;
    private String appid;
    private String token;
    /**
     * Connect timeout in milliseconds applied by createConnection; no method shown here changes
     * it.
     */
    private int connectTimeout = 3000;

    /**
     * Throws IllegalArgumentException when serviceUrl, appid or token is null or empty. Each check
     * overwrites message, so with several missing the last one checked is reported; for example,
     * serviceUrl and token both empty reports token.
     */
    private void checkConfig() {
        String message = null;
        if (this.serviceUrl == null || this.serviceUrl.equals("")) {
            message = "config serviceUrl is required.";
        }

        if (this.appid == null || this.appid.equals("")) {
            message = "config appid is required.";
        }

        if (this.token == null || this.token.equals("")) {
            message = "config token is required.";
        }

        if (message != null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Returns a fresh mutable map holding only appid and token, which callers then extend with
     * request-specific headers.
     */
    public Map<String, String> getAuthHeaders() {
        return this.addAuthHeaders(null);
    }

    /**
     * Puts appid and token into the given map, replacing any existing entries with those keys, and
     * returns that same map. A null map gets a new HashMap.
     */
    public Map<String, String> addAuthHeaders(Map<String, String> headers) {
        if (headers == null) {
            headers = new HashMap<>();
        }

        headers.put(HEADER_APPID, this.appid);
        headers.put(HEADER_TOKEN, this.token);
        return headers;
    }

    /**
     * Uses an explicit base instead of the configured one, e.g. base "S" and hash "ab12" give
     * "S?sha256=ab12"; the hash is appended without encoding.
     */
    public String buildUploadUrl(String serviceUrl, String sha256) {
        return serviceUrl + "?sha256=" + sha256;
    }

    /**
     * Uses an explicit base, e.g. "S" and id "f1" give "S/f1"; the id is not encoded.
     */
    public String buildDownloadUrl(String serviceUrl, String fileid) {
        return serviceUrl + "/" + fileid;
    }

    public String buildUploadUrl(String sha256) {
        return this.serviceUrl + "?sha256=" + sha256;
    }

    public String buildDownloadUrl(String fileid) {
        return this.serviceUrl + "/" + fileid;
    }

    /**
     * Copies until read returns -1 through one 4096-byte buffer; neither stream is flushed or
     * closed, so callers own both.
     */
    public static void copyDataInStream(InputStream fromStream, OutputStream toStream) throws IOException {
        byte[] data = new byte[READ_BUF_SIZE];

        int len;
        while((len = fromStream.read(data)) != -1) {
            toStream.write(data, 0, len);
        }
    }

    /**
     * Checks config before the id, so missing config is reported first; a null or empty id throws
     * IllegalArgumentException. The whole body is returned in memory via downloadByUrl.
     */
    public byte[] downloadById(String fileid) throws IllegalArgumentException, FsException {
        this.checkConfig();
        if (fileid != null && !fileid.equals("")) {
            String url = this.buildDownloadUrl(fileid);
            Map<String, String> headers = this.getAuthHeaders();
            return this.downloadByUrl(url, headers);
        } else {
            throw new IllegalArgumentException("fileid is null");
        }
    }

    /**
     * Same checks as downloadById, but the connection is not disconnected here; the caller is
     * responsible for closing the returned stream, which carries that connection.
     */
    public InputStream downloadByIdAsStream(String fileid) throws Exception {
        this.checkConfig();
        if (fileid != null && !fileid.equals("")) {
            String url = this.buildDownloadUrl(fileid);
            Map<String, String> headers = this.getAuthHeaders();
            return this.downloadByUrlAsStream(url, headers);
        } else {
            throw new IllegalArgumentException("fileid is null");
        }
    }

    /**
     * Reads a 200 response fully into a byte array; any other status throws FsException naming the
     * code. That FsException is outside the catch list, so it propagates unchanged, while I/O and
     * SSL setup failures are wrapped in a new FsException. The finally block closes the stream and
     * disconnects on every path.
     */
    public byte[] downloadByUrl(String url, Map<String, String> headers) throws FsException {
        InputStream inputStream = null;
        HttpURLConnection httpURLConnection = null;

        try {
            url = Normalizer.normalize(url, Normalizer.Form.NFKC);
            httpURLConnection = this.createConnection(url, GET_METHOD, headers);
            int respCode = httpURLConnection.getResponseCode();
            if (respCode != 200) {
                throw new FsException("Unexpected HTTP Response Status " + respCode);
            }

            inputStream = httpURLConnection.getInputStream();
            // A known length bounds the read below; -1, as for a response sent without
            // Content-Length, takes the read-to-end branch.
            int contentLength = httpURLConnection.getContentLength();
            byte[] buf;
            if (contentLength == -1) {
                // Unknown length: read everything into a growing buffer
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                copyDataInStream(inputStream, byteArrayOutputStream);
                buf = byteArrayOutputStream.toByteArray();
                return buf;
            }

            // Initial capacity is capped at READ_BUF_SIZE so a large declared length is not
            // allocated up front; the buffer grows as bytes arrive.
            ByteArrayOutputStream bodyStream = new ByteArrayOutputStream(Math.min(contentLength, READ_BUF_SIZE));
            byte[] data = new byte[READ_BUF_SIZE];
            int len = 0;

            int pos;
            // Stops after contentLength bytes or at end of stream, whichever comes first, and each
            // read asks for at most the remaining count. For contentLength 5000, the reads request
            // 4096 and then 904. If the stream ends early, the shorter body is returned, and a
            // length of 0 returns an empty array.
            for(pos = 0; pos < contentLength
                    && (len = inputStream.read(data, 0, Math.min(data.length, contentLength - pos))) != -1; pos += len) {
                bodyStream.write(data, 0, len);
            }

            buf = bodyStream.toByteArray();
            return buf;
        } catch (IOException | NoSuchAlgorithmException | NoSuchProviderException | KeyManagementException e) {
            throw new FsException("Unexpected HTTP Response Status ", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }

        }
    }

    /**
     * Inflates a 200 response with InflaterInputStream, so the body must be zlib-format deflate
     * data; corrupt data surfaces as an IOException. A non-200 status throws UmpException, and
     * other failures propagate unwrapped. The whole inflated result is held in memory.
     */
    public byte[] downloadByUrlAndUncompress(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection httpURLConnection = null;
        InputStream inputStreamCompress = null;
        InflaterInputStream inflaterInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        try {
            httpURLConnection = this.createConnection(url, GET_METHOD, headers);
            int respCode = httpURLConnection.getResponseCode();
            if (respCode != 200) {
                throw new UmpException("Unexpected HTTP Response Status " + respCode);
            }

            inputStreamCompress = httpURLConnection.getInputStream();
            // Initial capacity in bytes of the inflated-data buffer, reserved before any data is
            // read.
            int Buf1Size = 4194304;
            inflaterInputStream = new InflaterInputStream(inputStreamCompress);
            byteArrayOutputStream = new ByteArrayOutputStream(Buf1Size);
            copyDataInStream(inflaterInputStream, byteArrayOutputStream);
            byteArrayOutputStream.flush();
            byte[] buf2 = byteArrayOutputStream.toByteArray();
            return buf2;
        }finally {
            if (inputStreamCompress != null) {
                try {
                    inputStreamCompress.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }

            if (inflaterInputStream != null) {
                try {
                    inflaterInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Wraps the live response stream together with its connection, which stays open after return.
     * On a non-200 status the connection is disconnected before FsException is thrown; I/O and SSL
     * setup failures are wrapped in FsException.
     */
    public InputStream downloadByUrlAsStream(String url, Map<String, String> headers) throws FsException {
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;

        try {
            httpURLConnection = this.createConnection(url, GET_METHOD, headers);
            int respCode = httpURLConnection.getResponseCode();
            if (respCode != 200) {
                httpURLConnection.disconnect();
                throw new FsException("Unexpected HTTP Response Status " + respCode);
            } else {
                inputStream = httpURLConnection.getInputStream();
                return new ConnectionHolderInputStream(inputStream, httpURLConnection);
            }
        } catch (IOException e) {
            throw new FsException("downloadByUrlAsStream failed ", e);
        } catch (NoSuchAlgorithmException e) {
            throw new FsException("downloadByUrlAsStream failed ", e);
        } catch (NoSuchProviderException e) {
            throw new FsException("downloadByUrlAsStream failed ", e);
        } catch (KeyManagementException e) {
            throw new FsException("downloadByUrlAsStream failed ", e);
        }
    }

    /**
     * Hashes the whole array with DigestUtils.sha256AsHex and sends the digest only in the sha256
     * query; unlike the stream overload, no content-sha256 header is added. Config is checked
     * before content.
     */
    public String upload(byte[] content) throws NoSuchAlgorithmException, FsErrorRespException, FsException {
        this.checkConfig();
        if (content == null) {
            throw new IllegalArgumentException("inputStream content is null");
        } else {
            String shaHex = DigestUtils.sha256AsHex(content);
            Map<String, String> headers = this.getAuthHeaders();
            return this.upload(this.buildUploadUrl(shaHex), content, headers);
        }
    }

    /**
     * The caller-supplied digest goes into both the URL query and the content-sha256 header. The
     * stream is not hashed here, so the value is sent as given. Checks run config, then content,
     * then digest.
     */
    public String upload(InputStream content, String sha256Code) throws FsErrorRespException, FsException {
        this.checkConfig();
        if (content == null) {
            throw new IllegalArgumentException("inputStream content is null");
        } else if (sha256Code != null && !sha256Code.equals("")) {
            String url = this.buildUploadUrl(sha256Code);
            Map<String, String> headers = this.getAuthHeaders();
            headers.put(HEADER_CONTENT_SHA256, sha256Code);
            return this.upload(url, content, headers);
        } else {
            throw new IllegalArgumentException("content sha256Code is null");
        }
    }

    /**
     * Wraps the array in a stream and sets Content-Length to its size, e.g. 1024 bytes sets
     * "1024". A non-null headers map is modified in place.
     */
    public String upload(String url, byte[] content, Map<String, String> headers) throws FsErrorRespException, FsException {
        InputStream contentStream = new ByteArrayInputStream(content);
        if (headers == null) {
            headers = new HashMap<>();
        }

        headers.put(CONTENT_LENGTH_HEADER, String.valueOf(content.length));
        return this.upload(url, contentStream, headers);
    }

    /**
     * Posts the stream as application/octet-stream, overwriting any Content-Type in the caller's
     * map. The body is written and flushed before getResponseCode, and the content stream is not
     * closed here. A 200 response is read as UTF-8 lines joined with no separator, so lines "a"
     * and "b" return "ab". Any other status throws FsErrorRespException carrying the code.
     */
    public String upload(String url, InputStream content, Map<String, String> headers) throws FsErrorRespException, FsException {
        StringBuilder sb = new StringBuilder();
        HttpURLConnection httpURLConnection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;

        String s;
        try {
            if (headers == null) {
                headers = new HashMap<>();
            }

            headers.put(CONTENT_TYPE_HEADER, DEFAULT_MIME);
            httpURLConnection = this.createConnection(url, POST_METHOD, headers);
            outputStream = httpURLConnection.getOutputStream();
            copyDataInStream(content, outputStream);
            outputStream.flush();
            int respCode = httpURLConnection.getResponseCode();
            if (respCode != 200) {
                throw new FsErrorRespException(respCode, "Unexpected HTTP Response Status " + respCode);
            }

            inputStream = httpURLConnection.getInputStream();
            if (inputStream != null) {
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                String line;
                while((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }

                return sb.toString();
            }

            // Reached only if getInputStream returns null, giving an empty string.
            s = "";
        } catch (IOException | NoSuchAlgorithmException | NoSuchProviderException | KeyManagementException e) {
            throw new FsException("IOException ", e);
        } finally {
            // Runs on every exit, including the return inside try, so everything is released
            // before the result reaches the caller.
            this.handSteamCloseException(httpURLConnection, outputStream, inputStream, bufferedReader);
        }

        return s;
    }

    /**
     * Closes the reader, then the response stream, then the request stream, and finally
     * disconnects. A failing close is printed and swallowed so the later steps still run. Any
     * argument may be null when setup failed early.
     */
    private void handSteamCloseException(HttpURLConnection httpURLConnection, OutputStream outputStream, InputStream inputStream, BufferedReader bufferedReader) {
        if (bufferedReader != null) {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }

    }

    /**
     * Normalizes the address to NFKC before parsing it. Addresses beginning with "https" get
     * CommonUtils.setConnectionSSL before any header is set. User-Agent is set first, so a
     * User-Agent entry in the caller's headers replaces it. The connection is opened here, so
     * callers only write the body or read the response.
     */
    private HttpURLConnection createConnection(String address, String method, Map<String, String> headers) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, KeyManagementException {

        address = Normalizer.normalize(address, Normalizer.Form.NFKC);
        URL url = new URL(address);
        URLConnection urlConnection = url.openConnection();
        HttpURLConnection httpURLConnection = (HttpURLConnection)urlConnection;
        boolean isSSL = address.startsWith("https");
        if (isSSL) {
            CommonUtils.setConnectionSSL((HttpsURLConnection)httpURLConnection);
        }

        httpURLConnection.setRequestProperty("User-Agent", this.getUserAgent());
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        httpURLConnection.setConnectTimeout(this.connectTimeout);
        httpURLConnection.setRequestMethod(method);
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setDoInput(true);
        httpURLConnection.connect();
        return httpURLConnection;
    }

    /**
     * Combines a fixed client tag with the JVM version from the java.version system property.
     */
    private String getUserAgent() {
        String version = System.getProperty("java.version");
        String mqsVersion = "MQS/v2.2.0.beta";
        return mqsVersion + " Java/" + version;
    }

    /**
     * Returns READ_BUF_SIZE.
     */
    public static int getReadBufSize() {
        return READ_BUF_SIZE;
    }

    public String getServiceUrl() {
        return this.serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getAppid() {
        return this.appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
