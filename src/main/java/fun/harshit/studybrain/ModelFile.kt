/*
 * Holds one model file's name, its size in bytes, whether it is in use and its partial-download
 * bytes.
 */
package `fun`.harshit.studybrain

class ModelFile(val name: String, val bytes: Long, val inUse: Boolean, val partialBytes: Long)
