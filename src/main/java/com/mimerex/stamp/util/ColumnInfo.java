package com.mimerex.stamp.util;

/**
 * Column types of a table, held by DBTableInfo.
 */
public class ColumnInfo {
}
