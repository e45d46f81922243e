package com.aldevex.http;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.aldevex.BaseApplication;
import com.aldevex.StringResources;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.exceptions.NotFoundException;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.mappers.ErrorMapper;
import com.aldevex.models.BaseResponse;
import com.aldevex.util.MapLegendHelper;
import com.aldevex.util.NetworkUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import timber.log.Timber;

/**
 * Base class for all HTTP web services. It provides basic functionality for
 * sending key-value parameters and efficiently parsing streams.<br>
 * <br>
 * For older form type services which just send parameter data, use the createForm() method.<br><br>
 * For raw type services where you provide the param bytes directly, use the createWithType() method.<br><br>
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class BaseHttpService {

	/**
	 * The content type of this service
	 */
	protected final ContentType contentType;

    private Map<String, String> headers;

    private static WebViewCookieManager cookieJar = new WebViewCookieManager();

	/**
	 * Create a form type http service
	 * @return
     */
	public static BaseHttpService createForm() {
		return new BaseHttpService(ContentType.FORM_URL_ENCODED);
	}

	/**
	 * Create a base http service with an initial list of headers
	 * NOTE: These headers are added to any addition headers specified
	 * in BrandConfig.getHeaders().
	 * @param headers
	 * @return
     */
	public static BaseHttpService createWithHeaders(Map<String, String> headers) {
		return new BaseHttpService(ContentType.FORM_URL_ENCODED, headers);
	}

	/**
	 * Create a http service with the specified type
	 * @param type
	 * @return
     */
	public static BaseHttpService createWithType(ContentType type) {
		return new BaseHttpService(type);
	}

	/**
	 * Default to form types
	 */
	protected BaseHttpService() {
		this(ContentType.FORM_URL_ENCODED, null);
	}

	/**
	 * Creates a service with the specified content type
	 * @param contentType
	 */
	protected BaseHttpService(ContentType contentType) {
		this(contentType, null);
	}

	/**
	 * Creates a service with the specified content type and additional headers
	 * @param contentType
	 * @param headers
     */
	protected BaseHttpService(ContentType contentType, Map<String, String> headers) {
		this.contentType = contentType;
        this.headers = headers;
	}

	/**
	 * Convenience for performing a GET request
	 * @param baseUrl
	 * @return
	 * @throws IOException
	 * @throws AldeVexException
	 */
	public InputStream get(String baseUrl) throws IOException, AldeVexException {
		return request(baseUrl, null, HttpMethod.GET);
	}

	/**
	 * Convenience for performing a GET request
	 * @param baseUrl
	 * @param data
	 * @return
	 * @throws IOException
	 * @throws AldeVexException
	 */
	public InputStream get(String baseUrl, Map<String, String> data) throws IOException, AldeVexException {
		return request(baseUrl, data, HttpMethod.GET);
	}

	/**
	 * Perform a URL request using the given method. Upon success, an input
	 * stream is returned for the data returned by the server. If the request
	 * was not successful, an exception is thrown.
	 * @param baseUrl
	 *            The base URL to use
	 * @param data
	 *            The data to set as content for this request.
	 * @param method
	 *            The HTTP method to use
	 * @return The InputStream containing the raw data of the response
	 * @throws IOException
	 * @throws AldeVexException
	 */
	public InputStream request(String baseUrl, Map<String, String> data, HttpMethod method) throws IOException, AldeVexException {
		return request(baseUrl, data, method, null, null);
	}

	/**
	 * Convenience method for performing a POST with the specified file parameter name and data
	 * @param baseUrl
	 * @param localName
	 * @param data
	 * @return
	 * @throws IOException
	 * @throws AldeVexException
	 */
	public InputStream upload(String baseUrl, String localName, byte[] data, ProgressListener listener) throws IOException, AldeVexException {
		// An empty param string means no form fields go with the file; writeMultipart is used
		// whenever data is non-empty and localName is non-null.
		return requestFull(baseUrl, "", HttpMethod.POST, localName, data, listener);
	}

	/**
	 * Perform a URL request using the given method. Upon success, an input
	 * stream is returned for the data returned by the server. If the request
	 * was not successful, an exception is thrown.
	 * @param baseUrl
	 *            The base URL to use
	 * @param data
	 *            The data to set as content for this request.
	 * @param method
	 *            The HTTP method to use
	 * @param localName
	 *            The value to use as the local field name if posting a binary file.
	 * @param binData
	 *            The binary data to add to the request (null if not needed)
	 * @return The InputStream containing the raw data of the response
	 * @throws IOException
	 * @throws AldeVexException
	 */
	public InputStream request(String baseUrl, Map<String, String> data, HttpMethod method,
							   String localName, byte[] binData) throws IOException, AldeVexException {
		// Null data encodes to an empty string, so a POST or PUT with no data still writes a
		// zero-length body.
		return requestFull(baseUrl, encodeParams(data), method, localName, binData, null);
	}

    public static void setCookieAcceptance(boolean accept) {
        cookieJar.setPersistCookies(accept);
    }

    public static void setCookiesEnabled(boolean enabled) {
        cookieJar.setEnabled(enabled);
    }

	/**
	 * Perform a URL request using the given method. Upon success, an input
	 * stream is returned for the data returned by the server. If the request
	 * was not successful, an exception is thrown.
	 * @param baseUrl
	 *            The base URL to use
	 * @param paramStr
	 *            The data to set as content for this request.
	 * @param method
	 *            The HTTP method to use
	 * @param localName
	 *            The value to use as the local field name if posting a binary file.
	 * @param binData
	 *            The binary data to add to the request (null if not needed)
	 * @return The InputStream containing the raw data of the response
	 * @throws IOException
	 * @throws AldeVexException
	 */
	public InputStream requestFull(String baseUrl, String paramStr, HttpMethod method,
							   String localName, byte[] binData, ProgressListener listener) throws IOException, AldeVexException {
		//For GETs, we need to append the URL with the query data
		if (method == HttpMethod.GET &&	!TextUtils.isEmpty(paramStr))
		{
			baseUrl += "?" + paramStr;
		}

		URL url = new URL(baseUrl);

        //Non-secure urls get replaced with https://
        if (url.getProtocol().equalsIgnoreCase("http")) {
            url = new URL(baseUrl.replace("http://", "https://"));
            Timber.w("Non-secure url, replacing http with https: " + baseUrl);
        }

		// Only the protocol, host and port come from the proxy servlet URL; the path and query of
		// the request URL are kept, so any path on the servlet URL itself is dropped.
		if (BaseApplication.isProxyServletEnabled() && HttpUtils.isTrustedServer(baseUrl))
		{
			URL proxyUrl = new URL(BaseApplication.getProxyServletUrl());
			url = new URL(proxyUrl.getProtocol(),  proxyUrl.getHost(),  proxyUrl.getPort(), url.getFile());
		}
		HttpURLConnection connection = openConnection(url, method);

		//If we are writing binary data, we need to use a different process
		if (localName != null && binData != null && binData.length > 0)
		{
			writeMultipart(connection, localName, binData, listener);
		}
		//Otherwise, for post requests, just write the body text
		else if (method == HttpMethod.POST || method == HttpMethod.PUT)
		{
			writeBody(connection, paramStr);
		}

		// The returned stream is already fully buffered and the connection is closed by this
		// point.
		InputStream is = readResponse(connection);
		return is;
	}

	/**
	 * Convenience for performing a GET request
	 * @param baseUrl
	 * @param streamParser
	 * @return
	 * @throws IOException
	 * @throws AldeVexException
	 */
	public <T extends BaseResponse> T getParsed(String baseUrl, StreamParser<T> streamParser) throws IOException, AldeVexException
	{
		return requestParsed(baseUrl, (Map<String, String>)null, HttpMethod.GET, streamParser);
	}

	/**
	 * Convenience for performing a GET request
	 * @param baseUrl
	 * @param data
	 * @param streamParser
	 * @return
	 * @throws IOException
	 * @throws AldeVexException
	 */
	public <T extends BaseResponse> T getParsed(String baseUrl, Map<String, String> data, StreamParser<T> streamParser) throws IOException, AldeVexException
	{
		return requestParsed(baseUrl, data, HttpMethod.GET, streamParser);
	}

	/**
	 * Perform a URL request using the given method. Upon success, an input
	 * stream is returned for the data returned by the server. If the request
	 * was not successful, an exception is thrown.
	 * @param baseUrl
	 *            The base URL to use
	 * @param data
	 *            The data to set as content for this request.
	 * @param method
	 *            The HTTP method to use
	 * @param streamParser
	 *            The StreamParser to use to parse the response data
	 * @return The parsed BaseResponse object
	 * @throws IOException
	 * @throws AldeVexException
	 */
	public <T extends BaseResponse> T requestParsed(String baseUrl, Map<String, String> data, HttpMethod method,
									 StreamParser<T> streamParser) throws IOException, AldeVexException
	{
		InputStream is = request(baseUrl, data, method);
		T response = parseStream(is, streamParser);
		return response;
	}

	/**
	 * Perform a JSON request using the given method.
	 * @param baseUrl
	 *            The base URL to use
	 * @param data
	 *            The data to set as content for this request.
	 * @param method
	 *            The HTTP method to use
	 * @param streamParser
	 *            The StreamParser to use to parse the response data
	 * @return The parsed BaseResponse object
	 * @throws IOException
	 * @throws AldeVexException
	 */
	public <T extends BaseResponse> T requestJson(String baseUrl, JsonObject data, HttpMethod method,
										   StreamParser<T> streamParser) throws IOException, AldeVexException
	{
		// The JSON text is sent as the body as is; its Content-Type header still comes from this
		// service's content type, so a form service sends JSON labelled as form data.
		InputStream is = requestFull(baseUrl, data.toString(), method, null, null, null);
		T response = parseStream(is, streamParser);
		return response;
	}

	/**
	 * Convenience method for performing a POST with the specified file parameter name and data
	 * @param baseUrl
	 * @param localName
	 * @param binData
	 * @param streamParser
	 * @return
	 * @throws IOException
	 * @throws AldeVexException
	 */
	public <T extends BaseResponse> T uploadParsed(String baseUrl, String localName, byte[] binData,
									StreamParser<T> streamParser, ProgressListener listener) throws IOException, AldeVexException
	{
		InputStream is = upload(baseUrl, localName, binData, listener);
		T response = parseStream(is, streamParser);
		return response;
	}

	/**
	 * Parses the given stream and returns the resultant BaseResponse
	 * @param is
	 * @param streamParser
	 * @return The parsed response, or null if the stream is null
	 * @throws IOException
	 */
	public <T extends BaseResponse> T parseStream(InputStream is, StreamParser<T> streamParser) throws IOException, AldeVexException
	{
		T response = null;

		// A null stream means a 304 response, so callers get null rather than a parsed object.
		if (is != null)
		{
			response = streamParser.parse(is);
		}

		return response;
	}

	/**
	 * Opens an HTTP url connection to the specified url with the specified method.
	 * addHeaders(), attachCookies() and configure() will be called before returning this connection.
	 * @param url
	 * @param method
	 * @return
	 * @throws IOException
	 */
	protected HttpURLConnection openConnection(URL url, HttpMethod method) throws IOException {
		HttpURLConnection connection = null;

		if (MapLegendHelper.isProxyEnabled())
		{
			Timber.d("Using proxy: " + MapLegendHelper.getProxyDescription());
			connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(MapLegendHelper.getProxyHost(), MapLegendHelper.getProxyPort())));
			// A plain http URL yields a non-HTTPS connection here, which keeps the default socket
			// factory.
			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(MapLegendHelper.getSslSocketFactory());
			}
		} else {
			connection = (HttpURLConnection) url.openConnection();
		}

		connection.setReadTimeout(30000);
		connection.setConnectTimeout(30000);
		connection.setRequestMethod(method.toString());
		connection.setDoInput(true);
		if (method == HttpMethod.POST || method == HttpMethod.PUT)
		{
			connection.setDoOutput(true);
		}
		// Headers are added before cookies and configure(), so a subclass can override either in
		// configure().
		addHeaders(connection);
        attachCookies(connection);
		configure(connection);

		Timber.d("Url: " + method.toString() + " " + url.toString());

		return connection;
	}

	/**
	 * Prepares an HTTPUrlConnection for uploading a file with a local file name.
	 * @param connection
	 * @param localName
	 * @param binData The binary file data to send
	 * @throws IOException
	 */
	protected void writeMultipart(HttpURLConnection connection, String localName, byte[] binData,
								  ProgressListener listener) throws IOException
	{
		if (connection != null)
		{
			// Uploads get four times the normal 30 second timeouts, since the file body can take
			// long to send.
			connection.setReadTimeout(120000);
			connection.setConnectTimeout(120000);

			connection.setRequestProperty("Connection", "Keep-Alive");
			// A chunk length of -1 lets the connection pick its default chunk size, so the body
			// need not be buffered in memory to learn its length.
			connection.setChunkedStreamingMode(-1);

			// The millisecond clock is used both as the boundary and the file name, e.g.
			// "----1700000000000" and "1700000000000.jpg".
			String boundaryId = System.currentTimeMillis() + "";
			String boundary = "----"+boundaryId;
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			String lineEnd = "\r\n";
			String hyphens = "--";
			String preField = hyphens + boundary + lineEnd;
			String preData =
					"Content-Disposition: form-data;name=\"" + localName +
							"\"; filename=\"" + boundaryId + ".jpg\"" + lineEnd;
			String postData = hyphens + boundary + hyphens + lineEnd;

			DataOutputStream stream = new DataOutputStream(connection.getOutputStream());
			stream.writeBytes(preField);
			stream.writeBytes(preData);
			stream.writeBytes("Content-Type: image/jpeg" + lineEnd + lineEnd);
			int fs = 0; //Current amount of bytes written
			ByteArrayInputStream bis = new ByteArrayInputStream(binData);
			byte[] buffer = new byte[4096];
			int read = -1;
			while ((read = bis.read(buffer)) != -1) {
				fs += read;
				stream.write(buffer, 0, read);
				if (listener != null) {
					// Progress goes from just above 0 to 1.0 in 4096-byte steps; an empty array
					// never reaches this loop.
					listener.onProgress((double)fs/(double) binData.length);  //progress
				}
			}
			stream.writeBytes(lineEnd);
			stream.writeBytes(postData);
			stream.flush();
			stream.close();
		}
	}

	/**
	 * Prepares an HTTPUrlConnection for a POST or PUT and sets the request params in the body.
	 * @param connection
	 * @param params
	 * @throws IOException
	 */
	protected void writeBody(HttpURLConnection connection, String params) throws IOException
	{
		// The platform default charset is used, and the fixed length must match these exact bytes
		// or the write fails.
		byte[] paramsBytes = params.getBytes();
		connection.setFixedLengthStreamingMode(paramsBytes.length);
		connection.setRequestProperty("Content-Type", this.contentType.type);

		// Keep-alive is turned off below API 21.
		if (Build.VERSION.SDK_INT < 21) {
			connection.setRequestProperty("Connection", "close");
		}
		Timber.d("POST Params: " + params);
		BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
		out.write(paramsBytes);
		out.close();
	}

    /**
     * Adds correct HTTP headers to the specified http connection.
     * Always adds headers specified in BrandConfig. If headers are specified for the current
     * service object, those will be added.
     * @param con
     */
    protected void addHeaders(HttpURLConnection con) {
        // Brand headers go first and per-service headers are added after them; addRequestProperty
        // keeps both values when a name repeats.
        Map<String, String> headers = BrandConfig.getInstance().getHeaders(con);

        for(Map.Entry<String, String> entry : headers.entrySet()) {
            Timber.d("Header: " + entry.getKey() + " : <hidden>");
            con.addRequestProperty(entry.getKey(), entry.getValue());
        }

        if (this.headers != null && this.headers.size() > 0)
        {
            for(Map.Entry<String, String> entry : this.headers.entrySet()) {
                Timber.d("Header: " + entry.getKey() + " : <hidden>");
                con.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    protected void attachCookies(HttpURLConnection con) {
        if (con != null) {
            URI uri = null;
            try {
                uri = con.getURL().toURI();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            // If the URL cannot be turned into a URI, a null URI is passed on to the cookie jar.
            String cookie = cookieJar.getCookie(uri);
            // The null check is already covered by TextUtils.isEmpty.
            if (cookie != null && !TextUtils.isEmpty(cookie)) {
                Timber.d("Header: Cookie : <hidden>");
                con.setRequestProperty("Cookie", cookie);
            }
        }
    }

    protected void storeCookies(HttpURLConnection con) {
        Map<String, List<String>> headerFields = con.getHeaderFields();

        // Put cookies in cookie store
        URI uri = URI.create(String.valueOf(con.getURL()));
        try {
            cookieJar.put(uri, headerFields);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

	public enum HttpMethod {
		GET,
		POST,
		PUT,
		DELETE
	}
	/**
	 * Optional hook for modifying the HTTP connection
	 * @param connection
	 */
	protected void configure(HttpURLConnection connection)
	{

	}

	/**
	 * Reads and returns the input stream from the given HTTP connection. If the
	 * connection does not have an accepted status, an exception is thrown.
	 * @param connection
	 *            The connection with a request to be written already
	 * @return The input stream or null if the apparent status was 304
	 * @throws IOException
	 * @throws AldeVexException
	 */
	protected InputStream readResponse(HttpURLConnection connection) throws IOException, AldeVexException
	{


		// Network availability is only checked after the request body has been written.
		if(!NetworkUtils.isNetworkAvailable()) {
			throw new IOException(BaseApplication.getApp().getString(StringResources.no_internet_connection));
		}
		try
		{
			//Read the input stream and check for an error
			if (checkResponse(connection))
			{
				//Save etag before continuing
				saveEtag(connection);

                //Store cookies for next time
                storeCookies(connection);

				if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
				{
					Timber.d("Url not modified");
					return null;
				}
				else if (connection.getResponseCode() == 422) {
					// For 422 the body arrives on the error stream, and it is returned to the
					// caller as a normal response to parse.
					return HttpUtils.readAllBytes(connection.getErrorStream());
				}
				else
				{
					//We save the stream as a byte stream so that we can free up the HTTP connection as quickly as possible.
					return HttpUtils.readAllBytes(connection.getInputStream());
				}
			}

			// Reached only when the connection is null, because checkResponse throws for every
			// status it does not accept.
			return null;
		}
		finally
		{
			//We can free the connection now
			if (connection != null)
			{
				// Disconnecting is safe because each branch above has already copied the body into
				// memory.
				connection.disconnect();
			}
		}
	}

	/**
	 * Encodes the given parameters using the content type of this service
	 * @param data
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	protected String encodeParams(Map<String, String> data) throws UnsupportedEncodingException
	{
		return encodeParams(data, this.contentType);
	}

	/**
	 * Encodes the given parameters using the specified content type
	 * @param paramData
	 * @param ct
	 * @return
	 * @throws UnsupportedEncodingException
     */
	protected String encodeParams(Map<String, String> paramData, ContentType ct) throws UnsupportedEncodingException
	{
		String paramStr = "";

		if (paramData != null)
		{

			switch (ct) {

				case FORM_URL_ENCODED: {
					StringBuilder sb = new StringBuilder();
					for (Map.Entry<String, String> param : paramData.entrySet()) {
						// URLEncoder throws on a null key or value, so every map entry must be
						// non-null.
						sb.append(URLEncoder.encode(param.getKey(), "UTF-8"));
						sb.append("=");
						sb.append(URLEncoder.encode(param.getValue(), "UTF-8"));
						// A trailing "&" follows every pair and is cut once at the end, e.g.
						// {a=1,b=2} gives "a=1&b=2"; an empty map gives "".
						sb.append("&");
					}
					if (sb.length() > 0) {
						sb.deleteCharAt(sb.length() - 1);
					}

					paramStr =  sb.toString();
					break;
				}
				case JSON: {
					JsonObject request = new JsonObject();
					for (Map.Entry<String, String> param : paramData.entrySet()) {
						String key = param.getKey();
						String value = param.getValue();

						// Entries with an empty key or value are dropped from the JSON rather than
						// sent as empty strings, and both are trimmed.
						if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
							request.addProperty(param.getKey().trim(), param.getValue().trim());
						}
					}
					paramStr =  request.toString();
					break;
				}
				// Other content types produce an empty string, so their data is never sent.
				default:
					break;
			}
		}

		return paramStr;
	}


	protected boolean checkResponse(HttpURLConnection con) throws IOException, AldeVexException
	{
		boolean success = false;

		if (con != null)
		{
			int status = con.getResponseCode();

			switch (status) {
			case HttpURLConnection.HTTP_OK:
			case HttpURLConnection.HTTP_CREATED:
			case HttpURLConnection.HTTP_NOT_MODIFIED:

				success = true;
				break;
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				throw new UnauthorizedException("Response Code: " + status);
			case HttpURLConnection.HTTP_FORBIDDEN:
				throw new UnauthorizedException("Response Code: " + status);
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new NotFoundException("Response Code: " + status);
			case 422:
				success = true;
				break;
			case 500:
			case 503:
				// Server errors are mapped from the error body into an exception and thrown, never
				// returned.
				throw new ErrorMapper().map(con.getErrorStream());

			default:
				// Any other status, including 204 and redirects, fails the request.
				throw new IOException("Unknown HTTP status: " + status);
			}
		}

		return success;
	}


	/**
	 * Reads the etag from the header response (if one is found) and saves it in local storage
	 * @param con
	 */
	private void saveEtag(HttpURLConnection con)
	{
		//Only read and save the etag if we are a known resource
		if(con.getURL().toString().contains("/customers/app_resource/appvendor/"))
		{
			String etag = con.getHeaderField("ETag");
			if (etag != null)
			{
				SharedPreferences.Editor e = BaseApplication.getPreferences().edit();
				e.putString("etagHeader", etag);
				e.apply();
			}
		}
	}

}
