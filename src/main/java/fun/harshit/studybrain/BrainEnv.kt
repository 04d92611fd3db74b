/*
 * Declares the operations the tools need from the host: listing model files, reading and changing
 * the download address and processor choice, deleting and choosing models, pausing downloads,
 * asking the model and opening its screen.
 */
package `fun`.harshit.studybrain

interface BrainEnv {
    fun models(): List<ModelFile>
    fun loadMarker(): String?
    fun downloading(): Boolean
    fun address(): String
    fun setAddress(url: String): String?  // error message or null
    fun gpu(): Boolean
    fun setGpu(on: Boolean)
    fun delete(name: String): String?     // error message or null
    fun use(name: String): Boolean
    fun pauseDownload()
    fun ask(system: String, prompt: String, temperature: Float): String
    fun open(): Boolean
}
