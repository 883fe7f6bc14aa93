package com.garbeno.mate_client.widget

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.VectorDrawable

import androidx.annotation.ColorInt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap
import androidx.core.graphics.toColorInt
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.layout.wrapContentHeight
import androidx.glance.layout.wrapContentWidth
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import com.garbeno.mate_client.MainActivity
import com.garbeno.mate_client.R

import model.ListRowItem

/**
 * Glance calls provideGlance for each widget instance it has to render; everything below is
 * composed inside that call.
 */
class TodoMateAppWidget : GlanceAppWidget() {
    override var stateDefinition: GlanceStateDefinition<*> = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Glance only hands over an opaque GlanceId; converting it gives the view model the
        // integer id the platform uses for this widget instance.
        val widgetId = GlanceAppWidgetManager(context)
            .getAppWidgetId(id)
        // One view model per provideGlance call; collecting its uiState below makes each new
        // emission recompose the content.
        val viewModel = TodoMateAppWidgetViewModel(widgetId)
        provideContent {
            val uiState by viewModel.uiState.collectAsState()
            // uiState is a delegated local, so Kotlin does not smart-cast it and each branch casts
            // explicitly.
            when (uiState) {
                is Empty -> EmptyWidget(context, uiState as Empty)
                is Success -> TodoMateAppWidgetContent(context, viewModel, uiState as Success)
            }
        }
    }

    /**
     * Shown for the Empty state: a centered title and description on the tinted background, and a
     * tap anywhere on the panel opens MainActivity.
     */
    @Composable
    private fun EmptyWidget(context: Context, uiState: Empty) {
        // darkMode 2 forces the dark palette and 1 the light one; any other value leaves both
        // flags false, so the helpers return the unsuffixed resources.
        val isForceDarkWidget = uiState.widgetInfo.darkMode == 2
        val isForceLightWidget = uiState.widgetInfo.darkMode == 1

        // The resource color is resolved to an int first so its alpha can be replaced;
        // widgetInfo.alpha is on a 0–255 scale, e.g. 204 / 255f gives 0.8, meaning 80 % opaque.
        val backgroundColor =
            Color(
                ContextCompat.getColor(
                    context,
                    getWidgetBackgroundBaseColor(isForceDarkWidget, isForceLightWidget)
                )
            ).copy(
                alpha = uiState.widgetInfo.alpha / 255f
            )
        // Unlike the background, this stays a color resource id and goes straight into
        // ColorProvider, so no alpha change is applied to the title.
        val titleColor =
            getWidgetTitleTextColor(isForceDarkWidget, isForceLightWidget)

        // The description uses a fixed 0.8 alpha, independent of the background alpha set by
        // widgetInfo.alpha.
        val descColor =
            Color(
                ContextCompat.getColor(
                    context,
                    getWidgetEmptyDescBaseTextColor(isForceDarkWidget, isForceLightWidget)
                )
            ).copy(alpha = 0.8f)
        // A null textScale means unscaled; with 1.2 the 14.sp title becomes 16.8.sp and the 13.sp
        // description 15.6.sp.
        val textScale: Float = uiState.widgetInfo.textScale ?: 1f
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .padding(12.dp)
                .background(backgroundColor).cornerRadius(8.dp)
                .clickable {
                    // The click runs with the widget's context, not an activity, so
                    // FLAG_ACTIVITY_NEW_TASK is required for startActivity to succeed from it.
                    val intent = Intent(context, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }
        ) {
            Column(
                modifier = GlanceModifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    modifier = GlanceModifier.fillMaxWidth().wrapContentHeight(),
                    text = context.getString(R.string.widget_empty_title),
                    style = TextStyle(
                        color = ColorProvider(titleColor),
                        fontSize = 14.sp.times(textScale)
                    )
                )
                Text(
                    modifier = GlanceModifier.fillMaxWidth().wrapContentHeight()
                        .padding(top = 2.dp),
                    text = context.getString(R.string.widget_empty_description),
                    style = TextStyle(
                        color = ColorProvider(descColor),
                        fontSize = 13.sp.times(textScale)
                    )
                )
            }
        }
    }

    /**
     * Shown for the Success state: a bold header with the number of incomplete rows above a
     * scrolling list in which each row shows a tinted checkbox and one line of content; the panel
     * and every row open the app through the view model.
     */
    @Composable
    private fun TodoMateAppWidgetContent(
        context: Context,
        todoMateAppWidgetViewModel: TodoMateAppWidgetViewModel,
        uiState: Success
    ) {
        // Reads the "now" key of the widget state; the value itself is not used
        val now = currentState<Preferences>()[longPreferencesKey("now")]
        val isForceDarkWidget = uiState.widgetInfo.darkMode == 2
        val isForceLightWidget = uiState.widgetInfo.darkMode == 1
        val todoItems = uiState.listRowItems
        // Only rows with completed == false are counted.
        val todoItemCount = todoItems.count { item -> !item.completed }

        // The count alone can't tell an empty list from a finished one: with 3 rows all completed
        // this is true and the header shows no number, while an empty list leaves it false and the
        // header reads the title plus " 0". With 3 rows of which 1 is incomplete, the header is
        // the title plus " 1".
        val isAllClear: Boolean = todoItems.isNotEmpty() && (todoItemCount == 0)

        // Same derivation as in EmptyWidget: the resolved resource color with widgetInfo.alpha /
        // 255f as its alpha.
        val backgroundColor = Color(
            ContextCompat.getColor(
                context,
                getWidgetBackgroundBaseColor(isForceDarkWidget, isForceLightWidget)
            )
        ).copy(
            alpha = uiState.widgetInfo.alpha / 255f
        )
        val titleColor = getWidgetTitleTextColor(isForceDarkWidget, isForceLightWidget)
        val textScale: Float = uiState.widgetInfo.textScale ?: 1f
        // Padding is 16.dp at the top and 12.dp on the other sides; the panel's click is handed to
        // the view model instead of building an intent here.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .padding(
                    start = 12.dp,
                    top = 16.dp,
                    end = 12.dp,
                    bottom = 12.dp
                ).background(backgroundColor).cornerRadius(8.dp)
                .clickable { todoMateAppWidgetViewModel.startTodoMateApp(context) }
        ) {
            Column(
                modifier = GlanceModifier.fillMaxSize(),
                verticalAlignment = Alignment.Vertical.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The header row keeps 12.dp of end padding and centers its single text
                // horizontally.
                Row(
                    modifier = GlanceModifier.fillMaxWidth().wrapContentHeight().padding(
                        end = 12.dp
                    ),
                    verticalAlignment = Alignment.Vertical.Top,
                    horizontalAlignment = Alignment.Horizontal.CenterHorizontally
                ) {
                    Text(
                        modifier = GlanceModifier.wrapContentWidth(),
                        text = context.getString(R.string.widget_title) + if (isAllClear) {
                            ""
                        } else {
                            " $todoItemCount"
                        },
                        style = TextStyle(
                            color = ColorProvider(titleColor),
                            fontSize = 15.sp.times(textScale),
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
                LazyColumn(
                    modifier = GlanceModifier.fillMaxWidth().wrapContentHeight()
                        .padding(top = 9.5.dp)
                ) {
                    // The text color depends only on the two darkMode flags, so every row gets the
                    // same resource id.
                    items(todoItems) { rowItem ->
                        val textColor = getWidgetTodoContentTextColor(
                            isForceDarkWidget,
                            isForceLightWidget
                        )
                        // Each row repeats the panel's click action, so tapping a row also calls
                        // startTodoMateApp.
                        Row(
                            modifier = GlanceModifier
                                .fillMaxWidth()
                                .wrapContentHeight()
                                .padding(vertical = 4.5.dp)
                                .clickable { todoMateAppWidgetViewModel.startTodoMateApp(context) },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The Box stacks its children: the tinted checkbox is drawn first and,
                            // for completed rows, the check mark is drawn over it at the same
                            // 19×18 dp size.
                            Box(
                                modifier = GlanceModifier
                                    .wrapContentWidth()
                                    .wrapContentHeight(),
                            ) {
                                TintedCheckBoxImage(
                                    context,
                                    rowItem,
                                    isForceDarkWidget,
                                    isForceLightWidget
                                )
                                if (rowItem.completed) {
                                    // The 0.45.dp padding insets the check mark slightly inside
                                    // the checkbox image.
                                    Image(
                                        modifier = GlanceModifier
                                            .padding(0.45.dp)
                                            .width(19.dp)
                                            .height(18.dp),
                                        provider = ImageProvider(R.drawable.ic_check),
                                        contentDescription = context.getString(
                                            R.string.checkbox_content_description
                                        ),
                                        contentScale = ContentScale.Fit
                                    )
                                }
                            }
                            Spacer(
                                modifier = GlanceModifier.width(8.dp)
                            )
                            // maxLines = 1 holds every row to a single line whatever the content
                            // length.
                            Text(
                                modifier = GlanceModifier.padding(bottom = 2.dp)
                                    .fillMaxWidth().wrapContentHeight(),
                                text = rowItem.content,
                                style = TextStyle(
                                    color = ColorProvider(textColor),
                                    fontSize = 14.sp.times(textScale)
                                ),
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The four color helpers return resource ids, not color ints; forced dark wins over forced
     * light, and with neither flag set the unsuffixed resource is used.
     */
    private fun getWidgetBackgroundBaseColor(
        isForceDarkWidget: Boolean,
        isForceLightWidget: Boolean
    ): Int {
        return if (isForceDarkWidget) {
            R.color.widget_background_dark
        } else if (isForceLightWidget) {
            R.color.widget_background_light
        } else {
            R.color.widget_background
        }
    }

    /**
     * Used only by EmptyWidget, which resolves the id with ContextCompat so it can apply the 0.8
     * alpha.
     */
    private fun getWidgetEmptyDescBaseTextColor(
        isForceDarkWidget: Boolean,
        isForceLightWidget: Boolean
    ): Int {
        return if (isForceDarkWidget) {
            R.color.widget_empty_desc_text_dark
        } else if (isForceLightWidget) {
            R.color.widget_empty_desc_text_light
        } else {
            R.color.widget_empty_desc_text
        }
    }

    /**
     * Used by both layouts for the title text; callers pass the id straight into ColorProvider.
     */
    private fun getWidgetTitleTextColor(
        isForceDarkWidget: Boolean,
        isForceLightWidget: Boolean
    ): Int {
        return when {
            isForceDarkWidget -> {
                R.color.widget_title_text_dark
            }

            isForceLightWidget -> {
                R.color.widget_title_text_light
            }

            else -> {
                R.color.widget_title_text
            }
        }
    }

    /**
     * Called once per list row; the result depends only on the two flags.
     */
    private fun getWidgetTodoContentTextColor(
        isForceDarkWidget: Boolean,
        isForceLightWidget: Boolean
    ): Int {
        return when {
            isForceDarkWidget -> {
                R.color.widget_todo_content_text_dark
            }

            isForceLightWidget -> {
                R.color.widget_todo_content_text_light
            }

            else -> {
                R.color.widget_todo_content_text
            }
        }
    }

    /**
     * Rasterizes only a framework VectorDrawable; any other drawable type, or none, yields null so
     * getBitmap can fall back to the raster resource. The bitmap has the drawable's intrinsic size
     * in pixels.
     */
    private fun vectorDrawableToBitmap(context: Context, drawableRes: Int): Bitmap? {
        val drawable = ContextCompat.getDrawable(context, drawableRes)
        if (drawable is VectorDrawable) {
            val w = drawable.intrinsicWidth
            val h = drawable.intrinsicHeight
            // The core-ktx createBitmap defaults to ARGB_8888, which keeps the transparent areas
            // that tintImage relies on.
            val bitmap = createBitmap(w, h)
            val canvas = Canvas(bitmap)
            // A drawable's bounds start empty, so without this call nothing would be drawn;
            // matching the canvas size makes the vector fill the bitmap.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
        return null
    }

    /**
     * Recolors into a new bitmap of the same size: with SRC_IN the color filter keeps each pixel's
     * alpha but replaces its color with tintColor, so an opaque outline of any color comes out in
     * tintColor while transparent pixels stay transparent. The input bitmap is not modified.
     */
    private fun tintImage(bitmap: Bitmap, @ColorInt tintColor: Int): Bitmap {
        val paint = Paint()
        paint.setColorFilter(PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN))
        val bitmapResult = createBitmap(bitmap.width, bitmap.height)
        val canvas = Canvas(bitmapResult)
        // A null source rect draws the whole bitmap into a destination of identical size, so no
        // scaling happens.
        canvas.drawBitmap(
            bitmap,
            null,
            android.graphics.Rect(0, 0, bitmap.width, bitmap.height),
            paint
        )
        return bitmapResult
    }

    /**
     * Tries the vector resource first and decodes the raster resource only when the vector path
     * returns null.
     */
    private fun getBitmap(
        context: Context,
        vectorDrawable: Int,
        rasterDrawable: Int
    ): Bitmap {
        var bitmap = vectorDrawableToBitmap(context, vectorDrawable)
        if (bitmap == null) {
            val bm = BitmapFactory.decodeResource(context.resources, rasterDrawable)
            // The decoded bitmap is copied as a mutable ARGB_8888 bitmap, matching the config
            // produced by the vector path.
            bitmap = bm.copy(Bitmap.Config.ARGB_8888, true)
        }
        return bitmap
    }

    /**
     * Completed rows use the row's own color string parsed by toColorInt, e.g. "#FF5722" gives
     * 0xFFFF5722; a string it can't parse throws and falls back to the palette's done color.
     * Incomplete rows ignore rowItem.color and take the palette's undone color.
     */
    private fun getCheckBoxColor(
        context: Context,
        rowItem: ListRowItem,
        isForceDarkWidget: Boolean,
        isForceLightWidget: Boolean,
    ): Int {
        return if (rowItem.completed) {
            try {
                rowItem.color.toColorInt()
            } catch (e: Exception) {
                when {
                    isForceDarkWidget -> {
                        ContextCompat.getColor(context, R.color.checkbox_done_dark)
                    }

                    isForceLightWidget -> {
                        ContextCompat.getColor(context, R.color.checkbox_done_light)
                    }

                    else -> {
                        ContextCompat.getColor(context, R.color.checkbox_done)
                    }
                }
            }
        } else {
            when {
                isForceDarkWidget -> {
                    ContextCompat.getColor(context, R.color.checkbox_undone_dark)
                }

                isForceLightWidget -> {
                    ContextCompat.getColor(context, R.color.checkbox_undone_light)
                }

                else -> {
                    ContextCompat.getColor(context, R.color.checkbox_undone)
                }
            }
        }
    }

    /**
     * Builds the checkbox for one row: the checkbox resource is rasterized and tinted again on
     * every call, then shown at 19×18 dp with ContentScale.Fit.
     */
    @Composable
    fun TintedCheckBoxImage(
        context: Context,
        rowItem: ListRowItem,
        isForceDarkWidget: Boolean,
        isForceLightWidget: Boolean,
    ) {
        val bitmap = getBitmap(
            context,
            R.drawable.ic_checkbox_vector,
            R.drawable.ic_checkbox_bitmap
        )
        val checkBoxColor = getCheckBoxColor(
            context,
            rowItem,
            isForceDarkWidget,
            isForceLightWidget,
        )
        Box(
            modifier = GlanceModifier
                .wrapContentWidth()
                .wrapContentHeight()
        ) {
            // A bitmap-based ImageProvider carries the per-row tinted pixels, which a plain
            // resource provider could not, since the tint differs from row to row.
            val imageProvider = ImageProvider(
                tintImage(
                    bitmap,
                    checkBoxColor
                )
            )
            Image(
                modifier = GlanceModifier
                    .size(
                        width = 19.dp,
                        height = 18.dp
                    ),
                provider = imageProvider,
                contentDescription = context.getString(R.string.checkbox_content_description),
                contentScale = ContentScale.Fit
            )
        }
    }
}
