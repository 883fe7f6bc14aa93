package com.garbeno.mate.common

import android.content.Context

import com.google.gson.Gson

import java.util.Calendar
import java.util.HashMap

import model.ListRowItem

/**
 * todo JSON 문자열을 Android 위젯용 ListRowItem 리스트로 변환합니다.
 *
 * 변환 전략:
 * 1. 미완료 항목: Goal priority 내림차순 (높을수록 상단 정렬)
 * 2. 완료 항목: Goal priority 내림차순 (높을수록 상단 정렬)
 * 3. 색상: goal 항목 → goal의 color (숫자의 하위 4바이트 → #XXXXXXXX 16진 문자열)
 *          goal 없는 항목 → 다크 모드 808080, 라이트 모드 333333
 */
object TodoDataConverter {

    private var appContext: Context? = null

    fun setAppContext(context: Context) {
        appContext = context
    }

    /**
     * todo JSON 문자열을 파싱하여 ListRowItem 리스트를 반환합니다.
     * Context가 설정되지 않았으면 빈 리스트를 반환합니다.
     */
    @Suppress("UNCHECKED_CAST")
    fun convertJsonToListRowItems(todoJson: String): List<ListRowItem> {
        // Theme detection needs a Context, so the list stays empty until setAppContext has been
        // called.
        val context = appContext ?: return emptyList()

        val gson = Gson()
        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // Gson turns every JSON number into Double when the target is Any, so later casts expect
        // Double.
        val jsonMap = gson.fromJson<Map<String, Any>>(
            todoJson,
            object : com.google.gson.reflect.TypeToken<Map<String, Any>>() {}.type
        )

        return buildRowItems(context, calendar, jsonMap)
    }

    /**
     * 1. allTodoItems에서 오늘 날짜 필터링 후 createTime 오름차순 정렬
     * 2. 미완료: goal priority 내림차순 정렬
     * 3. 완료: goal priority 내림차순 정렬
     * 4. color 변환: goal color → #XXXXXXXX 문자열
     * 5. 매핑: 미완료 → 완료 순으로 리스트 구성
     *
     * goals는 해당 todo에 color 값을 제공.
     * goal 색상이 없으면 다크 모드에서는 808080,
     * 라이트 모드에서는 333333 을 기본으로 사용.
     */
    @Suppress("UNCHECKED_CAST")
    fun buildRowItems(
        context: Context,
        calendar: Calendar,
        jsonMap: Map<String, Any>
    ): List<ListRowItem> {
        // If goals is missing or not a list, every item gets the default color and priority 0.
        val goals = (jsonMap["goals"] as? List<Map<String, Any>>) ?: mutableListOf()
        // goals 색상 맵 생성 (id → #XXXXXXXX)
        val goalColorMap = buildGoalColorMap(goals)

        // allTodoItems에서 오늘 날짜 항목 필터링 (UTC 00:00 = local 00:00 가정)
        val todayTimestamp = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).apply {
            set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis.toString()

        // Matches only dates equal to UTC midnight of the local calendar day, compared as whole
        // milliseconds. Every item must carry a numeric date, because the cast is not optional.
        val allTodoItems = (jsonMap["allTodoItems"] as? List<Map<String, Any>>)
            ?.filter { (it["date"] as Double).toLong().toString() == todayTimestamp }
            ?.sortedWith(CreateTimeComparator())
            ?: mutableListOf()

        // ── Stable Partitioning ───────
        // 미완료 그룹 (정렬 유지)
        val unCompletedTodoItems = allTodoItems
            .filter { it["isDone"] != true }
            .sortedWith(UndoneGoalComparator(goals))

        // 완료 그룹 (정렬 유지)
        val completedTodoItems = allTodoItems
            .filter { it["isDone"] == true }
            .sortedWith(DoneGoalComparator(goals))

        // sortedWith is stable, so items with equal priority keep their createTime order. Undone
        // items always come before done ones.
        val items = unCompletedTodoItems + completedTodoItems

        // ── 기본 색상 (다크 모드 808080, 라이트 모드 333333) ──────────────
        val isLight = (context.resources.configuration.uiMode and
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) !=
                android.content.res.Configuration.UI_MODE_NIGHT_YES
        val defaultColor = if (!isLight) "808080" else "333333"

        return items.mapNotNull { item ->
            val writerId = item["writerID"] as? String ?: ""
            // Items without a string id or content are dropped, but a missing writerID becomes
            // empty.
            val id = item["id"] as? String ?: return@mapNotNull null
            val content = item["content"] as? String ?: return@mapNotNull null
            val isDone = item["isDone"] as? Boolean ?: false
            // A missing goalID looks up the "null" key, which buildGoalColorMap uses for goals
            // without an id.
            val goalId = (item["goalID"] as? String) ?: "null"
            val hexColor = goalColorMap[goalId] ?: defaultColor

            ListRowItem(writerId = writerId, id = id, content = content, isDone = isDone, color = hexColor)
        }
    }

    /**
     * goals 리스트에서 id → #XXXXXXXX hex 색상 맵을 생성합니다.
     * color가 Double인 goal만 포함하며, id가 없으면 "null" 키를 사용합니다.
     */
    fun buildGoalColorMap(goals: List<Map<String, Any>>): HashMap<String, String> {
        val map = HashMap<String, String>()
        for (goal in goals) {
            val goalId = goal["id"] as? String
            val color = goal["color"] as? Double
            if (color != null) {
                // toLong drops any fraction, and only the low 32 bits are kept. For example,
                // 4294901760.0 becomes "#FFFF0000".
                val colorInt = color.toLong()
                val hexColor = String.format("#%02X%02X%02X%02X",
                    ((colorInt shr 24) and 0xFF).toInt(),
                    ((colorInt shr 16) and 0xFF).toInt(),
                    ((colorInt shr 8) and 0xFF).toInt(),
                    (colorInt and 0xFF).toInt()
                )
                // When two goals share an id, the later goal's color wins.
                map[goalId ?: "null"] = hexColor
            }
        }
        return map
    }
}
