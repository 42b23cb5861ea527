/*
 * Base for service classes that send HTTP requests through HttpHelper and return the response body
 * as a string. getFromService sends a read-mode request, and postOnService sends the given form
 * string as the body. Both attach the same JSON, charset, compression, content-type and
 * client-version headers. Each tries once more on failure, and throws BizException carrying the
 * last response code if the retry also fails.
 */
package com.draralor.maqiu.service;

import com.draralor.maqiu.exception.BizException;
import com.draralor.maqiu.httphelper.HttpHelper;
import com.draralor.maqiu.util.MLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

public abstract class BaseService {

    /**
     * Computed once when the class loads, so every request carries the same version header value.
     */
    private static final String USERAGENT = "Mochi Android Client " + MLog.getVersionName();

    protected String getFromService(String urlString) throws MalformedURLException, IOException, BizException {
        String result = "";
        HttpHelper http = new HttpHelper();
        http.readMode().url(urlString).header("Accept", "application/json")
                .header("Accept-Charset", "utf-8").header("Accept-Encoding", "gzip,deflate")
                .header("Content-type", "application/x-www-form-urlencoded").header("mochi-android-version", USERAGENT).send();
        if (http.isSuccessful()) {
            String bodyString = http.getBodyAsString();
            // A null body becomes an empty string, so a successful call never returns null.
            result = bodyString != null ? bodyString : "";

        } else {
            // Resends the same configured request once; a second failure raises BizException with
            // that attempt's response code.
            http.send();
            if (http.isSuccessful()) {
                String bodyString = http.getBodyAsString();
                result = bodyString != null ? bodyString : "";
            } else {
                int responseCode = http.getResponseCode();
                throw new BizException(responseCode);
            }
        }
        return result;
    }

    protected String postOnService(String urlString, String objectString) throws MalformedURLException, IOException,
            BizException {
        String result = "";
        HttpHelper http = new HttpHelper(objectString.length());
        try {
        	http.createMode().url(urlString).header("Accept", "application/json")
	        .header("Accept-Charset", "utf-8").header("Accept-Encoding", "gzip,deflate")
	        .header("Content-type", "application/x-www-form-urlencoded").header("mochi-android-version", USERAGENT)
	        .body(new ByteArrayInputStream(objectString.getBytes("utf-8"))).send();

        } catch (UnsupportedEncodingException e) {
		}

        if (http.isSuccessful()) {
            String bodyString = http.getBodyAsString();
            result = bodyString != null ? bodyString : "";

        } else {
            http.send();
            if (http.isSuccessful()) {
                String bodyString = http.getBodyAsString();
                result = bodyString != null ? bodyString : "";
            } else {
                int responseCode = http.getResponseCode();
                throw new BizException(responseCode);
            }
        }
        return result;
    }
}
