/*
 * Names this file's JVM class DefinitionKt and holds a file-private TAG string.
 */
@file:JvmName("DefinitionKt")

package cn.ixsavex.vigoworks

private const val TAG = "ImageActivity"
