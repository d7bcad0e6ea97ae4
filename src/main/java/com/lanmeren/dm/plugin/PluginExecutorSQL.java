/*
 * Subclasses DMSQLExecutor in the plugin package, adding no members.
 */
package com.lanmeren.dm.plugin;

import com.lanmeren.dm.executor2.DMSQLExecutor;

public class PluginExecutorSQL extends DMSQLExecutor {
}
