package com.pelrebex.voiceassistant

import com.pelrebex.voiceassistant.asr.ASRCorrector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class ASRCorrectorTest {

    private val corrector = ASRCorrector()

    @Test
    fun listedMistakesAndHomophonesBecomeTheHotwordWithAStepEach() {
        // The steps are expected in the order the hotword table is walked, with one entry per
        // replacement.
        val result = corrector.correctLocalOnly(listOf("新晨开发的懂事会决议"))
        assertEquals("星辰开发的董事会决议", result.finalText)
        assertEquals(listOf("新晨→星辰", "懂事会→董事会"), result.appliedSteps)
    }

    @Test
    fun aMistakeInsideTheHotwordItselfIsLeftAlone() {
        val result = corrector.correctLocalOnly(listOf("总经理和人力资源部的主管"))
        assertEquals("总经理和人力资源部的主管", result.finalText)
        assertEquals(emptyList<String>(), result.appliedSteps)
    }

    @Test
    fun theCandidateHoldingMostHotwordsWinsAmongTheFirstTen() {
        assertEquals("星辰开会", corrector.correctLocalOnly(listOf("今天开会", "新晨开会")).finalText)
        assertEquals("今天开会", corrector.correctLocalOnly(listOf("今天开会", "明天开会")).finalText)
        // Relies on ASR_MAX_CANDIDATES being ten, so the eleventh candidate, the only one with a
        // hotword, is dropped.
        assertEquals("今天开会", corrector.correctLocalOnly(List(10) { "今天开会" } + "新晨开会").finalText)
    }

    @Test
    fun aFailingModelLeavesTheLocalResult() {
        val endpoint = System.getProperty("voiceassistant.asrLlmEndpoint")
        System.setProperty("voiceassistant.asrLlmEndpoint", BackendStandIn.baseUrl + "/api/asr/missing")
        var called = false
        try {
            corrector.correctLlmAsync(listOf("明天明天开会"), corrector.correctLocalOnly(listOf("明天明天开会"))) { called = true }
            AppHost.waitUntil { BackendStandIn.requests.any { it.first == "/api/asr/missing" } }
            Thread.sleep(200)
            AppHost.waitUntil { true }
        } finally {
            System.setProperty("voiceassistant.asrLlmEndpoint", endpoint)
        }
        assertFalse(called)
    }
}
