/*
 * Describes one named, typed tool parameter and whether it is required.
 */
package `fun`.harshit.studybrain

class ToolParam(
    val name: String,
    val type: String,
    val description: String,
    val required: Boolean,
)
