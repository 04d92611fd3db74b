/*
 * Pairs a tool's description and parameters with the function that runs it.
 */
package `fun`.harshit.studybrain

class BrainTool(
    val name: String,
    val description: String,
    val sensitivity: String,
    val params: List<ToolParam>,
    val run: (BrainEnv, Map<String, String>) -> String,
)
