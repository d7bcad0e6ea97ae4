/*
 * Loads a tab-separated mapping file from the cfg folder into a ConvertMap and uses it to
 * translate text. The constructor reads the whole file once, so convert only performs lookups
 * afterwards and reads no file.
 */
package com.lanmeren.dm.transformer.rule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 資料內容的轉換工具
 */
public class MapConverter {
	
	// 對照表
	private ConvertMap map;
	

	/**
	 * 建構子
	 */
	public MapConverter(String mapName) throws IOException {
		// The fallback folder applies only when the user.dir property is absent. For example,
		// mapName "abc" resolves to <dir>/cfg/abc.txt.
		String cfgDir = System.getProperty("user.dir", "C:/JCS/JCSAgent") + "/cfg/";
		String mapFile = cfgDir + mapName + ".txt";
		map = new ConvertMap();
		initMapping(mapFile, map);
	}
	

	/**
	 * 執行轉換
	 */
	public String convert(String text) {

		return map.translate(text);
	}


	/**
	 * 將對照檔內容填入記憶體
	 */
	private Map<String, String> initMapping(String filePath, ConvertMap map) throws IOException {

		Map<String, String> ret = new HashMap<String, String>();
		BufferedReader r = this.getReader(filePath);
		String line = null;
		while ((line = r.readLine()) != null) {
			// The limit of 2 keeps any later tabs inside the value. A line with no tab gives a key
			// with an empty replacement.
			String[] tokens = line.split("\t", 2);
			if (tokens.length < 1) {
				continue;
			}
			String key = tokens[0].trim();
			String val = tokens.length < 2 ? "" : tokens[1].trim();

			// An empty key, such as one from a blank line, matches neither branch and is skipped.
			if (key.length() == 1) {
				map.putWord(key, val, 1);
			} else if (key.length() > 1) {
				map.putPhrase(key, val);
			}

		}
		r.close();
		return ret;
	}

	/**
	 * 取得對照檔Inputstream
	 */
	private BufferedReader getReader(String filePath) throws FileNotFoundException {

		// The mapping file is decoded as UTF-8.
		String fileEncoding = "utf8";

		File f = new File(filePath);

		BufferedReader br = null;
		try {
			InputStreamReader is = new InputStreamReader(new FileInputStream(f), fileEncoding);
			br = new BufferedReader(is);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return br;
	}
}
