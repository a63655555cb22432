package com.loopj.android.http;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Response handler for attachment downloads. BinaryHttpResponseHandler only lets jpeg and png
 * through; an attachment may be any file, so this one takes whatever content type it has and
 * fails only on a status of 300 or more.
 */
public class ByrBinaryHttpResponseHandler extends BinaryHttpResponseHandler {

    @Override
    void sendResponseMessage(HttpResponse response) {
        StatusLine status = response.getStatusLine();
        byte[] responseBody = null;
        try {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                responseBody = EntityUtils.toByteArray(new BufferedHttpEntity(entity));
            }
        } catch (IOException e) {
            sendFailureMessage(e, (byte[]) null);
            return;
        }
        if (status.getStatusCode() >= 300) {
            sendFailureMessage(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), responseBody);
        } else {
            sendSuccessMessage(status.getStatusCode(), responseBody);
        }
    }
}
