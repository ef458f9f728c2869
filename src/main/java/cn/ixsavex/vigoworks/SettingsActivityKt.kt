/*
 * Declares a log tag constant private to this file, in SettingsActivityKt.
 */
@file:JvmName("SettingsActivityKt")

package cn.ixsavex.vigoworks

private const val TAG = "SettingsActivity"
