/*
 * Builds a full-screen status view from a stream phase and a detail message, with no state of its
 * own, so it redraws from whatever the caller passes in. The phase picks a dot color, a status
 * string and a hint line, and it decides whether a retry button appears. A non-blank detail goes
 * through Words.detail, which swaps known English sentences for localized strings and shows any
 * other text unchanged. Retrying is left entirely to the caller's onRetry.
 */
package com.pelmerex.tablet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Full-screen status: the app name, a colored status line, the Mac's detail
 * message and what to do next, plus a retry button once the stream has failed.
 */
@Composable
fun ViewerChrome(phase: StreamEngine.Phase, detail: String, onRetry: () -> Unit) {
    // Status dot color per phase.
    val dot = when (phase) {
        StreamEngine.Phase.Waiting -> Color(0xFF7D9089)
        StreamEngine.Phase.Starting -> Color(0xFFD98C26)
        StreamEngine.Phase.Playing -> Color(0xFF1F8A70)
        StreamEngine.Phase.Failed -> Color(0xFFD94A4A)
    }
    // Both whens cover every Phase with no else branch, so a new Phase constant will not compile
    // until it gets a color and a status here. Playing shows status_extended.
    val status = when (phase) {
        StreamEngine.Phase.Waiting -> stringResource(R.string.status_waiting)
        StreamEngine.Phase.Starting -> stringResource(R.string.status_starting)
        StreamEngine.Phase.Playing -> stringResource(R.string.status_extended)
        StreamEngine.Phase.Failed -> stringResource(R.string.status_stopped)
    }

    // The content is centered vertically and aligned to the start edge, inside 40dp of padding on
    // a near-black background.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF101312))
            .padding(40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Mac-droid",
            fontSize = 44.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color.White,
        )
        Row(
            modifier = Modifier.padding(top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A Spacer with no content is sized, clipped to a circle and filled, so it draws as a
            // 10dp status dot.
            Spacer(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(dot),
            )
            Spacer(Modifier.width(10.dp))
            Text(text = status, fontSize = 18.sp, fontWeight = FontWeight.Medium, color = Color(0xFFE6EFEA))
        }
        // A detail that is empty or only whitespace shows waiting_short. Otherwise the lookup
        // needs an exact match, so any change in the sender's wording falls back to the raw
        // English text.
        Text(
            text = if (detail.isBlank()) stringResource(R.string.waiting_short) else Words.detail(LocalContext.current, detail),
            modifier = Modifier.padding(top = 12.dp),
            fontSize = 16.sp,
            color = Color(0xFFC2D1CA),
        )

        // Only Waiting gets about_waiting, and Starting, Playing and Failed all show about_stop.
        Text(
            text = if (phase == StreamEngine.Phase.Waiting) stringResource(R.string.about_waiting) else stringResource(R.string.about_stop),
            modifier = Modifier.padding(top = 16.dp),
            fontSize = 14.sp,
            color = Color(0xFF7F918A),
        )
        // This line appears in every phase.
        Text(
            text = stringResource(R.string.about_debugging),
            modifier = Modifier.padding(top = 10.dp),
            fontSize = 14.sp,
            color = Color(0xFF7F918A),
        )

        // The button stays on screen until the caller moves the phase out of Failed. Clicking it
        // only calls onRetry.
        if (phase == StreamEngine.Phase.Failed) {
            Button(
                onClick = onRetry,
                modifier = Modifier.padding(top = 24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF1F8A70),
                    contentColor = Color.White,
                ),
                content = ComposableSingletonsViewerChromeKt.tryAgainLabel,
            )
        }
    }
}
