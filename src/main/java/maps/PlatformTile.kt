/*
 * A tile's width and height, with its bytes, which may be null.
 */
package maps

class PlatformTile(val width: Int, val height: Int, val data: ByteArray?)
