package com.google.sndajson.stream;

/**
 * A structure, name, or value type in a Json-encoded string.
 * 
 */
public enum JsonToken {

	/**
	 * The opening of a Json array. Written using
	 * {@link JsonWriter#beginArray} and read using
	 * {@link JsonReader#beginArray}.
	 */
	BEGIN_ARRAY,

	/**
	 * The closing of a Json array. Written using {@link JsonWriter#endArray} and
	 * read using {@link JsonReader#endArray}.
	 */
	END_ARRAY,

	/**
	 * The opening of a Json object. Written using
	 * {@link JsonWriter#beginObject} and read using
	 * {@link JsonReader#beginObject}.
	 */
	BEGIN_OBJECT,

	/**
	 * The closing of a Json object. Written using {@link JsonWriter#endObject}
	 * and read using {@link JsonReader#endObject}.
	 */
	END_OBJECT,

	/**
	 * A Json property name. Within objects, tokens alternate between names and
	 * their values. Written using
	 * {@link com.google.sndajson.stream.JsonWriter#name} and read using
	 * {@link JsonReader#nextName}
	 */
	NAME,

	/**
	 * A Json string.
	 */
	STRING,

	/**
	 * A Json number.
	 */
	NUMBER,

	/**
	 * A Json boolean.
	 */
	BOOLEAN,

	/**
	 * A Json {@code null}.
	 */
	NULL,

	/**
	 * The end of the JSON stream. This sentinel value is returned by
	 * {@link JsonReader#peek()} to signal that the JSON-encoded value has no
	 * more tokens.
	 */
	END_DOCUMENT,

}
