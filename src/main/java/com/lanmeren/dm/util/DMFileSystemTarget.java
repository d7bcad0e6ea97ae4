/*
 * Runtime-visible type annotation naming an IDMFileSystem implementation class, defaulting to the
 * interface itself.
 */
package com.lanmeren.dm.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DMFileSystemTarget {
	Class<? extends IDMFileSystem> value() default IDMFileSystem.class;
}
