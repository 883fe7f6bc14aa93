package com.garbeno.mate.common

import java.util.Comparator

/** 완료 항목: goal priority 내림차순 */
class DoneGoalComparator(
    private val goals: List<Map<String, Any>>
) : Comparator<Map<String, Any>> {
    private fun priorityOf(goalId: String?): Int {
        val id = goalId ?: ""
        return (goals.find { (it["id"] as? String ?: "") == id }?.get("priority") as? Double)?.toInt() ?: 0
    }

    override fun compare(a: Map<String, Any>, b: Map<String, Any>): Int {
        val bPri = priorityOf(b["goalID"] as? String)
        val aPri = priorityOf(a["goalID"] as? String)
        // The arguments are swapped: a=1, b=3 gives 3.compareTo(1) = 1, so a goes after b.
        return bPri.compareTo(aPri)
    }
}
