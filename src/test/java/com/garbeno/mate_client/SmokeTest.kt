package com.garbeno.mate_client

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("com.garbeno.mate", controller.get().packageName)
    }
}
