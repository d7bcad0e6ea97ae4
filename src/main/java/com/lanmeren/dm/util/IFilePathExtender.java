/*
 * Declares two overloads that extend a list of files from a base path, one taking a connection
 * string and one taking a DMProperty.
 */
package com.lanmeren.dm.util;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMProperty;

import java.util.List;

public interface IFilePathExtender
{
	public List<String> extendPath(List<String> files, String path, String connStr)
		throws DMException;

	public List<String> extendPath(List<String> files, String path, DMProperty property)
		throws DMException;
}
