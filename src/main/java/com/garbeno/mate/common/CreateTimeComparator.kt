package com.garbeno.mate.common

import java.util.Comparator

/** createTime 기준 오름차순 (값이 없으면 0.0) */
class CreateTimeComparator : Comparator<Map<String, Any>> {
    /**
     * A missing or non-Double createTime counts as 0.0, so that item sorts first.
     */
    override fun compare(a: Map<String, Any>, b: Map<String, Any>): Int {
        val aTime = (a["createTime"] as? Double) ?: 0.0
        val bTime = (b["createTime"] as? Double) ?: 0.0
        return aTime.compareTo(bTime)
    }
}
