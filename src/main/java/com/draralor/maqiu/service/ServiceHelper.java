/*
 * Process-wide singleton that turns service responses into objects. It fetches a body through
 * BaseService and feeds it to one shared Gson instance. That body becomes either a single object
 * of a requested class or, in readJsonStream, a top-level JSON array read element by element into
 * Message objects.
 */
package com.draralor.maqiu.service;

import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.draralor.maqiu.exception.BizException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class ServiceHelper extends BaseService {
    private static ServiceHelper instance = null;
    private static Gson gson = null;
    
    static {
    	gson = new Gson(); 
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the Gson check repeats
     * the static initializer's work.
     */
    public synchronized static ServiceHelper getInstance() {
        if (instance == null) {
            instance = new ServiceHelper();
        }
        if (gson == null) {
            gson = new Gson();
        }
        return instance;
    }

    public <T> T getData(String url, Class<T> cls) throws JsonSyntaxException, MalformedURLException, IOException,
            BizException {
        // An empty body, which getFromService returns for a null body, makes Gson return null
        // rather than throw.
        return gson.fromJson(getFromService(url), cls);
    }
    
    public <T> T postData(String url,String postString, Class<T> cls) throws JsonSyntaxException, MalformedURLException, IOException,
            BizException {
        return gson.fromJson(postOnService(url,postString), cls);
    }

    public List<Message> readJsonStream(String url) {
    	try{
	    	String jsonsString=getFromService(url);
	        InputStream in=new ByteArrayInputStream(jsonsString.getBytes());
	        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
	        List<Message> messages = new ArrayList<Message>();
	
	        reader.beginArray();
	        while (reader.hasNext()) {
	          Message message = gson.fromJson(reader, Message.class);
	          messages.add(message);
	        }
	        reader.endArray();
	        reader.close();
	        return messages;
    	}catch(Exception e){
    		
    	}
    	// Any failure, from the request or from a body that is not a JSON array, ends here with
    	// null instead of a list.
    	return null;
    }
}
