/*
 * Declares a field annotation kept at runtime so that reflection can read it. Its two flags, both
 * true by default, choose separately whether a field takes part in Json output and Json input.
 */
package com.google.sndajson.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation allows the exposing of fields for Json serialization or
 * deserialization. Use of this annotation on a field indicates that the field
 * should be exposed to Json. If <code>serialize</code> is set to {@code true}
 * then the field will be serialized. If <code>deserialize</code> is set to
 * {@code true} then the field will be deserialized. If both
 * <code>serialize</code> and <code>deserialize</code> are set to {@code false}
 * then the field will not be exposed to Json.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Expose {

	boolean serialize() default true;

	/**
	 * Defaults to true. Setting it to false stops the field from being filled when reading while
	 * still writing it out.
	 */
	boolean deserialize() default true;

}
