package cn.ixsavex.vigoworks

/**
 * Log tag for this file; private, so other files can declare their own TAG.
 */
private const val TAG = "CipherMessage"
