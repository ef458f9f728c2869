package cn.ixsavex.vigoworks

/**
 * Same tag text that ImageCodeViewUpdateThread writes as a literal.
 */
private const val TAG = "ImageActivity"
