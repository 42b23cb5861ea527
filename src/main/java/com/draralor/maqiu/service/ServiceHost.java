/*
 * Builds request URLs for the comment and rating services from one base address chosen by the
 * ENVIRONMENT setting. Each constructor call rewrites the static base address field, and every URL
 * getter prefixes that value. encodeUrl turns a parameter map into a form-encoded query string
 * with an extra token parameter computed from the values.
 */
package com.draralor.maqiu.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ServiceHost {
    private static final int LOCALTEST = 1;
    private static final int PRODUCTIONTEST = 2;
    private static final int PRODUCTION = 3;
    private static int ENVIRONMENT = PRODUCTION;
    private static String url;
    private static ServiceHost instance = null;

    public ServiceHost() {
    	switch (ENVIRONMENT) {
    	  case LOCALTEST:
    		  url = "http://203.0.113.20:8000/";
    		  break;
    	  case PRODUCTIONTEST:
              url = "http://test.m.service.example/";
              break;
          case PRODUCTION:
              url = "http://misc001.service.example/";
              break;
    	}
    }

    public synchronized static ServiceHost getInstance() {
        if (instance == null) {
            instance = new ServiceHost();
        }
        return instance;
    }

    public String encodeUrl(Map<String, String> parms) {
        String result = null;
        List<NameValuePair> qparams = getParamsList(parms);
        if (qparams != null && qparams.size() > 0) {
            result = URLEncodedUtils.format(qparams, "utf-8");
        }
        return result;
    }

    private static List<NameValuePair> getParamsList(Map<String, String> paramsMap) {
        if (paramsMap == null || paramsMap.size() == 0) {
            return null;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        int validateLength = 0;
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            validateLength += entry.getValue().trim().length();
        }
        // The token is the sum of the trimmed value lengths, times 19, plus 7. For example, values
        // ab and " c " give 2 + 1 = 3, so the token is 3 * 19 + 7 = 64. It is appended last, and
        // every value must be non-null because it is trimmed.
        params.add(new BasicNameValuePair("token", String.valueOf((validateLength * 19 + 7))));
        return params;
    }

    public String getRemarksURL(Map<String, String> parms) {
    	// With a null or empty map encodeUrl returns null, which StringBuilder appends as the text
    	// null.
    	return new StringBuilder().append(url).append("getGameRankDetails/?").append(encodeUrl(parms)).toString();
    }
    
    public String addRemarkURL() {
    	return new StringBuilder().append(url).append("createComment/").toString();
    }
    
    public String getRanksURL() {
    	return new StringBuilder().append(url).append("getGamesRanks/").toString();
    }
    
    public String getCmmtCountURL() {
    	return new StringBuilder().append(url).append("getGameCmmtCount/").toString();
    }
}
