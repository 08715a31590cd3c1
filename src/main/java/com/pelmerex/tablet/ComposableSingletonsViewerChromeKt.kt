/*
 * Holds the try-again button content as a property of a singleton object, so one lambda is shared.
 */
package com.pelmerex.tablet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object ComposableSingletonsViewerChromeKt {
    // Content of the "try again" button.
    internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.try_again))
    }
}
