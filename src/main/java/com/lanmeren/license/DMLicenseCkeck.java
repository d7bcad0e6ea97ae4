/*
 * Runtime-retained annotation that carries one required string id.
 */
package com.lanmeren.license;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DMLicenseCkeck{
	String id();
}
