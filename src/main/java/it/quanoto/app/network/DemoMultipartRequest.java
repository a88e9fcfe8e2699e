/*
 * A Volley POST request that sends an optional file and a map of text fields as a multipart body
 * and returns the response body as a string. The constructor adds the parts to a
 * MultipartEntityBuilder. getBody builds the entity and writes it through ProgressOutputStream
 * into memory, passing percentages to this request's transferred method. getBodyContentType reads
 * the entity built there. A helper builds an upload status notification keyed by the file part
 * name.
 */
package it.quanoto.app.network;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import it.quanoto.app.MainActivity;
import it.quanoto.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

public class DemoMultipartRequest extends Request<String> implements ProgressListener {

    /**
     * Parts are added once, in the constructor, but getBody builds a new entity from them each
     * time it is called.
     */
    MultipartEntityBuilder entity = MultipartEntityBuilder.create();
    /**
     * Set by getBody and read by getBodyContentType, so getBody must run first; both then describe
     * the same entity, whose multipart boundary has to match between the header and the body.
     */
    HttpEntity httpentity;
    private final Response.Listener<String> mListener;
    private final File mFile;
    private final Map<String, String> mStringMap;
    /**
     * This is the form field name of the file and also the source of the notification id.
     */
    private final String mFilePart;
    private Bitmap mBitmap;
    private Context mContext;


    public DemoMultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener, File file, String filePartName, Map<String, String> stringMap, Bitmap bitmap, Context context) {
        super(Method.POST, url, errorListener);
        mListener = listener;
        mFile = file;
        mStringMap = stringMap;
        mFilePart = filePartName;
        // The mode is set before buildMultipartEntity adds any part.
        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        mBitmap = bitmap;
        mContext = context;

        buildMultipartEntity();
    }

    private void buildMultipartEntity() {
        // With a null file, only the text fields are sent.
        if(mFile!=null) {
            entity.addPart(mFilePart, new FileBody(mFile));
        }
        // mStringMap must be non-null; each entry becomes one text part, in the map's iteration
        // order.
        for ( Map.Entry<String, String> entry : mStringMap.entrySet()) {
            entity.addTextBody(entry.getKey(), entry.getValue());
        }
    }

    /**
     * A negative progress means failure, 100 means done, and anything else means in progress.
     * Repeated calls for the same file part name replace one notification.
     */
    private void showNotification(int progress) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setLargeIcon(((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap());

        if(progress==100) {
            mBuilder.setContentTitle("Shout: immagine caricata");
        } else if(progress<0) {
            mBuilder.setContentTitle("Shout: errore nel caricamento dell'immagine");
        } else {
            mBuilder.setContentTitle("Shout: caricamento immagine");
        }

        NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle();
        s.bigPicture(mBitmap);
        s.setSummaryText("Immagine");
        mBuilder.setStyle(s);


        // For example, 40 gives an ongoing notification with a bar at 40 of 100, while 100 or -1
        // gives one the user can dismiss. Values above 100 get the in-progress title but no bar.
        if(progress>=0 && progress<100) {
            mBuilder.setAutoCancel(false);
            mBuilder.setOngoing(true);
            mBuilder.setProgress(100, progress, false);
        } else {
            mBuilder.setAutoCancel(true);
        }

        // Tapping the notification opens MainActivity; CLEAR_TOP finishes any activities above an
        // existing instance.
        Intent resultIntent = new Intent(mContext, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.setAction("action di prova");

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        mContext,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // the id allows updating the notification later on
        int nid = mFilePart.hashCode();
        // For example, two uploads with different part names get separate ids and separate
        // notifications, unless their hash codes happen to be equal.
        mNotificationManager.notify(nid, mBuilder.build());

    }

    @Override
    public String getBodyContentType() {
        return httpentity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The entity is rebuilt on every call. Progress is reported while bytes are copied
            // into this in-memory buffer, before anything is sent. On IOException the request
            // fails rather than sending the bytes written so far.
            httpentity = entity.build();
            // The entity's content length is the total that the progress percentage is measured
            // against.
            ProgressOutputStream pos = new ProgressOutputStream(bos,this,httpentity.getContentLength());
            httpentity.writeTo(pos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
            // getBody may only throw AuthFailureError, so the IOException is wrapped in one.
            throw new AuthFailureError("IOException writing to ByteArrayOutputStream", e);
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Decodes with the charset named in the response headers, or Volley's default when
            // none is named.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset falls back to the platform default.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        return super.parseNetworkError(volleyError);
    }

    @Override
    protected void deliverResponse(String response) {
        // Hands the decoded string to the listener given to the constructor.
        mListener.onResponse(response);
    }


    @Override
    public void transferred(float progress) {
    }

    /**
     * Counts the bytes written through the array write methods and reports each new percentage to
     * the listener.
     */
    public static class ProgressOutputStream extends FilterOutputStream {

        private final ProgressListener progressListener;
        private long transferred;
        private long total;

        public ProgressOutputStream(OutputStream out, ProgressListener listener, long total) {
            super(out);
            progressListener = listener;
            transferred = 0;
            this.total = total;
        }

        public void write(@NonNull byte[] buffer, int offset, int length) throws IOException {
            // Writes straight to the wrapped stream instead of through FilterOutputStream's
            // byte-by-byte loop, which would also count bytes twice. Single-byte writes use the
            // inherited write(int) and are not counted.
            out.write(buffer, offset, length);
            transferred += length;
            progressListener.transferred(getCurrentProgress());
        }

        public void write(@NonNull byte[] buffer) throws IOException {
            out.write(buffer);
            transferred += buffer.length;
            progressListener.transferred(getCurrentProgress());
        }

        private float getCurrentProgress() {
            // For example, 512 of 2048 bytes gives 25.0. A total of 0 gives Infinity or NaN rather
            // than an exception.
            return ((float) transferred / (float) total) * 100;
        }

    }
}
