package no.ixrelin.tdcmobil.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * <p>Makes a RequestQueue for a single request. The queue stops its dispatcher threads once that
 * request has finished, so a new queue for each request leaves no threads behind.</p>
 */
public class SingleUseQueue {

    public static RequestQueue newRequestQueue(Context context) {
        final RequestQueue queue = Volley.newRequestQueue(context);
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                queue.stop();
            }
        });
        return queue;
    }
}
