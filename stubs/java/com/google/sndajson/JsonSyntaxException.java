/* Stand-in for sndajson's JsonSyntaxException: the text is not well-formed JSON for the type. */
package com.google.sndajson;

public class JsonSyntaxException extends JsonParseException {

	private static final long serialVersionUID = 1L;

	public JsonSyntaxException(Throwable cause) {
		super(cause);
	}
}
