/*
 * Sends a file, a username, a uid and a fixed category as one browser-compatible multipart POST
 * through the Apache HTTP client, and returns the reply as a string.
 */
package com.ixtalio.firstapp;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class MultipartRequest {

    /**
     * Blocks until the server answers, so on Android it must run off the main thread. For a status
     * of 300 or more BasicResponseHandler throws, and then, as with any IO failure, the
     * exception's text is returned in place of a body.
     */
    public static String post(String url, String username, String uid, String filepath) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(url);


        String responseStr;
        try {

            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            entityBuilder.addPart("fileToUpload", new FileBody((new File(filepath))));
            entityBuilder.addPart("username", new StringBody(username, ContentType.TEXT_PLAIN));
            entityBuilder.addPart("uid", new StringBody(uid, ContentType.TEXT_PLAIN));
            entityBuilder.addPart("category", new StringBody("41", ContentType.TEXT_PLAIN));

            HttpEntity entity = entityBuilder.build();
            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost, localContext);
            BasicResponseHandler stringResponse = new BasicResponseHandler();
            responseStr = stringResponse.handleResponse(response);

        } catch (IOException e) {
            Log.e("BACKGROUND REQUEST", "I got an error", e);
            // The caller gets the exception text as an ordinary string, so it has to tell this
            // apart from a real reply by content.
            responseStr = String.valueOf(e);
            e.printStackTrace();
        }

        return responseStr ;
    }
}
