/*
 * Text-to-speech init listener that ignores the reported status.
 */
package com.esri.indoors.fragment

import android.speech.tts.TextToSpeech

object TtsInitListener : TextToSpeech.OnInitListener {
    override fun onInit(status: Int) {
        // no-op
    }
}
