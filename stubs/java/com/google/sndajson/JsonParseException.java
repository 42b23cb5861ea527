/* Stand-in for sndajson's JsonParseException: thrown when JSON cannot be read into the asked type. */
package com.google.sndajson;

public class JsonParseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JsonParseException(Throwable cause) {
		super(cause);
	}
}
