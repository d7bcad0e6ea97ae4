/*
 * Declares an empty marker interface with no methods.
 */
package com.lanmeren.dm.transformer;

public interface ITRNodeOP {
	
}
