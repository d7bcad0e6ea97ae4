/*
 * Run-mode constants; RUN_WITHIN (0x3) equals RUN_BEFORE OR RUN_AFTER bitwise.
 */
package com.lanmeren.dm.core;

public interface IDMPluginExecutor {
	public static final int RUN_BEFORE = 0x1;
	public static final int RUN_AFTER = 0x2;
	public static final int RUN_WITHIN = 0x3;
	
	int getRunMode();
}
