package com.aldevex.http;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;
import com.aldevex.util.CancelHandle;
import com.aldevex.util.MapLegendHelper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import timber.log.Timber;

/**
 * Base class for executing web service calls. Provides functionality for asynchronous
 * execution, canceling, and parsing various types of responses.
 * @param <ParamType> The data type for the parameter that will be passed into buildParams()
 * @param <RawDataType> The data type for the raw data returned from parseResponse()
 * @param <ProgressType> The data type for progress reporting
 * @param <ResultType> The final data type for the result
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class BaseWebService<ParamType, RawDataType, ProgressType, ResultType> extends AsyncTask<ParamType, ProgressType, ResultType>
{
	/**
	 * The HTTP methods supported by the web service
	 */
	protected enum HttpMethod
	{
		GET, POST
	}

	private String baseUrl;
	private Exception error;
	private HttpMethod method;
	private String clientVersionHeader = "";
	private String clientVersion = "";
	private String userAgent = "";
	private CancelHandle cancelHandle;

	/**
	 * Constructor
	 */
	public BaseWebService()
	{
		this.method = HttpMethod.POST;
		BrandConfig config = BrandConfig.getInstance();
		this.clientVersion = config.getString("mraDefaultClientVersion");
		this.clientVersionHeader = config.getString("mraClientVersionHeader");
		this.userAgent = config.getString("mraUserAgent");
	}

	public void setMethod(HttpMethod method)
	{
		this.method = method;
	}
	
	protected ResultType run(String baseUrl, String paramStr, HttpMethod method) throws Exception
	{	
		URL url = buildUrl(baseUrl, paramStr, method);
		Timber.d("Url: " + url.toString());
		Timber.d("Parameters: " + paramStr);
		HttpURLConnection con = openConnection(url, method);
		InputStream stream = null;
		RawDataType rawData = null;
		ResultType result = null;
		try
		{
			applyHeaders(con);
			
			//Write content if this is a POST
			if (!this.isAborted() && method == HttpMethod.POST)
			{
				writeBody(con, paramStr);
			}
			
			//Read the content if we weren't aborted
			if (!this.isAborted())
			{
				//Get the stream
				stream = con.getInputStream();
				
				//Check the response and abort if necessary
				if (checkStatus(con))
				{
					//Convert the stream to a raw data object
					rawData = parseResponse(con, stream);
					
					//Convert raw data to the final result object
					if (!this.isAborted() && rawData != null)
					{
						// A null raw result is not converted and gives a null result with no
						// error, so onSuccess receives null.
						result = convert(rawData);
					}
				}
			}
		}
		finally
		{
			if (con != null)
			{
				Timber.d("Closing web service connection");
				con.disconnect();
			}
		}

		return result;
	}
	
	public void setBaseUrl(String url)
	{
		this.baseUrl = url;
	}

	/**
	 * Returns the URL for this service
	 * @return
     */
	public String getBaseUrl() {
		return this.baseUrl;
	}

	/**
	 * Sets an external cancel handle that can be used to check rather or not the web service has been canceled. The implementation
	 * must periodically check this (using the isCancelled() method) so it can know to
	 * abort any asynchronous operations and prevent the result callback from being called.
	 * @param cancelHandle
	 */
	public void setCancelHandle(CancelHandle cancelHandle)
	{
		this.cancelHandle = cancelHandle;
	}
	
	/**
	 * Executes this service in the current thread and returns the result
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public ResultType executeSync(ParamType param) throws Exception
	{
		// This runs on the calling thread, skipping onPostExecute, so neither onSuccess nor
		// onError is called; errors caught inside are thrown to the caller.
		ResultType result = this.doInBackground(param);
		if (error != null)
		{
			throw error;
		}
		return result;
	}

	@Override
	protected ResultType doInBackground(ParamType... params)
	{
		ParamType param0 = null;
		if (params != null && params.length > 0)
		{
			param0 = params[0];
		}
		
		// buildParams runs outside the try, so an exception there is not stored and is not routed
		// to onError.
		String paramStr = buildParams(param0);
		
		try
		{
			prepare(params);
			return run(this.baseUrl, paramStr, this.method);
		}
		catch (Exception e)
		{
			Timber.e(e, "Error calling web service");
			// Only the last error is kept, and onPostExecute checks it before the result, so an
			// error always wins over a result.
			error = e;
		}

		return null;
	}

	/**
	 * Prepares the service to run asynchronously.
	 * Usually, this is for validation and can throw an exception
	 * to prevent the doInBackground() from running
	 * @param params
	 */
	protected void prepare(ParamType... params) throws Exception
	{
		
	}

	@Override
	protected void onCancelled()
	{
		//Route on to the result version of our method so we really only
		//have to implement that
		this.onCancelledResult(null);
	}

	@Override
	protected void onCancelled(ResultType result)
	{
		onCancelledResult(result);
	}

	@Override
	protected void onPostExecute(ResultType result)
	{
		if (error != null)
		{
			onError(error);
		}
		else
		{
			onSuccess(result);
		}
	}
	
	/**
	 * Returns true if this service has been aborted. If an external cancel handle was specified,
	 * that will be used for checking if the service was cancelled. Otherwise, the internal cancel
	 * state set by AsyncTask.cancel() will be used.
	 * @return
	 */
	protected boolean isAborted()
	{
		// With an external handle set, AsyncTask.cancel() is ignored by these checks.
		return (this.cancelHandle != null) ? this.cancelHandle.isCancelled() : this.isCancelled();
	}

	/**
	 * Builds the URL for the web service call. For GET requests the parameter string
	 * is appended as the query.
	 * @param url
	 * @param paramStr
	 * @param method
	 * @return The URL to call
	 * @throws MalformedURLException
	 */
	protected URL buildUrl(String url, String paramStr, HttpMethod method) throws MalformedURLException {
		URL requestUrl = null;

		// Unlike BaseHttpService, an empty but non-null paramStr still adds a bare "?".
		if (method == HttpMethod.GET && paramStr != null) {
			//For GETs, we need to append the URL with the query data (which is in the paramStr)
			requestUrl = new URL(url + "?" + paramStr);
		} else {
			requestUrl = new URL(url);
		}

		//If we are using the proxy servlet, then replace the url with
		//our proxy servlet url
		if (BaseApplication.isProxyServletEnabled())
		{
			//Get the base url (contains host and port)
			URL proxyUrl = new URL(BaseApplication.getProxyServletUrl());

			//Build the new proxy url by adding the proxy file path to its base url
			requestUrl = new URL(proxyUrl.getProtocol(),  proxyUrl.getHost(), proxyUrl.getPort(), requestUrl.getFile());
		}

		return requestUrl;
	}

	protected HttpURLConnection openConnection(URL url, HttpMethod m) throws IOException {
		HttpURLConnection con = null;

		//Open the HTTP connection
		if (MapLegendHelper.isProxyEnabled()) {
			Timber.d("Using proxy: " + MapLegendHelper.getProxyDescription());
			// The SSL socket factory is only applied to https connections.
			con = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(MapLegendHelper.getProxyHost(), MapLegendHelper.getProxyPort())));
			if (con instanceof HttpsURLConnection) {
				((HttpsURLConnection)con).setSSLSocketFactory(MapLegendHelper.getSslSocketFactory());
			}
		} else {
			con = (HttpURLConnection) url.openConnection();
		}
		con.setRequestMethod(m.toString());
		con.setDoInput(true);
		con.setReadTimeout(30000);
		con.setConnectTimeout(30000);
		if (m == HttpMethod.POST) {
			con.setDoOutput(true);
		}
		// Each call closes its connection and does not reuse it.
		con.setRequestProperty("Connection", "close");

		return con;
	}

	protected void applyHeaders(HttpURLConnection con) {
		if (!TextUtils.isEmpty(userAgent)) {
			con.setRequestProperty("User-Agent", userAgent);
		}

		if (!TextUtils.isEmpty(clientVersion)) {
			// The header name comes from brand config; if it is empty while a version is set,
			// setRequestProperty throws.
			con.setRequestProperty(clientVersionHeader, clientVersion);
		}

		// Brand headers are applied last and replace any User-Agent or client version set above.
		BrandConfig.getInstance().applyHeaders(con);
	}

	protected void writeBody(HttpURLConnection con, String paramStr) throws IOException {
		//Set the body if this is a POST
		byte[] paramData = paramStr.getBytes();
		con.setFixedLengthStreamingMode(paramData.length);
		BufferedOutputStream bos = new BufferedOutputStream(con.getOutputStream());
		bos.write(paramData);
		bos.close();
	}

	/**
	 * Checks the response code and throws an exception if this was
	 * an unsuccessful response.
	 * @param con
	 * @return true if the response code is a 2xx code
	 * @throws Exception if not successful
     */
	protected boolean checkStatus(HttpURLConnection con) throws Exception {
		int resp = con.getResponseCode();
		//Make sure this is a 200 response, otherwise don't parse it
		if (resp / 100 != 2)
		{
			throw new Exception("Web service returned error response code " + resp);
		}

		return true;
	}

	/**
	 * Encodes and appends a URL parameter. Handles UTF-8
	 * encoding and separates the last param by the URL separator.
	 * @param sb
	 * @param key
	 * @param value
     */
	protected void appendParam(StringBuilder sb, String key, String value) {
		try {
			String encodedKey = URLEncoder.encode(key, "UTF-8");
			String encodedValue = URLEncoder.encode(value, "UTF-8");

			if (sb.length() > 0) {
				sb.append('&');
			}

			sb.append(encodedKey);
			sb.append('=');
			sb.append(encodedValue);
		} catch (UnsupportedEncodingException e) {
			// On failure the pair is left out, and the key and value are written to the log
			// unencoded.
			Timber.e("Unsupported encoding type for URL parameter: " + key + "=" + value);
		}
	}

	// ==========================================================================================
	// NOTE: Override these methods in concrete implementations
	// ==========================================================================================

	/**
	 * Builds and returns the URL parameter string from the given web service call parameter
	 * @param param The parameter passed into doInBackground()
	 * @return
     */
	protected abstract String buildParams(ParamType param);

	/**
	 * Called to parse the response from the web service call.
	 * @param con The HTTP connection being used for the call. Useful for checking the response
	 *            code or reading headers.
	 * @param stream The stream being read from to retrieve the request result. A common thing
	 *               to do is read the data from the stream directly into a byte array for
	 *               processing.
	 * @return The raw data result in the caller-desired format.
	 * @throws IOException
	 */
	protected abstract RawDataType parseResponse(HttpURLConnection con, InputStream stream) throws IOException;

	/**
	 * Called after the raw data retrieved with parseResponse() is good and should be
	 * converted.
	 * @param rawData
	 * @return
	 * @throws Exception An exception can be thrown to abort the web service call and be
	 * passed to the onError() handler.
	 */
	protected abstract ResultType convert(RawDataType rawData) throws Exception;

	/**
	 * Called when this web service has been canceled
	 * @param result Contains the result, if one was reached
	 */
	protected abstract void onCancelledResult(ResultType result);

	/**
	 * Called when this web service has successfully completed and resulted in the specified result
	 * @param result
	 */
	protected abstract void onSuccess(ResultType result);

	/**
	 * Called if an error occurred preparing or running the web service
	 * @param error The error
	 */
	protected abstract void onError(Exception error);
}
