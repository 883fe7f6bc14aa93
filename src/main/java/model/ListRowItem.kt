package model

/**
 * One to-do row of today's list, as TodoDataConverter makes it and the widget draws it. color is a
 * "#AARRGGBB" goal colour or a bare default such as "333333".
 */
data class ListRowItem(
    val writerId: String,
    val id: String,
    val content: String,
    val isDone: Boolean,
    val color: String,
) {
    /** The widget's name for isDone. */
    val completed: Boolean get() = isDone
}
