/*
 * Builds request URLs and queues Volley GsonRequests whose JSON replies are parsed into the given
 * response classes and passed to the caller's listeners. Search URLs are made from a base URL, a
 * fixed path and the request's own query parameters. List-item and company URLs arrive whole and
 * are re-escaped by getCleanUrlString. Feedback URLs join the domain root to a hand-built query
 * whose free-text values go through getUtf8String. Every request carries the headers from
 * getHeaders and runs on the queue passed to the constructor.
 */
package com.raldefen.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.raldefen.activity.ActivityUtil;
import com.raldefen.domain.RaldefenRequest;
import com.raldefen.domain.CompanyResponse;
import com.raldefen.domain.ListItemResponse;
import com.raldefen.domain.SearchResponse;
import com.raldefen.util.GsonRequest;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class RaldefenApi {

	private static final String MOBILE_VALUE = "true"; //$NON-NLS-1$
	private static final String MOBILE = "mobile"; //$NON-NLS-1$
	private static final String FEEDBACK = "/users.pl"; //$NON-NLS-1$
	private static final String SEARCH = "/search/search_visual.cgi"; //$NON-NLS-1$

	private static final String TAG = RaldefenApi.class.getSimpleName();
	
	private transient final RequestQueue queue;
	
	public RaldefenApi(final RequestQueue queue) {
		this.queue = queue;
	}

	/**
	 * Returns a new, empty, mutable map on each call, so each request gets its own header map.
	 */
	Map<String, String> getHeaders() {
		return new HashMap<String, String>();
	}
	
	public void search(final RaldefenRequest raldefenRequest, final Response.Listener<SearchResponse> responseCallback, 
			final Response.ErrorListener errorCallback) {
				  
		final String url = raldefenRequest.getBaseUrl();
		
		final Uri.Builder builder =	Uri.parse(url + SEARCH).buildUpon();
		
		final Map<String, String> params = raldefenRequest.getQueryParams();
		
		// Parameters are appended in the order the request's map iterates them.
		for (final Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getValue() != null) {
				builder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		}
		
		// Added after the request's own parameters. appendQueryParameter encodes each key and
		// value; a null value leaves its parameter out rather than sending "null".
		builder.appendQueryParameter(MOBILE, MOBILE_VALUE);

		Log.i(TAG, builder.toString());
		
		final Request<SearchResponse> req = 
			new GsonRequest<SearchResponse>(builder.toString(), SearchResponse.class, getHeaders(),
			    		responseCallback, errorCallback);	    
		
		// A 5000 ms timeout, zero retries and a backoff multiplier of 1 mean a search is tried
		// once and fails after five seconds without a reply.
		req.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
	    queue.add(req); 
		
	}	

	public void getListItems(final String urlStr, final Response.Listener<ListItemResponse> responseCallback, 
			final Response.ErrorListener errorCallback) {
				  
		// re-encode the URL so that its special characters are escaped

		final String cleanUrlStr = getCleanUrlString(urlStr);

		// The Uri round trip leaves the cleaned string as is; no query parameters are added here.
		final Uri.Builder builder = Uri.parse(cleanUrlStr).buildUpon();
		
		final Request<ListItemResponse> req = 
			new GsonRequest<ListItemResponse>(builder.toString(), ListItemResponse.class, getHeaders(),
			    		responseCallback, errorCallback);	    		
		
	    queue.add(req); 
		
	}

	public void getCompany(final String urlStr, final Response.Listener<CompanyResponse> responseCallback, 
			final Response.ErrorListener errorCallback) {
				  
		// re-encode the URL so that its special characters are escaped

		final String cleanUrlStr = getCleanUrlString(urlStr);

		final Uri.Builder builder = Uri.parse(cleanUrlStr).buildUpon();
		
		final Request<CompanyResponse> req = 
			new GsonRequest<CompanyResponse>(builder.toString(), CompanyResponse.class, getHeaders(),
			    		responseCallback, errorCallback);	    		
		
	    queue.add(req); 
		
	}
	
	public void submitFeedback(final Context context, final String name, final String email, final String comments, 
			final Response.Listener<Void> responseCallback, final Response.ErrorListener errorCallback) {
		
		final String rootUrl = ActivityUtil.getDomainRootUrl(context) + FEEDBACK;
		
		
		// A HashMap, so the order of pairs in the query follows its iteration and is not fixed.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("feedback_comment", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("type", "2"); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("action", "SendFeedback"); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("coid", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("company", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("x", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("y", "2"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Only the three user-entered values are encoded; the fixed values above hold nothing that
		// needs escaping.
		params.put("feedback_name", getUtf8String(name)); //$NON-NLS-1$
		params.put("feedback_email", getUtf8String(email)); //$NON-NLS-1$
		params.put("feedback_details", getUtf8String(comments)); //$NON-NLS-1$
		
		final StringBuilder queryStr = new StringBuilder();
		// The first pair gets "?" and each later one "&", giving a query such as
		// "?type=2&x=1&...".
		for (final Map.Entry<String, String> param : params.entrySet()) {
			if (queryStr.length() == 0) {
				queryStr.append("?");
			} else {
				queryStr.append("&");
			}
			queryStr.append(param.getKey()).append("=").append(param.getValue());
		}
		
		final String url = rootUrl + queryStr.toString();

		// Uri.parse does not re-encode, so the pre-encoded values pass through unchanged.
		final Uri.Builder builder = Uri.parse(url).buildUpon();

		
		final Request<Void> req = 
			new GsonRequest<Void>(builder.toString(), Void.class, getHeaders(),
			    		responseCallback, errorCallback);	    		
		
	    queue.add(req); 
		
	}
	
	/**
	 * Uses form encoding: spaces become "+", and "a b&c" becomes "a+b%26c". Java always supports
	 * UTF-8, so the catch is not expected to run.
	 */
	private static String getUtf8String(final String value) {

		try {

			return URLEncoder.encode(value, "utf-8"); //$NON-NLS-1$

		} catch (final UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	/**
	 * Splitting the URL and rebuilding it with the multi-argument URI constructor quotes illegal
	 * characters; toASCIIString also escapes non-ASCII. For example, "/a b" becomes "/a%20b". The
	 * constructor quotes every '%' as well, so escapes already in the URL are put back ("%2520"
	 * becomes "%20" again). Bad input surfaces as an unchecked IllegalStateException.
	 */
	private static String getCleanUrlString(final String urlStr) {
		
		try {
			
			// getPort returns -1 when the URL names no port, and the URI constructor takes -1 to
			// mean the port is undefined.
			final URL url = new URL(urlStr);
			final URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),
					url.getPath(), url.getQuery(), url.getRef());
			return uri.toASCIIString().replaceAll("%25([0-9A-Fa-f]{2})", "%$1");
			
		} catch (final MalformedURLException e) {
		
			throw new IllegalStateException(e.getMessage(), e);
			
		} catch (final URISyntaxException e) {
		
			throw new IllegalStateException(e.getMessage(), e);
		
		}

	}

}
