package com.garbeno.mate.common

import com.garbeno.mate_client.todo
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TodoDataConverterTest {
    /**
     * 4294901760.0 is the colour integer the second test expects to see as #FFFF0000. The goal
     * "high" has no colour, so its items take the default.
     */
    private val goals = listOf(
        mapOf("id" to "low", "priority" to 1.0, "color" to 4294901760.0),
        mapOf("id" to "high", "priority" to 5.0),
    )

    private fun rows(items: List<Map<String, Any>>, withGoals: Boolean = true) =
        TodoDataConverter.convertJsonToListRowItems(
            Gson().toJson(if (withGoals) mapOf("goals" to goals, "allTodoItems" to items) else mapOf("allTodoItems" to items))
        )

    @Test
    fun undoneComeFirstEachGroupByGoalPriorityThenCreateTime() {
        val items = listOf(
            todo("done-low", "x", "low", true, 1.0),
            todo("none-late", "x", null, false, 9.0),
            todo("low", "x", "low", false, 3.0),
            todo("done-high", "x", "high", true, 2.0),
            todo("none-early", "x", null, false, 0.0),
            todo("high", "x", "high", false, 8.0),
        )
        // Undone items come first, ordered by goal priority from high to low. "high" (5) comes
        // before "low" (1), and items with no goal (priority 0) follow ordered by createTime, 0
        // before 9. Done items sort the same way, so done-high comes before done-low.
        assertEquals(
            listOf("high", "low", "none-early", "none-late", "done-high", "done-low"),
            rows(items).map { it.id },
        )
        // Without goals every priority is 0: creation order within each group.
        assertEquals(listOf("none-early", "low", "high", "none-late", "done-low", "done-high"), rows(items, withGoals = false).map { it.id })
    }

    @Test
    fun coloursComeFromGoalsElseTheThemeDefaultAndIncompleteItemsAreDropped() {
        val items = listOf(
            todo("low", "x", "low", false, 1.0),
            todo("high", "x", "high", false, 2.0),
            todo("none", "x", null, false, 3.0),
            todo("no-content", "x", null, false, 4.0).apply { remove("content") },
        )
        // "high" has a goal with no colour, so it falls back to the default just like "none". The
        // item without content is dropped, which leaves only three keys.
        assertEquals(mapOf("high" to "333333", "low" to "#FFFF0000", "none" to "333333"), rows(items).associate { it.id to it.color })

        // Under night resources the default becomes 808080. The last row is "none", because it has
        // priority 0 while the others have 5 and 1.
        RuntimeEnvironment.setQualifiers("night")
        assertEquals("808080", rows(items).last().color)
    }
}
