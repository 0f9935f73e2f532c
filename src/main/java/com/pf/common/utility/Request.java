package com.pf.common.utility;

import android.text.TextUtils;
import android.util.Pair;

import com.pf.common.cache.CachePolicies;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Describes one request: the base URL without its query, its host, flags and policies, plus
 * ordered text params and file parts. Params keep insertion order and one name may appear more
 * than once.
 */
public class Request {
	
	private String url = "";
	private String host = "";
	private String tag = "";
	
	private boolean cacheable;
	private boolean keepAlive;
	private boolean async;
	
	private CachePolicies.Policy cachePolicy;
	private CachePolicies.Policy retryPolicy;
	private Map<String, String> headers;

	private ResponseCallback callback;
	
	private final ArrayList<Pair<String, String>> params = new ArrayList<>();
	private final ArrayList<Pair<String, FilePart>> fileParts = new ArrayList<>();
	private boolean filePartFailed;
	
	/**
	 * One file field of a multipart body; contentType and fileName are written as given, even when
	 * null.
	 */
	private class FilePart {
		public byte[] data;
		public String contentType;
		public String fileName;
		
		public FilePart(byte[] data, String contentType, String fileName) {
			this.data = data;
			this.contentType = contentType;
			this.fileName = fileName;
		}
	}
	
	public static class Builder {
		private String url;
		private String tag;

		private boolean cacheable;
		private boolean keepAlive;
		private boolean async;
		
		private CachePolicies.Policy cachePolicy;
		private CachePolicies.Policy retryPolicy;
		
		private Map<String, String> headers;
		private ResponseCallback callback;

		public Builder() {}
		
		public Builder(final String url) {
			this.url = url;
		}
		
		public Request build() {
			return new Request(this);
		}
	}
	
	/**
	 * A null builder leaves url, host and tag as "". A builder made with the no-argument
	 * constructor has a null url; parseUrl then fails on it, prints the error and leaves url as
	 * "".
	 */
	public Request(Builder builder) {
		if (null != builder) {
			parseUrl(builder.url);
			tag = builder.tag;
			cacheable = builder.cacheable;
			async = builder.async;
			cachePolicy = builder.cachePolicy;
			callback = builder.callback;
			keepAlive = builder.keepAlive;
			retryPolicy = builder.retryPolicy;
			headers = builder.headers;
		}
	}
	
	/**
	 * Headers are copied into a new map only when non-empty, otherwise they stay null. Params with
	 * an empty name or value are dropped. File parts share the same FilePart objects, so their
	 * data arrays are shared with the source.
	 */
	public Request(Request req) {
		if (null != req) {
			url = req.url;
			host = req.host;
			tag = req.tag;
			
			cacheable = req.cacheable;
			async = req.async;
			cachePolicy = req.cachePolicy;
			callback = req.callback;
			keepAlive = req.keepAlive;
			retryPolicy = req.retryPolicy;
			
			if (null != req.headers && !req.headers.isEmpty()) {
				headers = new HashMap<String, String>(req.headers);
			}
			
			if (!CollectionUtils.isEmpty(req.params)) {
				for(Pair<String, String> param : req.params) {
					if (!TextUtils.isEmpty(param.first) && !TextUtils.isEmpty(param.second))
						params.add(new Pair<>(param.first, param.second));
				}
			}
			
			if (!CollectionUtils.isEmpty(req.fileParts)) {
				for(Pair<String, FilePart> arg : req.fileParts) {
					if (!TextUtils.isEmpty(arg.first) && null != arg.second)
						fileParts.add(new Pair<>(arg.first, arg.second));
				}
			}
		}
	}

	public Request(String url) {
		parseUrl(url);
	}
	
	/**
	 * Splits on "?". The part before it becomes url and each "&" pair after it becomes a param,
	 * kept only when both key and value are non-empty. Any text after a second "?" is ignored. Any
	 * exception is printed and keeps the fields set so far.
	 */
	private void parseUrl(String url) {
		try {
			if (0 != url.length()) {
				// parse and extract parameters from URL
				
				String[] paramseq = url.split("\\?");
				if(0 != paramseq.length) {
					this.url = paramseq[0];
					
					// any parameters?
					if(1 < paramseq.length) {
						String[] ps = paramseq[1].split("&");
				        for (String b : ps) {
				        	// "a=1=2" splits into three pieces and gets an empty value, so it is
				        	// dropped, as are "b=" and a bare "c".
				        	String[] kv = b.split("=");
				        	String key = kv[0];
				        	String value = "";
				        	if(2 == kv.length) {
				        		value = UpdateHandler.decodeValue(kv[1]);
				        	}
				        	if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
				        		this.params.add(new Pair<>(key, value));
				        }
					}

					// Params are added before this parse, so a base that fails here still leaves
					// url and params set while host stays "".
					URL u = new URL(paramseq[0]);
			    	host = u.getHost();	    	
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setCacheable(boolean yes) { this.cacheable = yes; }
	public boolean isCacheable() { return this.cacheable; }
	
	public void setKeepAlive(boolean yes) { this.keepAlive = yes; }
	public boolean isKeepAlive() { return this.keepAlive; }
	
	public void setRetryPolicy(CachePolicies.Policy policy) { this.retryPolicy = policy; }
	public CachePolicies.Policy getRetryPolicy() { return this.retryPolicy; }
	
	public void setAsync(boolean yes) { this.async = yes; }
	public boolean isAsync() { return this.async; }
	
	public void setCachePolicy(CachePolicies.Policy policy) { this.cachePolicy = policy; }
	public CachePolicies.Policy getCachePolicy() { return this.cachePolicy; }
	
	public ResponseCallback getCallback() {
		return this.callback;
	}
	
	public void setTag(String tag) { this.tag = tag; }
	public String getTag() { return this.tag; }
	
	public boolean hasParams() {
		return !CollectionUtils.isEmpty(params);
	}
	
	public boolean hasFileParts() {
		return !CollectionUtils.isEmpty(fileParts);
	}
	
	public boolean hasBody() {
		return hasParams() || hasFileParts();
	}

	/**
	 * The value is stored as its toString(). Calls with an empty name or a null value are ignored,
	 * and repeated names are appended, not replaced.
	 */
	public <T> void addParam(String name, T value) {
		if (!TextUtils.isEmpty(name) && null != value) {
			params.add(new Pair<>(name, value.toString()));
		}
	}
	
	public void addFile(final String name, final byte[] data, final String contentType, final String fileName) {
		if (!TextUtils.isEmpty(name) && null != data) {
			FilePart arg = new FilePart(data, contentType, fileName);
			fileParts.add(new Pair<>(name, arg));
		}
	}
	
	/**
	 * Returns the first value stored under the name, or null if there is none. Stored names are
	 * never null, because every add path rejects empty names.
	 */
	public String getParam(final String name) {
		for (Pair<String, String> p : params) {
			if (p.first.equals(name))
				return p.second;
		}
		return null;
	}
	
	/**
	 * Removes every entry with the name, not just the first.
	 */
	public void removeParam(final String name) {
		Iterator<Pair<String, String>> it = params.iterator();
		while(it.hasNext()) {
			if (it.next().first.equals(name)) {
				it.remove();
			}
		}
	}
	
	public String getUrl() { return this.url; }

	/**
	 * Host parsed from the URL, or "" if it has not been parsed.
	 */
	public String getHost() {
		return host;
	}
	
	/**
	 * Raw, unencoded "a=1&b=2" with no leading "?". Unlike buildUrl, values are not URL-encoded
	 * here.
	 */
	public String getParamString() {
		String q = "";
		if(hasParams()) {
			boolean first = true;
			for(Pair<String, String> p : params) {
				String key = p.first;
				String value = p.second;
				if (!key.isEmpty()) {
					if(first) {
						first = false;
					} else {
						q += "&";
					}
					q += key + "=" + value;
				}
			}
		}
		return q;
	}
	
	/**
	 * Writes all text parts, then all file parts, then the closing delimiter. The writer is closed
	 * at the end, so nothing more can be written through it. Returns false if file data could not
	 * be written.
	 */
	public boolean writeMultipartBody(final PrintWriter writer, final OutputStream os, final String boundary) {
		filePartFailed = false;
		
		// write text parts
		if (hasParams()) {
			for (Pair<String, String> p : params) {
				final String name = p.first;
				final String value = p.second;
				writeTextPart(writer, name, value, boundary);
			}
		}
		
		// write binary parts
		if (hasFileParts()) {
			for (Pair<String, FilePart> p : fileParts) {
				String name = p.first;
				FilePart arg = p.second;

				if(!name.isEmpty() && null != arg) {
					writeFilePart(writer, name, arg, os, boundary);
					if (filePartFailed) {
						writer.close();
						return false;
					}
				}
			}
		}
		
		// closing
		writer.append("--").append(boundary).append("--").append("\r\n").flush();
		writer.close();
		return true;
	}

	/**
	 * For name "a", value "1" and boundary "B" this writes "--B\r\nContent-Disposition: form-data;
	 * name=\"a\"\r\n\r\n1\r\n".
	 */
	private void writeTextPart(final PrintWriter writer, final String name, final String value, final String boundary) {
		try {
			writer.append("--").append(boundary).append("\r\n");
			writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append("\r\n");
			writer.append("\r\n");
			writer.append(value).append("\r\n");
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void writeFilePart(final PrintWriter writer, final String name, final FilePart arg, final OutputStream os, final String boundary) {
		try {
			writer.append("--" + boundary).append("\r\n");
			writer.append("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + arg.fileName + "\"").append("\r\n");
			writer.append("Content-Type: " + arg.contentType).append("\r\n");
			writer.append("\r\n");
			// Flushing the headers before raw bytes go to os keeps them in order when the writer
			// and os wrap the same stream.
			writer.flush();

			try {
				os.write(arg.data);
				// The CRLF ends the file data before the next boundary line.
				os.write("\r\n".getBytes());
				os.flush();
			} catch (IOException e) {
				filePartFailed = true;
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String buildUrl() {
		String q = "";

		if(!"".equals(url))
			q = url;
		
		if(hasParams()) {
			boolean first = true;
			for(Pair<String, String> p : params) {
				String key = p.first;
				String value = p.second;
				if (!key.isEmpty()) {
					if(first) {
						first = false;
						q += "?";
					} else {
						q += "&";
					}
					try {
						value = URLEncoder.encode(value, "UTF-8").replaceAll("\\+", "%20");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					q += key + "=" + value;
				}
			}
		}
		
		return q;
	}

	/**
	 * Returns the stored map itself, which may be null.
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}
	
	public interface ResponseCallback {
		void onComplete(NetTask.HttpResponse response);
	}
}
