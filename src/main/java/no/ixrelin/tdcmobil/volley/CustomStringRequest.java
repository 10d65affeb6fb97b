/*
 * A Volley request that returns the decoded body together with the response headers in a
 * ResponseM. Volley calls parseNetworkResponse off the main thread. That method decodes the bytes
 * with the charset named in the headers and wraps the body and headers. Volley then passes the
 * result to deliverResponse, which forwards it to the listener given to the constructor.
 */
package no.ixrelin.tdcmobil.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * <p>Custom Request of type String which replaces StringRequest in Volley.</p>
 * <p>Returns the headers and the response so we can access this information.</p>
 */

public class CustomStringRequest extends Request<CustomStringRequest.ResponseM> {


    private Response.Listener<ResponseM> mListener;


    public CustomStringRequest(int method, String url, Response.Listener<ResponseM> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;

    }
    @Override
    protected void deliverResponse(ResponseM response) {
        mListener.onResponse(response);
    }
    @Override
    protected Response<ResponseM> parseNetworkResponse(NetworkResponse response) {

        String parsed;
        try {
            // When the headers name no charset, parseCharset returns Volley's default charset.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset name falls back to the platform's default charset.
            parsed = new String(response.data);
        }
        ResponseM m = new ResponseM();

        // A Map keeps one value per header name, so callers see a single Set-Cookie line.
        m.headers = response.headers;
        m.response = parsed;
        // The cache entry is built from the response's own cache headers.
        return Response.success(m, HttpHeaderParser.parseCacheHeaders(response));
    }
    public static class ResponseM {
        public Map<String,String> headers;
        public String response;

    }
}
