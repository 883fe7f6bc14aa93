/*
 * Keeps the slider thumb lambda in a nested object, so every slider that uses it shares one
 * instance. The lambda takes a SliderState but never reads it, so the thumb looks the same at
 * every value. It stacks two 24dp boxes in a centered parent.
 */
package com.garbeno.mate_client.widget.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ComposableSingletons {
    object AppWidgetConfigScreenKt {
        // Slider thumb: a blurred shadow under a rounded square
        @OptIn(ExperimentalMaterial3Api::class)
        internal val sliderThumb: @Composable (SliderState) -> Unit = {
            Box(
                modifier = Modifier.size(24.dp),
                contentAlignment = Alignment.Center
            ) {
                // Drawn first, so it sits beneath the face. It fills the 24dp parent, is moved 1dp
                // down and blurred 1dp, in black at 20% alpha. A 12dp radius on a 24dp box makes
                // it a circle.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .offset(y = 1.dp)
                        .blur(1.dp)
                        .background(
                            color = Color.Black.copy(alpha = 0.2f),
                            shape = RoundedCornerShape(12.dp)
                        )
                )
                // Drawn last, so it covers the shadow except the blurred edge that shows below it.
                // Clipping with a 12dp radius on a 24dp square makes a white disc.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .padding(0.dp)
                        .background(Color.White)
                        .width(24.dp)
                        .height(24.dp)
                )
            }
        }
    }
}
