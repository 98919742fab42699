/*
 * Kinds of CSV file; the constant name is written and read as the type row.
 */
package com.zalrivia.csv_io

enum class CsvType {
    SESSION,
    START_LIST
}
