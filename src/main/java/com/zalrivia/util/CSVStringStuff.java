package com.zalrivia.util;

public class CSVStringStuff {

    /**
     * Field separator for export and the default for import; the import matches it as plain text.
     */
    public static final String SEPARATOR = ">";
    public static final String LINE_BREAK = "\n";
    public static final String FILE_EXTENSION = ".csv";

}
