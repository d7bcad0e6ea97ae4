/*
 * Contract for a text converter that is configured once through init and then applied to strings
 * through convert.
 */
package com.lanmeren.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public interface DMConverter {
  
  void init(Properties props, String encoding) throws IOException;
  
  String convert(String text) throws UnsupportedEncodingException;
}
