/*
 * Declares a log tag constant private to this file, in class SqlProcessKt.
 */
@file:JvmName("SqlProcessKt")

package cn.ixsavex.vigoworks

private const val TAG = "SqlProcess"
