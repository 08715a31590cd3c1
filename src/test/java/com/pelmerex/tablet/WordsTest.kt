/*
 * Words.detail is expected to give the two engine sentences back word for word under the default
 * resources. An unlisted sentence, "Bad render mode.", must also come back unchanged.
 */
package com.pelmerex.tablet

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WordsTest {
    @Test
    fun knownSentencesComeFromResAndOthersAsTheyAre() {
        val context = RuntimeEnvironment.getApplication()
        for (sentence in listOf(
            "This device couldn't decode the picture.",
            "Mac-droid on the Mac is newer than this app. Update Mac-droid on this device.",
        )) {
            assertEquals(sentence, Words.detail(context, sentence))
        }
        assertEquals("Bad render mode.", Words.detail(context, "Bad render mode."))
    }
}
