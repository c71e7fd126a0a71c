/*
 * Constant metadata for the bundled dictionary. The extractor screen reads it for its labels, its
 * target folder, the package id and the progress scale.
 */
package com.miroro.fora.dict.lexdb;

public class DictInfo {

    public static final String NAME = "English Dictionary and Thesaurus";

    public static final long DICT_ID = 674247587;

    public static final String TARGET_DIR = "lex_db";

    public static final int ARTICLE_COUNT = 147306;

    public static final int SIZE_ON_SD = 40;

    public static final int TOTAL_BYTES  = 37262014;
    
    public static final int ESTIMATED_TIME  = 5;
}
