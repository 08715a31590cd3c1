package com.pelmerex.tablet

/** LZ4 block decompressor. */
object Lz4 {
    /**
     * Returns true only if the input decodes to exactly dstLen bytes written from dst[0]; any bad
     * length or offset returns false, with dst partly written.
     */
    fun decompress(src: ByteArray, srcOffset: Int, srcLen: Int, dst: ByteArray, dstLen: Int): Boolean {
        var ip = srcOffset
        val iend = srcOffset + srcLen
        var op = 0
        while (ip < iend) {
            val token = src[ip++].toInt() and 0xFF
            var litLen = token ushr 4
            // A nibble of 15 means extra length bytes follow, each added in; a byte of 255
            // continues the run, e.g. 15+255+3 = 273.
            if (litLen == 15) {
                while (ip < iend) {
                    val b = src[ip++].toInt() and 0xFF; litLen += b; if (b != 255) break
                }
            }
            if (ip + litLen > iend || op + litLen > dstLen) return false
            System.arraycopy(src, ip, dst, op, litLen)
            ip += litLen; op += litLen
            if (ip >= iend) break            // last sequence ends with literals only
            if (ip + 2 > iend) return false
            val offset = (src[ip].toInt() and 0xFF) or ((src[ip + 1].toInt() and 0xFF) shl 8)
            ip += 2
            // The offset must reach back only into bytes already written.
            if (offset == 0 || offset > op) return false
            // A match is at least four bytes long, so nibble 0 means 4.
            var matchLen = (token and 0x0F) + 4
            if ((token and 0x0F) == 15) {
                while (ip < iend) {
                    val b = src[ip++].toInt() and 0xFF; matchLen += b; if (b != 255) break
                }
            }
            if (op + matchLen > dstLen) return false
            var ref = op - offset
            // When offset is below matchLen the ranges overlap, so a byte-by-byte copy repeats the
            // pattern, which arraycopy would not.
            if (offset >= matchLen) { System.arraycopy(dst, ref, dst, op, matchLen); op += matchLen }
            else for (i in 0 until matchLen) dst[op++] = dst[ref++]
        }
        return op == dstLen
    }
}
