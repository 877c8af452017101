package fr.brariro.soufflytv.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules FrameRateSwitcher follows when autoFrameRate is on. */
class FrameRateTest {
    private val uhd60 = DisplayModeInfo(1, 3840, 2160, 60f)
    private val uhd50 = DisplayModeInfo(2, 3840, 2160, 50f)
    private val uhd24 = DisplayModeInfo(3, 3840, 2160, 23.976f)
    private val hd50 = DisplayModeInfo(4, 1920, 1080, 50f)

    @Test
    fun theModeFollowsTheVideoAtTheSameResolution() {
        val modes = listOf(uhd60, uhd50, uhd24, hd50)
        // 25 fps on a 60 Hz screen: the 50 Hz mode of the same size, not the 1080p one.
        assertEquals(uhd50, chooseDisplayMode(25f, uhd60, modes))
        assertEquals(uhd24, chooseDisplayMode(23.976f, uhd60, modes))
        // 30 fps already fits 60 Hz, and a rate out of range changes nothing.
        assertNull(chooseDisplayMode(30f, uhd60, modes))
        assertNull(chooseDisplayMode(5f, uhd60, modes))
    }

    @Test
    fun theRateIsEstimatedFromFrameTimes() {
        assertEquals(25f, estimateFrameRate((0 until 48).map { it * 40_000L }))
        assertNull(estimateFrameRate((0 until 8).map { it * 40_000L }))
    }
}
