package com.zalrivia.csv_io

/**
 * Has no subtypes, so no instance can exist.
 */
sealed class CsvReadResult {
}
