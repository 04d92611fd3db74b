/*
 * Turns a tool name plus JSON argument text into a plain-text reply about the on-phone model. run
 * finds the BrainTool in TOOLS and parses the arguments with parseArgs. It then rejects blank
 * required parameters, calls the tool's lambda with the given BrainEnv and shortens the reply with
 * truncate. describe uses esc to serialise the same TOOLS list as a JSON array, with parameter
 * specs built by p. The object keeps no mutable state of its own; every effect goes through the
 * BrainEnv passed in.
 */
package `fun`.harshit.studybrain

/** Tool dispatch for the on-device model */
object BrainTools {

    /**
     * Builds a single status sentence, cut to 600 characters, from the model list and the
     * processor and download flags.
     */
    fun summary(env: BrainEnv): String {
        val files = env.models()
        // If several files report inUse, only the first is named.
        val used = files.firstOrNull { it.inUse }
        return ("Keel Brain: " + (used?.let { "using ${it.name} (${mb(it.bytes)})" }
            ?: "no model installed") +
            ". ${files.size} model file(s) on the phone. Runs on the " +
            (if (env.gpu()) "graphics chip" else "processor") + ". " +
            (if (env.downloading()) "A download is running. " else "") +
            "It loads on first use and exits after ten idle minutes." ).take(600)
    }

    /**
     * Uses integer division, so 1_500_000_000 bytes shows as "1500 MB" and 999_999 bytes as "0
     * MB".
     */
    private fun mb(b: Long) = "${b / 1_000_000} MB"

    /** Parses "name:type:description"; a trailing '?' on the name marks the parameter optional. */
    private fun p(spec: String): ToolParam {
        // The limit of 3 keeps any later colons inside the description. A spec with fewer than two
        // colons makes parts[2] throw.
        val parts = spec.split(":", limit = 3)
        // For example, "system?:string:Optional instructions" gives name "system", type "string"
        // and required false.
        return ToolParam(parts[0].removeSuffix("?"), parts[1], parts[2], !parts[0].endsWith("?"))
    }

    /**
     * Order here is the order describe emits and the order of NAMES. run returns the first tool
     * whose name matches exactly.
     */
    val TOOLS: List<BrainTool> = listOf(
        BrainTool("brain_summary", "Speakable status of the on-phone model.", "read",
            emptyList()) { env, _ -> summary(env) },

        BrainTool("brain_status", "Model in use, processor, download and last load problem.",
            "read", emptyList()) { env, _ ->
            val m = env.loadMarker()
            // loadMarker returns non-null when the last load did not finish; its text is appended
            // to the summary.
            summary(env) + (if (m != null) " Last load did not finish: $m." else "")
        },

        BrainTool("brain_models_list", "Model files on the phone with sizes and which is in use.",
            "read", emptyList()) { env, _ ->
            val files = env.models()
            // Otherwise each file gets one line, with markers for in use and for a partial
            // download.
            if (files.isEmpty()) "No model is installed. Open Keel Brain and download one."
            else files.joinToString("\n") {
                "${it.name}  ${mb(it.bytes)}" +
                    (if (it.inUse) "  in use" else "") +
                    (if (it.partialBytes > 0) "  (partial download ${mb(it.partialBytes)})" else "")
            }
        },

        BrainTool("brain_use_model", "Choose which installed model to use.", "write",
            listOf(p("file:string:Model file name from brain_models_list"))) { env, a ->
            val f = a["file"] ?: return@BrainTool "Give {file}."
            // env.use decides whether the name matches an installed file; a false result is
            // reported as not installed.
            if (env.use(f)) "Now using $f." else "No installed model called $f."
        },

        BrainTool("brain_delete_model", "Delete a model file from the phone.", "sensitive",
            listOf(p("file:string:Model file name"))) { env, a ->
            val f = a["file"] ?: return@BrainTool "Give {file}."
            // delete returns an error message or null, so null falls through to the success text.
            env.delete(f) ?: "Deleted $f."
        },

        BrainTool("brain_download_status", "Whether a model download is running, and partial files.",
            "read", emptyList()) { env, _ ->
            val partial = env.models().filter { it.partialBytes > 0 }
            (if (env.downloading()) "A download is running." else "No download is running.") +
                partial.joinToString("") { " ${it.name}: ${mb(it.partialBytes)} so far." }
        },

        BrainTool("brain_pause_download", "Pause the running model download; it resumes later.",
            "write", emptyList()) { env, _ ->
            if (env.downloading()) {
                // Checks downloading first, so pausing when nothing runs only produces a message.
                env.pauseDownload()
                "Pausing the download."
            } else "No download is running."
        },

        BrainTool("brain_get_processor", "Whether the model runs on the processor or the graphics chip.",
            "read", emptyList()) { env, _ ->
            if (env.gpu()) "Graphics chip (GPU)." else "Processor (CPU)."
        },

        BrainTool("brain_set_processor", "Run the model on the cpu or the gpu; gpu can be unstable.",
            "write", listOf(p("processor:string:cpu or gpu"))) { env, a ->
            when (a["processor"]?.lowercase()) {
                "gpu" -> { env.setGpu(true); "Will use the GPU from the next load." }
                "cpu" -> { env.setGpu(false); "Will use the CPU from the next load." }
                else -> "Say cpu or gpu."
            }
        },

        BrainTool("brain_get_download_address", "Address the fine-tuned model is downloaded from.",
            "read", emptyList()) { env, _ -> env.address() },

        BrainTool("brain_set_download_address", "Change where the fine-tuned model is downloaded from.",
            "sensitive", listOf(p("url:string:An https address"))) { env, a ->
            val u = a["url"] ?: return@BrainTool "Give {url}."
            // The address is trimmed before setAddress, which returns an error message or null on
            // success.
            env.setAddress(u.trim()) ?: "Address saved."
        },

        BrainTool("brain_ask", "Ask the on-phone model a question; the first call loads it and can take 30 seconds.",
            "read",
            listOf(p("prompt:string:The question"),
                p("system?:string:Optional instructions"),
                p("temperature?:number:0 to 1, default 0.2"))) { env, a ->
            val prompt = a["prompt"].orEmpty()
            // System text is capped at 2000 characters and the prompt at 4000. Temperature falls
            // back to 0.2 when it is missing or unparsable and is clamped to 0..1, so "1.5"
            // becomes 1.0 and "abc" becomes 0.2.
            if (prompt.isBlank()) "Give {prompt}."
            else env.ask(a["system"].orEmpty().take(2000), prompt.take(4000),
                (a["temperature"]?.toFloatOrNull() ?: 0.2f).coerceIn(0f, 1f))
        },

        BrainTool("brain_open", "Open the Keel Brain screen to download or pick a model.",
            "write", emptyList()) { env, _ ->
            if (env.open()) "Opening Keel Brain." else "Could not open Keel Brain."
        },
    )

    /**
     * A getter, so the list is rebuilt from TOOLS on every access.
     */
    val NAMES: List<String> get() = TOOLS.map { it.name }

    /**
     * Default cap for truncate. For example, "ab\ncd\nef" with max 5 keeps "ab", because the last
     * newline in "ab\ncd" follows "ab". The rest is "cd\nef", which has one newline, so the result
     * is "ab\n...and 2 more".
     */
    const val MAX_TEXT = 4000
    /**
     * Cuts at the last newline within the first max characters, or hard at max when there is none,
     * then appends the count of the lines left after the cut.
     */
    fun truncate(s: String, max: Int = MAX_TEXT): String =
        if (s.length <= max) s
        else s.take(max).substringBeforeLast('\n', s.take(max)) +
            "\n...and ${s.substring(s.take(max).substringBeforeLast('\n', s.take(max)).length)
            .removePrefix("\n").count { it == '\n' } + 1} more"

    /** Compact JSON array of every tool */
    fun describe(): String = TOOLS.joinToString(",", "[", "]") { t ->
        val ps = t.params.joinToString(",", "{", "}") { q ->
            """${esc(q.name)}:{"type":${esc(q.type)},"description":${esc(q.description)},"required":${q.required}}"""
        }
        """{"name":${esc(t.name)},"description":${esc(t.description)},"params":$ps,"sensitivity":${esc(t.sensitivity)}}"""
    }

    /**
     * Returns the text wrapped in double quotes, with JSON escapes for quote, backslash and common
     * whitespace.
     */
    private fun esc(s: String) = buildString {
        append('"')
        for (c in s) append(
            when (c) {
                '"' -> "\\\""
                '\\' -> "\\\\"
                '\n' -> "\\n"
                '\r' -> "\\r"
                '\t' -> "\\t"
                else -> if (c < ' ') "\\u%04x".format(c.code) else c.toString()
            })
        append('"')
    }

    /**
     * Lenient parser for a flat JSON object. String values are unescaped; any other value is kept
     * as its trimmed raw text. Returns null when the text is not a well-formed object.
     */
    fun parseArgs(json: String?): Map<String, String>? {
        // Null, empty or whitespace-only input is treated as an empty object.
        val s = json?.trim().orEmpty().ifEmpty { "{}" }
        // Both brace checks together mean the text has at least two characters and its last
        // character is '}', which later index checks rely on.
        if (!s.startsWith("{") || !s.endsWith("}")) return null
        // A LinkedHashMap keeps key order; a repeated key keeps only its last value.
        val out = LinkedHashMap<String, String>()
        // Index 1 skips the opening brace; ws, str and the main loop all advance this shared
        // cursor.
        var i = 1

        fun ws() {
            while (i < s.length && s[i].isWhitespace()) i++
        }

        // Expects i on an opening quote and leaves i just past the closing quote. It returns null
        // when i is not on a quote or the string never closes.
        fun str(): String? {
            if (i >= s.length || s[i] != '"') return null
            i++
            val b = StringBuilder()
            while (i < s.length && s[i] != '"') {
                // A backslash that is the final character is appended as-is; the loop then runs
                // out and the string counts as unterminated.
                if (s[i] == '\\' && i + 1 < s.length) {
                    // Simple escapes map to their characters, and any other escaped character,
                    // such as a quote or slash, is kept literally.
                    i++
                    when (val c = s[i]) {
                        'b' -> b.append('\b')
                        'f' -> b.append('\u000C')
                        'n' -> b.append('\n')
                        'r' -> b.append('\r')
                        't' -> b.append('\t')
                        'u' -> {
                            // Reads up to four hex digits after 'u', so "0041" gives code 65.
                            // Fewer or non-hex digits make the whole parse return null.
                            val code = s.substring(i + 1, minOf(i + 5, s.length)).toIntOrNull(16) ?: return null
                            b.append(code.toChar())
                            // Moves onto the last hex digit; the i++ below then steps past it.
                            i += 4
                        }
                        else -> b.append(c)
                    }
                } else b.append(s[i])
                i++
            }
            // Reached when no closing quote was found before the end of the text.
            if (i >= s.length) return null
            i++
            return b.toString()
        }

        ws()
        // Safe to index, because the trailing '}' stops ws before the end. Whitespace-only content
        // returns an empty map.
        if (s[i] == '}') return out
        while (i < s.length) {
            ws()
            // Keys must be quoted. A trailing comma, as in {"a":1,}, fails here and yields null.
            val key = str() ?: return null
            ws()
            if (i >= s.length || s[i] != ':') return null
            i++
            ws()
            if (i >= s.length) return null
            // A quoted value is unescaped through str; anything else takes the raw branch.
            if (s[i] == '"') {
                out[key] = str() ?: return null
            } else {
                // Raw value: scan to the next top-level ',' or closing bracket
                val start = i
                var inStr = false
                var depth = 0
                // Nested brackets and quoted text are tracked, so {"n": [1,2], "t": 0.5} gives n =
                // "[1,2]" and t = "0.5". The comma inside the brackets is at depth 1 and does not
                // end the value.
                while (i < s.length) {
                    val c = s[i]
                    if (inStr) {
                        if (c == '"') inStr = false
                        else if (c == '\\') i++
                    } else if (c == '"') inStr = true
                    else if (c == '{' || c == '[') depth++
                    else if (c == '}' || c == ']') {
                        // At depth 0, a closing brace or bracket belongs to the enclosing object
                        // and ends the value.
                        if (depth == 0) break
                        depth--
                    } else if (c == ',' && depth == 0) break
                    i++
                }
                // minOf keeps the substring in range if scanning ran to the end of the text.
                out[key] = s.substring(start, minOf(i, s.length)).trim()
            }
            ws()
            // A comma starts the next member; the loop then skips whitespace and expects another
            // key.
            if (i < s.length && s[i] == ',') {
                i++
                continue
            }
            // After a value, only ',' or '}' is accepted; anything else makes the whole result
            // null.
            return if (i < s.length && s[i] == '}') out else null
        }
        return null
    }

    fun run(env: BrainEnv, tool: String, argsJson: String?): String {
        val t = TOOLS.firstOrNull { it.name == tool }
            ?: return "Unknown tool $tool. Available: ${NAMES.joinToString(", ")}."
        val args = parseArgs(argsJson) ?: return "args must be a JSON object."
        for (param in t.params) {
            // Optional parameters are not checked here. A required key that is present but blank
            // counts as missing.
            if (param.required && args[param.name].isNullOrBlank()) {
                return "Missing ${param.name}: ${param.description}."
            }
        }
        // Only a successful reply is passed through truncate; exception messages are returned as
        // they are.
        return try {
            truncate(t.run(env, args))
        } catch (e: Exception) {
            // Any exception from the tool or the environment becomes its message text, or a
            // generic line when the message is null.
            e.message ?: "The tool failed."
        }
    }
}
