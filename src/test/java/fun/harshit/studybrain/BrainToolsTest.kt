/*
 * Checks BrainTools' pure helpers without an Android runtime: the flat JSON argument reader,
 * line-aware truncation, and how brain_ask passes a temperature on to a BrainEnv.
 */
package `fun`.harshit.studybrain

import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the tools rest on. */
class BrainToolsTest {
    @Test fun parseArgsReadsAFlatObject() {
        assertEquals(mapOf("a" to "x\"y\\z\n\u00e9/"), BrainTools.parseArgs("""{"a":"x\"y\\z\n\u00e9\/"}"""))
        // Values that are not strings keep their raw source text, with nested arrays and objects
        // kept whole; a comma or brace inside a quoted string does not end a value.
        assertEquals(mapOf("n" to "0.5", "list" to "[1, [2, 3]]", "obj" to """{"k": "v,}"}""", "b" to "true"),
            BrainTools.parseArgs("""{"n": 0.5, "list": [1, [2, 3]], "obj": {"k": "v,}"}, "b" : true }"""))
        // When a key repeats, the last value wins.
        assertEquals(mapOf("a" to "2"), BrainTools.parseArgs("""{"a":"1","a":"2"}"""))
        assertEquals(emptyMap<String, String>(), BrainTools.parseArgs(null))
        assertEquals(emptyMap<String, String>(), BrainTools.parseArgs("  "))
        assertEquals(emptyMap<String, String>(), BrainTools.parseArgs("{ }"))
        // Each bad input must give null; bad is the assertion message, so a failure names the
        // input that slipped through.
        for (bad in listOf("""{"a":1,}""", """{"a":"1" "b":"2"}""", """{"a":"open}""", """{"a":"\u12"}""", "[1]"))
            assertNull(bad, BrainTools.parseArgs(bad))
    }

    @Test fun truncateCutsAtALineAndCountsTheLinesLeft() {
        assertEquals("short", BrainTools.truncate("short", 10))
        // The first 4 chars "ab\nc" are cut back to the last line break, leaving "ab", and the two
        // lines not shown are counted.
        assertEquals("ab\n...and 2 more", BrainTools.truncate("ab\ncd\nef", 4))
        // With no line break in the first 4 chars the cut is mid-line, and the rest "ef\ngh"
        // counts as 2 lines.
        assertEquals("abcd\n...and 2 more", BrainTools.truncate("abcdef\ngh", 4))
    }

    @Test fun askTemperatureDefaultsAndIsClamped() {
        var temperature = -1f
        // A dynamic proxy implements BrainEnv: it records the third argument of ask as the
        // temperature and answers every call with "answer".
        val env = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BrainEnv::class.java)) { _, method, args ->
            if (method.name == "ask") temperature = args[2] as Float
            "answer"
        } as BrainEnv
        // A missing or non-numeric temperature falls back to 0.2, and numbers are clamped to 0..1,
        // so 1.5 gives 1 and -2 gives 0.
        for ((given, used) in listOf("" to 0.2f, ""","temperature":"warm"""" to 0.2f,
                ""","temperature":1.5""" to 1f, ""","temperature":-2""" to 0f, ""","temperature":0.7""" to 0.7f)) {
            assertEquals("answer", BrainTools.run(env, "brain_ask", """{"prompt":"hi"$given}"""))
            assertEquals(given, used, temperature)
        }
    }
}
