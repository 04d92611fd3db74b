/*
 * Stand-in for the LiteRT-LM engine (com.google.ai.edge.litertlm:litertlm-android). The real
 * package's native libraries are built for Android's own C library only, and no model weights can
 * be had here, so this plain stand-in lets BrainService run: the engine checks that the model file
 * is there, and a conversation answers a message by streaming its text back a word at a time.
 * It holds only the members that BrainService calls.
 */
package com.google.ai.edge.litertlm

import java.io.File

sealed class Backend {
    class CPU : Backend()
    class GPU : Backend()
}

class EngineConfig(
    val modelPath: String,
    val backend: Backend,
    val visionBackend: Backend?,
    val audioBackend: Backend?,
    val maxNumTokens: Int?,
    val maxNumImages: Int?,
    val cacheDir: String?,
)

class SamplerConfig(val topK: Int, val topP: Double, val temperature: Double)

class ConversationConfig(val systemInstruction: Contents, val samplerConfig: SamplerConfig)

sealed class Content {
    class Text(val text: String) : Content()
    class ImageFile(val absolutePath: String) : Content()
}

class Contents private constructor(val contents: List<Content>) {
    companion object {
        fun of(text: String) = Contents(listOf(Content.Text(text)))
        fun of(contents: List<Content>) = Contents(contents)
    }
}

class Message(private val text: String) {
    override fun toString() = text
}

interface MessageCallback {
    fun onMessage(message: Message)
    fun onDone()
    fun onError(throwable: Throwable)
}

class Engine(val engineConfig: EngineConfig) {
    @Volatile private var initialized = false
    @Volatile private var closed = false

    fun initialize() {
        check(!closed) { "The engine is closed." }
        val model = File(engineConfig.modelPath)
        check(model.isFile && model.length() > 0) { "No model file at ${engineConfig.modelPath}" }
        initialized = true
    }

    fun createConversation(conversationConfig: ConversationConfig): Conversation {
        check(initialized && !closed) { "The engine is not initialized." }
        return Conversation(conversationConfig)
    }

    fun close() { closed = true }
}

class Conversation internal constructor(val conversationConfig: ConversationConfig) {
    @Volatile private var stopped = false
    @Volatile private var closed = false

    /** Streams the text of the message back on a thread of its own, one word per [WORD_MS]. */
    fun sendMessageAsync(contents: Contents, callback: MessageCallback) {
        check(!closed) { "The conversation is closed." }
        stopped = false
        // Only text parts are read: image contents, the system instruction and the sampler
        // settings change nothing here, and the reply is the message itself, whereas the real
        // engine gives all of them to the model.
        val text = contents.contents.filterIsInstance<Content.Text>().joinToString("\n") { it.text }
        Thread {
            try {
                for (word in Regex("\\S+\\s*").findAll(text)) {
                    Thread.sleep(WORD_MS)
                    if (stopped) return@Thread
                    callback.onMessage(Message(word.value))
                }
                callback.onDone()
            } catch (t: Throwable) {
                callback.onError(t)
            }
        }.start()
    }

    fun cancelProcess() { stopped = true }

    fun close() { closed = true; stopped = true }

    private companion object {
        const val WORD_MS = 20L
    }
}
