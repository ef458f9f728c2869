package cn.ixsavex.vigoworks

/**
 * One point of the laser path: its position and, in s, the packed spindle and direction value
 * (ImageProcessClass.imagePackageGrayAndDirToShort) or the pen-up flag of line modes.
 */
class ImageToCodeItem(var x: Float, var y: Float, var s: Short)
