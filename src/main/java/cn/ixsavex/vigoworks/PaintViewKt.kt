/*
 * Declares a log tag constant private to this file, in class PaintViewKt.
 */
@file:JvmName("PaintViewKt")

package cn.ixsavex.vigoworks

private const val TAG = "PaintView"
