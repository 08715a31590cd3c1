package com.pelmerex.tablet

import android.content.Context

/**
 * Maps the exact English status sentences sent by the Mac to localized strings
 * from res/values. Unknown sentences are shown as they arrived.
 */
object Words {
    /**
     * Keys must equal the Mac's sentences character for character, including case and punctuation.
     * Any change in wording on the Mac silently falls back to showing the English text.
     */
    private val details = mapOf(
        "Waiting for your Mac. Plug in the cable, then click Extend display in Mac-droid on the Mac." to R.string.detail_waiting,
        "The Mac is creating the Mac-droid display." to R.string.detail_starting,
        "The Mac and this device stopped understanding each other. Connect again from the Mac. If it keeps happening, update Mac-droid on the Mac." to R.string.detail_garbled,
        "This device couldn't decode the picture." to R.string.detail_decode,
        "A frame was larger than the decoder accepts." to R.string.detail_too_large,
        "Mac-droid on the Mac is too old for this app. Update Mac-droid on the Mac." to R.string.detail_mac_old,
        "Mac-droid on the Mac is newer than this app. Update Mac-droid on this device." to R.string.detail_mac_new,
        "The Mac offered a picture format this device can't show." to R.string.detail_format,
    )

    /** The localized string for a known sentence, otherwise the sentence itself. */
    fun detail(context: Context, english: String): String =
        details[english]?.let { context.getString(it) } ?: english
}
