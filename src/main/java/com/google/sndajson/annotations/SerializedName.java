/*
 * Declares a field annotation, kept at runtime, that names the Json key to use in place of the
 * field's own name.
 */
package com.google.sndajson.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates this member should be serialized to Json with the provided name
 * value as its field name.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SerializedName {

	/**
	 * Required, because there is no default value.
	 */
	String value();

}
