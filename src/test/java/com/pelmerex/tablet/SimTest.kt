/*
 * Checks Sim's option parsing on one comma-separated line: tokens are trimmed, and a key=value
 * token counts for int but not for has. The first value for a key wins, and a value that is not a
 * number gives null rather than throwing.
 */
package com.pelmerex.tablet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SimTest {
    @Test
    fun tokensAreTrimmedAndTheFirstValueWins() {
        val sim = Sim(" nohevc, hz=60 ,,hz=30, ppi=x\n")
        assertTrue(sim.has("nohevc"))
        assertFalse(sim.has("hz"))
        assertEquals(60, sim.int("hz"))
        assertNull(sim.int("ppi"))
    }
}
