package com.raldefen.util;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Custom generic class to use Google GSON parser as a Request-Response handler.
 *
 * @param <T> the Expected class...
 */
public class GsonRequest<T> extends Request<T> {

    private final static String TAG = GsonRequest.class.getSimpleName();

    private static final boolean SHOW_RAW_RESPONSE = true;

    /**
     * Exactly one of clazz and type is set by each constructor; parseNetworkResponse uses type
     * whenever it is non-null.
     */
    private final Gson gson = new Gson();
    private final Type type;
    private final Class<T> clazz;
    private final Map<String, String> params;
    private final Map<String, String> headers;

    private final Response.Listener<T> listener;

    /**
     * Construct new Request object...
     * 
     * Make a GET request and return a parsed object from JSON.
     *
     * @param url URL of the request to make
     * @param clazz Relevant class object, for Gson's reflection
     * @param headers Map of request headers
     * @param listener The listener ; returns the parser 'T' when complete
     * @param errorListener The error listener (similar to 'ErrorCallback')
     */
    public GsonRequest(String url, Class<T> clazz, Map<String, String> headers,
            Response.Listener<T> listener, Response.ErrorListener errorListener) {
    	
        // This is the only public constructor; the Type and POST variants can be created only from
        // inside this class.
        super(Method.GET, url, errorListener);
        
        this.clazz = clazz;
        this.type = null;
        this.headers = headers;
        this.listener = listener;
        this.params = null;
    }

    /**
     * 
     * Make a GET request and return a parsed object from JSON.
     *
     * @param url URL of the request to make
     * @param type TypeToken
     * @param headers Map of request headers
     * @param listener The listener ; returns the parser 'T' when complete
     * @param errorListener The error listener (similar to 'ErrorCallback')
     */
    private GsonRequest(String url, Type type, Map<String, String> headers, 
    		Response.Listener<T> listener, Response.ErrorListener errorListener) {
    	
        super(Method.GET, url, errorListener);
        
        this.clazz = null;
        this.type = type;
        this.headers = headers;
        this.listener = listener;
        this.params = null;
    }

    /**
     * Construct new Request object...
     * 
     * Make a POST request with parameters and return a parsed object from JSON.
     *
     * @param url URL of the request to make
     * @param postData Post data parameters
     * @param clazz Relevant class object, for Gson's reflection
     * @param headers Map of request headers
     * @param listener The listener ; returns the parser 'T' when complete
     * @param errorListener The error listener of the response (similar to 'ErrorCallback')
     */
    private GsonRequest(String url, Map<String, String> postData, Class<T> clazz, 
    		Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener) {
    	
        // The POST constructors keep postData so that Volley can build the request body from
        // getParams().
        super(Method.POST, url, errorListener);
        
        this.clazz = clazz;
        this.type = null;
        this.headers = headers;
        this.listener = listener;
        this.params = postData;
        
    }

    /**
     * 
     * Make a POST request with parameters and return a parsed object from JSON.
     *
     * @param url URL of the request to make
     * @param postData Post data parameters
     * @param type TypeToken
     * @param headers Map of request headers
     * @param listener The listener ; returns the parser 'T' when complete
     * @param errorListener The error listener of the response (similar to 'ErrorCallback')
     */
    private GsonRequest(String url, Map<String, String> postData, Type type, 
    		Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener) {
    	
        super(Method.POST, url, errorListener);

        this.clazz = null;
        this.type = type;
        this.headers = headers;
        this.listener = listener;
        this.params = postData;
    }

    /**
     * The Headers itself.
     *
     * @return The custom headers if they were given, otherwise the default ones.
     * @throws AuthFailureError in the case of... failure :-)
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
    	final Map<String, String> requestHeaders;
    	// A null map means Volley's own default headers are sent; a given map replaces them
    	// entirely rather than adding to them.
    	if (this.headers == null) {
    		// default headers
    		requestHeaders = super.getHeaders();
    	} else {
    		// custom headers
    		requestHeaders = this.headers;
    	}
    	return requestHeaders;
    }


    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
    	final Map<String, String> requestParams;
    	// A null map falls back to Volley's default; GET requests always take this path because
    	// their constructors set params to null.
    	if (this.params == null) {
    		// no parameters
    		requestParams = super.getParams();
    	} else {
    		// set up the parameters
    		requestParams = this.params;
    	}
    	return requestParams;
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley calls this only after parseNetworkResponse returned a success. For Void.class the
        // value passed on is null.
        this.listener.onResponse(response);
    }

    /**
     * This was written to handle the JSONP (aka: JSON_CALLBACK(....))
     * 
     * Google GSON parses the standard JSON only, so the wrapper
     * is removed before calling GSON.
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {

        try {
        	
            // The charset comes from the Content-Type header; without one, HttpHeaderParser uses
            // Volley's default charset.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            
            if (SHOW_RAW_RESPONSE) {
            	Log.v(TAG, json);
            }
            
            // Example: JSON_CALLBACK({"a":1}); becomes {"a":1} before Gson sees it: only the wrapper
            // is cut off. Plain JSON passes through unchanged.
            if (json.trim().startsWith("JSON_CALLBACK(")) {
            	json = json.substring(json.indexOf('(') + 1, json.lastIndexOf(')'));
            }
            
            json = json.trim();
            
            final Response<T> result;
            if (this.type == null) {
            	// call to the 'clazz' object
            	if(clazz == Void.class){
            		// Handle the 'void' type 
            		result = Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            	} else {
            		result = Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
            	}
            } else {
            	// call to the 'type'
            	result = Response.success(gson.<T>fromJson(json, this.type), HttpHeaderParser.parseCacheHeaders(response));
            }
            return result;
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }
}
