/*
 * Translates text in both directions between the first-column and second-column characters of two
 * tab-separated tables, which are read from a cfg folder under the working directory. The private
 * constructor fills two ConvertMap instances, first with single-character mappings and then with
 * phrase mappings. The lazily created singleton then serves every toSimp and toTrad call.
 */
package com.lanmeren.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ChineseConverter {
    private static ChineseConverter instance = null;

    private ConvertMap t2sMap;
    private ConvertMap s2tMap;

    /**
     * Synchronized so that concurrent first calls cannot construct and load the tables twice. If
     * loading throws, instance stays null and the next call tries again.
     */
    public static synchronized ChineseConverter getInstance() throws IOException {
        if (instance == null) instance = new ChineseConverter();

        return instance;
    }

    private ChineseConverter() throws IOException {
        // The literal is used only when the user.dir property is absent.
        String cfgDir = System.getProperty("user.dir", "C:/JCS/JCSAgent") + "/cfg/";
        String wordTable = cfgDir + "jf_w.txt";
        String phraseTable = cfgDir + "jf_p.txt";

        this.t2sMap = new ConvertMap();
        this.s2tMap = new ConvertMap();

        try {
            // Word tables must load before phrases. putPhrase raises the maximum phrase length
            // stored in a first character's entry, and a later putWord for that character would
            // replace the entry and reset the length to 1.
            initWordMapping(wordTable, t2sMap, s2tMap);
            initPhraseMapping(phraseTable, t2sMap, s2tMap);
        } catch (IOException ioe) {
            throw ioe;
        }
    }

    public String toSimp(String text) {
        // Reads through the static instance, so getInstance must have run first.
        return instance.t2sMap.translate(text, true);
    }

    public String toTrad(String text) {
        return instance.s2tMap.translate(text, true);
    }

    private Map<String, String> initWordMapping(String filePath, ConvertMap t2sMap, ConvertMap s2tMap) throws IOException {
        Map<String, String> ret = new HashMap<String, String>();
        BufferedReader r = getReader(filePath);

        String line = null;
        while ((line = r.readLine()) != null) {
            String[] tokens = line.split("\t");
            // Lines without a tab, including blank lines, are skipped, and any columns after the
            // second are ignored.
            if (tokens.length < 2) continue;

            // The forward map keeps only the first character of column 1, while every character of
            // column 1 maps back to column 0. For example, "a\tbc" gives s2t a->b, and t2s b->a
            // and c->a. A later line overwrites an earlier one for the same character.
            s2tMap.putWord(tokens[0], tokens[1].substring(0, 1), 1);
            for (int i = tokens[1].length() - 1; i >= 0; i--)
                t2sMap.putWord(tokens[1].substring(i, i + 1), tokens[0], 1);
        }

        r.close();
        return ret;
    }

    private Map<String, String> initPhraseMapping(String filePath, ConvertMap t2sMap, ConvertMap s2tMap) throws IOException {
        Map<String, String> ret = new HashMap<String, String>();
        BufferedReader r = getReader(filePath);

        String line = null;
        while ((line = r.readLine()) != null) {
            String[] tokens = line.split("\t");
            if (tokens.length < 2) continue;

            // Phrases are registered both ways, but putPhrase skips one-character keys, so such
            // entries on either side have no effect.
            s2tMap.putPhrase(tokens[0], tokens[1]);
            t2sMap.putPhrase(tokens[1], tokens[0]);
        }

        r.close();
        return ret;
    }

    private BufferedReader getReader(String filePath) throws FileNotFoundException {
        // The tables are decoded as UTF-8.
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
