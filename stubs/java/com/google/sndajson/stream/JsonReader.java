/* Stand-in for sndajson's stream reader: the served Gson reader under sndajson's name. */
package com.google.sndajson.stream;

import java.io.Reader;

public class JsonReader extends com.google.gson.stream.JsonReader {

	public JsonReader(Reader in) {
		super(in);
	}
}
