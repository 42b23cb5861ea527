/*
 * Stand-in for the part of com.google.sndajson (a renamed copy of Gson) that the app calls. It hands
 * the work on to the served Gson and maps field names through sndajson's own SerializedName.
 */
package com.google.sndajson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.GsonBuilder;
import com.google.sndajson.annotations.SerializedName;
import com.google.sndajson.stream.JsonReader;

import java.lang.reflect.Field;

public class Gson {

	private static final FieldNamingStrategy NAMES = new FieldNamingStrategy() {
		public String translateName(Field f) {
			SerializedName name = f.getAnnotation(SerializedName.class);
			return name != null ? name.value() : f.getName();
		}
	};

	/** The JVM's modules keep the platform's own fields closed to reflection, unlike Android's. */
	private static final ExclusionStrategy PLATFORM = new ExclusionStrategy() {
		public boolean shouldSkipField(FieldAttributes f) {
			return f.getDeclaringClass().getName().startsWith("java.");
		}

		public boolean shouldSkipClass(Class<?> c) {
			return false;
		}
	};

	private final com.google.gson.Gson gson = new GsonBuilder().setFieldNamingStrategy(NAMES)
			.setExclusionStrategies(PLATFORM).create();

	public <T> T fromJson(String json, Class<T> cls) throws JsonSyntaxException {
		try {
			return gson.fromJson(json, cls);
		} catch (com.google.gson.JsonParseException e) {
			throw new JsonSyntaxException(e);
		}
	}

	public <T> T fromJson(JsonReader reader, Class<T> cls) throws JsonParseException {
		try {
			return gson.fromJson(reader, cls);
		} catch (com.google.gson.JsonSyntaxException e) {
			throw new JsonSyntaxException(e);
		} catch (com.google.gson.JsonParseException e) {
			throw new JsonParseException(e);
		}
	}
}
