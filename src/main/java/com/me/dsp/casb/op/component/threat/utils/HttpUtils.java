/*
 * Wraps HttpURLConnection in a small request builder (HttpClient) and an immutable response holder
 * (HttpResult). A caller builds an HttpClient with a URL and method, adds parameters and headers,
 * and calls send(). send() puts the parameters in the query string for GET or in the body for
 * POST, and routes through an HTTP proxy when proxy settings exist. It applies the timeout and
 * headers, then reads the status, headers and, on 2xx only, the body, either as text or into a
 * file. Failures are logged, not thrown, so send() can return null.
 */
package com.me.dsp.casb.op.component.threat.utils;

import com.manageengine.ads.fw.proxy.ProxyHandler;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class HttpUtils {
	private static final Logger LOGGER = Logger.getLogger("CPLogger");
	public static final String GET = "GET";
	public static final String POST = "POST";
	
	/**
	 * For example, 200 and 204 count as success, while 199, 301 and 404 do not.
	 */
	public static boolean isSuccess(final int status) {
		/*
		 * Successful 2xx
		 */
		return status >= 200 && status < 300;
	}

	public static class HttpClient {
		private String urlStr;
		private String type;
		/**
		 * Used as the GET query or the POST body; HashMap order is unspecified, and adding a name
		 * again replaces its earlier value.
		 */
		Map<String, String> parameters = new HashMap<>();
		Map<String, String> headers = new HashMap<>();
		/**
		 * 120000 ms, used as both the connect timeout and the read timeout.
		 */
		private int timeOut = 2 * 60 * 1000;
		private HttpURLConnection connection;
		private HttpResult httpResult;
		private boolean fileResponse = false;
		private File folderPath;
		private String fileName;

		public HttpClient(final String urlStr, final String type) {
			this.urlStr = urlStr;
			this.type = type;
		}

		/**
		 * The value is stored via toString(), so a null value throws NullPointerException; adding
		 * a name again replaces its earlier value.
		 */
		public void addHeader(final String headerName, final Object headerValue) {
			headers.put(headerName, headerValue.toString());
		}

		public void setTimeOut(final int timeOut) {
			this.timeOut = timeOut;
		}

		/**
		 * Returns this for chaining, and switches readResponseContent to write the body to disk.
		 */
		public HttpClient fileResponse(final File folderPath, final String fileName) {
			this.folderPath = folderPath;
			this.fileName = fileName;
			this.fileResponse = true;
			return this;
		}

		public void addParam(final String paramName, final Object paramValue) {
			parameters.put(paramName, paramValue.toString());
		}

		/**
		 * Must run after the connection is opened and before it connects, because request
		 * properties cannot be set once connected.
		 */
		public void setConnHeaders() {
			for (final Map.Entry<String, String> entry : headers.entrySet()) {
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}

		/**
		 * Each pair is URL-encoded as UTF-8 and the trailing '&' is cut, e.g. {a="x y"} gives
		 * "a=x+y". An empty map gives "".
		 */
		public String getParamsString() throws UnsupportedEncodingException {
			final StringBuilder result = new StringBuilder();
			for (final Map.Entry<String, String> entry : parameters.entrySet()) {
				result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				result.append("&");
			}
			return (result.length() > 0) ? result.substring(0, result.length() - 1) : result.toString();
		}

		/**
		 * Any exception is logged and swallowed, so callers must check the result for null before
		 * using it.
		 */
		public HttpResult send() {
			String proxyHost = null;
			String proxyPort = null;
			try {
				if (this.type.equals(GET) && !parameters.isEmpty()) {
					urlStr += "?" + getParamsString();
				}
				URL url = new URL(urlStr);
				JSONObject proxySettings = ProxyHandler.getProxySettings();
				// A proxy is used only when the settings object has at least one key, and it must
				// then hold SERVER_NAME and a numeric PORT.
				if (proxySettings.length() > 0) {
					proxyHost = proxySettings.optString("SERVER_NAME", null);
					proxyPort = proxySettings.optString("PORT", null);
					final int proxyPortInt = Integer.parseInt(proxyPort);
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPortInt));
					connection = (HttpURLConnection) url.openConnection(proxy);
				} else {
					connection = (HttpURLConnection) url.openConnection();
				}
				// The order matters: method, timeouts and headers must be set before
				// flushPostParams opens the output stream, which connects, and getResponse then
				// reads the reply.
				connection.setRequestMethod(type);
				connection.setConnectTimeout(timeOut);
				connection.setReadTimeout(timeOut);
				setConnHeaders();
				flushPostParams();
				httpResult = getResponse();
			} catch (Exception e) {
				// Proxy details are added to the log only when a proxy was configured and the
				// connection actually used it.
				if ((proxyHost != null) && (connection != null) && connection.usingProxy()) {
					LOGGER.log(Level.INFO, "Http error : proxy - {0}:{1} - UsingProxy - {2} ",
							new Object[] { proxyHost, proxyPort, connection.usingProxy() });
				}
				LOGGER.log(Level.INFO, "Http error msg : ", e);
			} finally {
				// Runs after getResponse has fully read the body, so disconnecting frees the
				// socket without losing data.
				if (connection != null) {
					connection.disconnect();
				}
			}
			// response bodies may carry tokens, so only the status is logged
			LOGGER.log(Level.FINE, "Http response status :{0}", httpResult != null ? httpResult.getStatus() : null);
			return httpResult;
		}

		/**
		 * Only for POST: setDoOutput must be true before getOutputStream, and the body is the same
		 * encoded string getParamsString builds.
		 */
		private void flushPostParams() throws IOException {
			if (this.type.equals(POST)) {
				connection.setDoOutput(true);
				try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
					connection.setInstanceFollowRedirects(false);
					final String paramStr = getParamsString();
					LOGGER.log(Level.FINE, "Http paramStr :: {0}", paramStr);
					out.writeBytes(paramStr);
					out.flush();
				}
			}
		}

		/**
		 * getResponseCode returns error statuses without throwing. For non-2xx replies the content
		 * stays "", while the status and headers are still returned.
		 */
		private HttpResult getResponse() throws IOException {
			String responseStr = "";
			int statusCode = connection.getResponseCode();
			Map<String, List<String>> resHeaders = connection.getHeaderFields();
			if (HttpUtils.isSuccess(statusCode)) {
				responseStr = readResponseContent();
			}
			return new HttpResult(responseStr, statusCode, resHeaders);
		}

		private String readResponseContent() throws IOException {
			try (InputStream in = connection.getInputStream()) {
				// In file mode the body's bytes are copied to folderPath/fileName, replacing any
				// existing file, and the content returned is the file name, not the body.
				if (fileResponse) {
					try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
							new FileOutputStream(new File(folderPath, fileName)))) {
						IOUtils.copy(in, bufferedOutputStream);
					}
					return fileName;
				} else {
					// Decoded with the platform default charset, not with any charset the response
					// declares.
					return IOUtils.toString(in, Charset.defaultCharset());
				}
			}
		}

	}

	/**
	 * The content is the body text for 2xx replies, the file name in file mode, and "" for any
	 * other status.
	 */
	public static class HttpResult {
		private String content;
		private int status;
		private Map<String, List<String>> headers;

		public HttpResult(String content, int status, Map<String, List<String>> headers) {
			this.content = content;
			this.status = status;
			this.headers = headers;
		}

		@Override
		public String toString() {
			// Includes the content, so for non-2xx replies it shows only the status.
			return "status:" + status + ",content:" + content;
		}

		public String getContent() {
			return content;
		}

		public int getStatus() {
			return status;
		}

		public boolean isSuccess() {
			return HttpUtils.isSuccess(status);
		}

		/**
		 * Returns the List<String> of values for that header, typed as Object, or null when the
		 * header is absent.
		 */
		public Object getHeader(String headerName) {
			return headers.get(headerName);
		}
	}
}
