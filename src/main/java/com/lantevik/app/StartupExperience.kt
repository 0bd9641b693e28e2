/*
 * Shows a splash screen and plays a synthesized intro tone. After 80 ms the composable sets a flag
 * that starts its logo fade and scale animations. The same effect then calls playGothicIntroSound
 * on the Default dispatcher, which builds the whole waveform into memory and plays it through a
 * static AudioTrack. The file-level gothicAudioTrack field holds the track that is playing now.
 * Each new call stops and releases the track in that field, and a delayed cleanup thread frees a
 * track only if it still owns that field.
 */
package com.lantevik.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lantevik.app.ui.theme.gothicDisplayFont
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun TVNeoSplashScreen() {
    // Starts as false so the first frame draws the logo hidden at 0.55 scale. Setting it to true
    // gives both animations their targets.
    var start by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once while the splash stays in composition. The 80 ms delay lets
    // the first frame draw before the animation and audio begin.
    LaunchedEffect(Unit) {
        delay(80)
        start = true
        // El audio se sintetiza y reproduce fuera del hilo principal.
        withContext(Dispatchers.Default) { playGothicIntroSound() }
    }

    // Fades in over 1050 ms, which ends before the 1250 ms scale animation, so the logo is fully
    // opaque while it finishes growing.
    val logoAlpha by animateFloatAsState(
        targetValue = if (start) 1f else 0f,
        animationSpec = tween(1050, easing = FastOutSlowInEasing),
        label = "logoAlpha"
    )

    val logoScale by animateFloatAsState(
        targetValue = if (start) 1f else 0.55f,
        animationSpec = tween(1250, easing = FastOutSlowInEasing),
        label = "logoScale"
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(gothicBlack)
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        gothicBrass.copy(alpha = 0.10f),
                        gothicViolet.copy(alpha = 0.90f),
                        gothicSurfaceRaised.copy(alpha = 0.72f),
                        gothicSurface,
                        gothicBlack
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // Particulas de polvo doradas y plateadas.
        repeat(18) { index ->
            Box(
                modifier = Modifier
                    .offset(
                        x = ((index * 41) % 360 - 180).dp,
                        y = ((index * 73) % 720 - 360).dp
                    )
                    .size((index % 3 + 1).dp)
                    .clip(CircleShape)
                    .background(
                        if (index % 4 == 0) gothicBrass.copy(alpha = 0.102f)
                        else gothicSilver.copy(alpha = 0.1368f)
                    )
            )
        }

        // A fixed halo behind the logo. It is declared before the Column, so it is drawn
        // underneath it, and it does not animate.
        Box(
            modifier = Modifier
                .size(340.dp)
                .graphicsLayer {
                    alpha = 0.62f
                    scaleX = 1.15f
                    scaleY = 1.15f
                }
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            gothicBrass.copy(alpha = 0.22f),
                            gothicViolet.copy(alpha = 0.34f),
                            gothicSurfaceRaised.copy(alpha = 0.20f),
                            Color.Transparent
                        )
                    )
                )
        )

        // The animated values are read inside graphicsLayer. Each frame of the animation updates
        // only the layer's alpha and scale, and the layout stays the same.
        Column(
            modifier = Modifier.graphicsLayer {
                alpha = logoAlpha
                scaleX = logoScale
                scaleY = logoScale
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.ic_launcher_brand_text),
                contentDescription = "TV NEO PLUS",
                modifier = Modifier
                    .size(132.dp)
                    .clip(RoundedCornerShape(28.dp)),
                contentScale = ContentScale.Fit
            )

            Spacer(Modifier.height(26.dp))

            Text(
                text = "TV NEO PLUS",
                color = Color.White,
                fontSize = 40.sp,
                fontWeight = FontWeight.Black,
                fontFamily = gothicDisplayFont
            )

            Text(
                text = "N E O",
                color = gothicBrass,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                fontFamily = gothicDisplayFont
            )

            Spacer(Modifier.height(5.dp))

            Text(
                text = "EL UNIVERSO EN TUS MANOS",
                color = gothicSilver,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = gothicDisplayFont
            )

            Spacer(Modifier.height(28.dp))

            CircularProgressIndicator(
                modifier = Modifier.size(36.dp),
                color = gothicBrass,
                strokeWidth = 4.dp
            )
        }
    }
}

/**
 * Holds the track that is playing now. playGothicIntroSound and its cleanup thread both read and
 * replace it, and the cleanup thread compares it by reference.
 */
private var gothicAudioTrack: AudioTrack? = null

/**
 * Blocking call: it synthesizes every sample before playback starts, so callers run it off the
 * main thread.
 */
fun playGothicIntroSound() {
    val sampleRate = 44_100
    val duration = 2.35
    // 44100 × 2.35 gives 103635 mono samples, and the buffer later holds 207270 bytes.
    val frames = (sampleRate * duration).toInt()

    try {
        val samples = ShortArray(frames)

        // The attack reaches 1 at 0.75 s. The release starts below 1 after 1.3 s, because 2.35 −
        // 1.05 = 1.3. At t = 2.0 the release is 0.35 / 1.05 ≈ 0.33, and at the end it is 0.
        fun envelope(progress: Double): Double {
            val attack = min(1.0, progress / 0.75)
            val release = min(1.0, (duration - progress) / 1.05)
            return attack * release
        }

        // Acorde con tremolo, barrido descendente y destello a partir de 1.15 s.
        var i = 0
        while (i < frames) {
            val t = i / sampleRate.toDouble()
            val env = envelope(t)

            val tremolo = 0.78 + 0.22 * sin(2.638937829015426 * t)
            val notes = (
                sin(230.6557326265626 * t) * 0.26 +
                    sin(461.3114652531252 * t) * 0.32 +
                    sin(548.5849091698497 * t) * 0.17 +
                    sin(652.3831304444565 * t) * 0.13
                ) * tremolo

            // The factor inside the sine falls in a straight line from 155 at t = 0 to 83 at the
            // end.
            val breath = sin(2.0 * PI * (155.0 - 72.0 * (t / duration)) * t) * 0.12
            // The dust layer stays silent until 1.15 s. After that it decays by exp(−1.35·dt), so
            // at the last sample, with dt = 1.2, it is about 0.2 of its start.
            val dustTime = t - 1.15
            val dust = if (dustTime > 0.0) {
                (sin(3287.6767119817187 * dustTime) + 0.45 * sin(4142.189913758142 * dustTime)) *
                    exp(-1.35 * dustTime) * 0.08
            } else {
                0.0
            }

            // The worst-case sum is 0.88 + 0.12 + 0.116 ≈ 1.12. Multiplied by 0.30 and 32767, that
            // is about 10970, so the conversion to Short cannot wrap.
            val value = (notes + breath + dust) * env * Short.MAX_VALUE * 0.30
            samples[i] = value.toInt().toShort()
            i++
        }

        // A previous track may still be playing if the splash ran again. It is released before its
        // field entry is overwritten.
        gothicAudioTrack?.stop()
        gothicAudioTrack?.release()

        // MODE_STATIC with a buffer sized to the exact sample count. This lets the one write below
        // load the whole sound before play().
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(samples.size * Short.SIZE_BYTES)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()

        gothicAudioTrack = track
        // In static mode the data must be written before play(). Writing after play() would leave
        // the track with nothing to play.
        track.write(samples, 0, samples.size)
        track.setVolume(0.38f)
        track.play()

        // Frees the track after 2350 + 350 = 2700 ms. The extra 350 ms lets the last samples drain
        // before stop().
        Thread {
            try {
                Thread.sleep((duration * 1000).toLong() + 350)
                // A later call may have installed a newer track by now. The identity check makes
                // sure this thread frees only its own track.
                if (gothicAudioTrack === track) {
                    runCatching { track.stop() }
                    track.release()
                    gothicAudioTrack = null
                }
            } catch (_: Exception) {
                // Ignorado a propósito.
            }
        }.start()
    } catch (_: Exception) {
        // Any failure in building or starting the track lands here. The field is released and
        // cleared so the next call starts from nothing.
        gothicAudioTrack?.release()
        gothicAudioTrack = null
    }
}
