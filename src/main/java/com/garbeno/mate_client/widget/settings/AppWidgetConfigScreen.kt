/*
 * Renders the widget settings screen: a title bar with a Done action, a live preview of a sample
 * widget, a transparency slider, and radio menus for text scale and dark mode. State comes from
 * the view model's widgetInfo flow, collected as Compose state. Each change recomposes the preview
 * and the controls together. No control keeps a value of its own; each reports the user's choice
 * through a view model callback. Dark mode is an Int code (-1 follow system, 1 light, 2 dark),
 * text scale is a nullable Float (null follows system), and private helpers at the end map the
 * dark mode code to the preview's color resources.
 */
package com.garbeno.mate_client.widget.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garbeno.mate_client.R
import com.garbeno.mate_client.util.resolveDefaultTextColor
import com.garbeno.mate_client.util.resolveThemeColorInt

/**
 * [AppWidget] 設定畫面 Screen.
 */
@Composable
fun AppWidgetConfigScreen(
    viewModel: AppWidgetConfigViewModel,
    onDoneClick: () -> Unit,
) {
    // Collecting here closes the loop: a change sent through any callback below returns as a new
    // widgetInfo and redraws the preview, slider label and checked radio buttons in one
    // recomposition.
    val widgetInfo by viewModel.widgetInfo.collectAsState()

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .background(colorResource(id = R.color.widget_config_background)),
        verticalArrangement = Arrangement.Top,
    ) {
        SettingNavigationBar(
            onDoneClick = onDoneClick,
        )

        WidgetSample(
            alpha = widgetInfo.alpha,
            darkMode = widgetInfo.darkMode,
            textScale = widgetInfo.textScale,
        )

        // The slider works in raw alpha units 0 to 255 while the label shows a percent. The lambda
        // divides as Float, so alpha 128 gives 128 / 255 * 100 ≈ 50.2, which toInt truncates to
        // 50, and 255 gives 100.
        TransparencyProgressBar(
            alpha = widgetInfo.alpha.toFloat(),
            onAlphaChange = viewModel::onAlphaChange,
            convertAlphaToPercentage = { alpha ->
                (alpha / 255 * 100).toInt()
            },
        )

        // weight(1f) gives this column only the height left after the fixed-height bar, preview
        // and slider, and verticalScroll lets both menus scroll inside that space when it is too
        // short.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
        ) {
            Spacer(modifier = Modifier.height(16.dp))

            TextScaleSettingMenu(
                textScale = widgetInfo.textScale,
                onTextScaleChange = viewModel::onTextScaleChange,
            )

            HorizontalDivider(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp),
                thickness = 1.dp,
                color = colorResource(id = R.color.widget_config_divider),
            )

            Spacer(modifier = Modifier.height(23.dp))

            DarkModeSettingMenu(
                darkMode = widgetInfo.darkMode,
                onDarkModeChange = viewModel::onDarkModeChange,
            )
        }
    }
}

/**
 * Shows three choices and marks the one whose code equals darkMode; a tap only reports the new
 * code upward, and the check moves once widgetInfo comes back changed.
 */
@Composable
fun DarkModeSettingMenu(
    darkMode: Int,
    onDarkModeChange: (darkMode: Int) -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
    ) {
        MenuTitleText(
            text = R.string.dark_mode,
        )
        Spacer(modifier = Modifier.height(4.dp))
        // Codes are matched exactly: -1 follows the system, 2 is dark and 1 is light, the same
        // codes the color helpers at the end read. A stored code outside these leaves no button
        // checked, and the preview then uses the system colors.
        ConfigureRadioButton(
            text = R.string.follow_system,
            checked = darkMode == -1,
            onTapButton = {
                onDarkModeChange(-1)
            },
        )
        ConfigureRadioButton(
            text = R.string.dark_mode_dark,
            checked = darkMode == 2,
            onTapButton = {
                onDarkModeChange(2)
            },
        )
        ConfigureRadioButton(
            text = R.string.dark_mode_light,
            checked = darkMode == 1,
            onTapButton = {
                onDarkModeChange(1)
            },
        )
    }
}

/**
 * null stands for follow system; the other choices are fixed multipliers compared with == against
 * the same literals their taps send, so a value stored from these callbacks matches its button,
 * while any other value leaves none checked.
 */
@Composable
fun TextScaleSettingMenu(
    textScale: Float?,
    onTextScaleChange: (textScale: Float?) -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
    ) {
        MenuTitleText(
            text = R.string.text_scale,
        )
        Spacer(modifier = Modifier.height(4.dp))
        ConfigureRadioButton(
            text = R.string.follow_system,
            checked = textScale == null,
            onTapButton = {
                onTextScaleChange(null)
            },
        )
        ConfigureRadioButton(
            text = R.string.text_scale_small,
            checked = textScale == 0.8f,
            onTapButton = {
                onTextScaleChange(0.8f)
            },
        )
        ConfigureRadioButton(
            text = R.string.text_scale_medium,
            checked = textScale == 1f,
            onTapButton = {
                onTextScaleChange(1f)
            },
        )
        ConfigureRadioButton(
            text = R.string.text_scale_large,
            checked = textScale == 1.5f,
            onTapButton = {
                onTextScaleChange(1.5f)
            },
        )
    }
}

/**
 * text is a string resource id, not literal text.
 */
@Composable
fun MenuTitleText(
    text: Int,
) {
    // The helper's Int result is wrapped in Color(...) for the title style, the same way the other
    // labels on this screen are colored.
    val themeColor = resolveDefaultTextColor(LocalContext.current)
    Text(
        text = stringResource(id = text),
        style =
            TextStyle(
                color = Color(themeColor),
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp,
            ),
    )
}

/**
 * alpha arrives as a Float for the slider, but changes go out as Int, so the view model only ever
 * receives whole alpha values.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransparencyProgressBar(
    alpha: Float,
    onAlphaChange: (alpha: Int) -> Unit,
    convertAlphaToPercentage: (alpha: Float) -> Int,
) {
    // The Int returned here is used for the active and inactive track colors and for the custom 2
    // dp track, so the bar has one color on both sides of the transparent thumb.
    val primaryColor =
        null.resolveThemeColorInt(
            LocalContext.current,
            R.color.transparency_track_light,
            R.color.transparency_track_dark,
            R.color.transparency_track_fallback,
        )
    val themeColor = resolveDefaultTextColor(LocalContext.current)

    // onValueChange truncates the slider position with toInt, so a drag to 127.9 reports 127, and
    // valueRange keeps every reported value within 0 to 255.
    Row(
        modifier =
            Modifier
                .padding(start = 12.dp, end = 12.dp)
                .fillMaxWidth()
                .height(30.dp),
    ) {
        // トランスペアレンシシークバー
        Slider(
            modifier = Modifier.weight(1f),
            value = alpha,
            onValueChange = { newValue ->
                onAlphaChange(newValue.toInt())
            },
            valueRange = 0f..255f,
            colors =
                SliderDefaults.colors(
                    thumbColor = Color.Transparent,
                    activeTrackColor = Color(primaryColor),
                    inactiveTrackColor = Color(primaryColor),
                ),
            thumb = ComposableSingletons.AppWidgetConfigScreenKt.sliderThumb,
            track = {
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(2.dp)
                            .background(Color(primaryColor)),
                )
            },
        )

        // トランスペアレンシ値のテキスト
        Box(
            modifier =
                Modifier
                    .width(50.dp)
                    .fillMaxHeight(),
            contentAlignment = Alignment.Center,
        ) {
            // The label reads the same alpha the slider shows, so it updates on each drag once the
            // new widgetInfo recomposes this bar.
            Text(
                text = "${convertAlphaToPercentage(alpha)}%",
                color = Color(themeColor),
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
fun SettingNavigationBar(
    onDoneClick: () -> Unit,
) {
    val themeColor = resolveDefaultTextColor(LocalContext.current)
    // The title is centered in the 44 dp bar and Done is aligned to the end; only Done is
    // clickable, and it just calls onDoneClick without touching the view model here.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .background(colorResource(id = R.color.widget_config_background))
                .padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(id = R.string.widget_settings),
            modifier =
                Modifier
                    .align(Alignment.Center),
            style =
                TextStyle(
                    color = Color(themeColor),
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                ),
        )
        Text(
            text = stringResource(id = R.string.done),
            modifier =
                Modifier
                    .align(Alignment.CenterEnd)
                    .clickable {
                        onDoneClick()
                    },
            style =
                TextStyle(
                    color = Color(themeColor),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 15.sp,
                ),
        )
    }
}

@Composable
fun WidgetSample(
    alpha: Int,
    darkMode: Int,
    textScale: Float?,
) {
    // All three colors come from the same darkMode code, so tile, card and text switch together
    // when the dark mode choice changes.
    val tileColor = backgroundColor(darkMode)
    val sampleWidgetBgColor = sampleWidgetColor(darkMode)
    val textColor = sampleWidgetTextColor(darkMode)
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(168.dp)
                .background(colorResource(id = tileColor))
                .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // alpha / 255.0f maps the stored alpha to Compose opacity from 0 to 1, so 204 becomes 0.8.
        // It is applied before clip and background, so the whole card, text included, fades while
        // the tile behind it stays opaque.
        Column(
            modifier =
                Modifier
                    .width(200.dp)
                    .height(120.dp)
                    .alpha(alpha = alpha / 255.0f)
                    .clip(shape = RoundedCornerShape(8.dp))
                    .background(colorResource(id = sampleWidgetBgColor)),
        ) {
            Box(
                modifier =
                    Modifier
                        .padding(
                            start = 12.dp,
                            top = 12.dp,
                            end = 12.dp,
                        ),
            ) {
                // The title font scales with textScale, with null treated as 1: 14 sp at medium,
                // 11.2 sp at small and 21 sp at large.
                Text(
                    text = stringResource(id = R.string.sample_widget_title),
                    style =
                        TextStyle(
                            color = colorResource(id = textColor),
                            fontSize = (14 * (textScale ?: 1f)).sp,
                            fontWeight = FontWeight.Normal,
                        ),
                )
            }

            // Both sample rows get the same textScale and darkMode as the title, so the whole
            // preview reflects the current settings.
            ExampleTodoItem(
                textScale = textScale,
                darkMode = darkMode,
                resId = R.string.sample_todo_1,
            )
            ExampleTodoItem(
                textScale = textScale,
                darkMode = darkMode,
                resId = R.string.sample_todo_2,
            )
        }
    }
}

@Composable
private fun ExampleTodoItem(
    textScale: Float?,
    darkMode: Int,
    resId: Int,
) {
    val textColor = sampleWidgetTextColor(darkMode)
    val checkScale = textScale ?: 1f
    Row(
        modifier =
            Modifier
                .padding(
                    start = 12.dp,
                    top = 12.dp,
                    end = 12.dp,
                ),
    ) {
        // Both images sit in one Box with no offset and are drawn in order, so the check mark lies
        // on top of the checkbox outline.
        Box(
            modifier = Modifier,
        ) {
            Image(
                painter =
                    painterResource(
                        id = R.drawable.ic_todo_checkbox,
                    ),
                contentDescription = stringResource(id = R.string.todo_check_description),
            )
            Image(
                painter =
                    painterResource(
                        id = R.drawable.ic_todo_check,
                    ),
                contentDescription = stringResource(id = R.string.todo_check_description),
            )
        }
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = stringResource(id = resId),
            style =
                TextStyle(
                    color = colorResource(id = textColor),
                    fontSize = (13 * checkScale).sp,
                ),
        )
    }
}

@Composable
fun ConfigureRadioButton(
    text: Int,
    checked: Boolean,
    onTapButton: () -> Unit,
) {
    val textColor = resolveDefaultTextColor(LocalContext.current)
    // The whole row is the tap target, so tapping the label or the gap selects the option.
    // RadioButton gets onClick = null, so it only displays checked and takes no tap of its own.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(vertical = 8.dp)
                .clickable {
                    onTapButton()
                },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(id = text),
            style =
                TextStyle(
                    color = Color(textColor),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 15.sp,
                ),
        )
        RadioButton(
            selected = checked,
            colors =
                RadioButtonDefaults.colors(
                    selectedColor = colorResource(id = R.color.radio_selected),
                    unselectedColor = colorResource(id = R.color.radio_unselected),
                ),
            onClick = null,
        )
    }
}

/**
 * Any code other than 1 or 2, including -1 for follow system, falls through to the system tile
 * color.
 */
private fun backgroundColor(darkMode: Int) =
    when (darkMode) {
        1 -> R.color.sample_tile_background_light
        2 -> R.color.sample_tile_background_dark
        else -> R.color.sample_tile_background_system
    }

/**
 * Uses the same code mapping as backgroundColor, so the card and its tile always come from the
 * same mode.
 */
private fun sampleWidgetColor(darkMode: Int) =
    when (darkMode) {
        1 -> R.color.sample_widget_background_light
        2 -> R.color.sample_widget_background_dark
        else -> R.color.sample_widget_background_system
    }

fun sampleWidgetTextColor(darkMode: Int) =
    when (darkMode) {
        1 -> R.color.sample_widget_text_light
        2 -> R.color.sample_widget_text_dark
        else -> R.color.sample_widget_text_system
    }
