/*
 * Defines the contract for subscribing listeners to key events, each delivered with its translated
 * key code and the raw KeyEvent.
 */
package com.velnenor.cinemapro

import android.view.KeyEvent

import com.velnenor.cinemapro.keytranslator.KeyEventTranslator

interface KeyEventNotifier {
    fun registerKeyEventListener(listener: KeyEventListener?)
    fun unregisterKeyEventListener(listener: KeyEventListener?)

    interface KeyEventListener {
        fun onKeyEvent(keyCode: KeyEventTranslator.TranslatedKeyCode?, event: KeyEvent?): Boolean
    }
}
