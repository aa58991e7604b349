package com.zalsatix.utils.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to indicate that an annotated method is being a synchronous
 * implementation of an asynchronous method (i.e. a method that normally has a
 * {@link ResponseHandler} as last parameter but doesn't have this parameter).
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target( { ElementType.METHOD, ElementType.TYPE })
public @interface Synchronous {}
