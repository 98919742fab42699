package com.zalrivia.csv_io

/**
 * What readCsv read: a SessionReadResult or a StartListReadResult.
 */
sealed class CsvReadResult {
}
