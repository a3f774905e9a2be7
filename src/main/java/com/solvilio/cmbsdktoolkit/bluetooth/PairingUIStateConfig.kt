/*
 * Holds the view settings for one pairing-screen state and builds them through a chainable
 * Builder. Each setter stores one value and returns the same Builder through apply, and build()
 * copies all ten values into the config. Int fields left unset keep IGNORE_VAL and Boolean fields
 * stay false, so a bare Builder().build() describes a screen with every view ignored or hidden.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

import android.graphics.Bitmap

class PairingUIStateConfig private constructor(
    val topText: Int, val ivDMResID: Int, val ivDMBitmap: Bitmap?, val progressBarText: Int,
    val belowText: Int, val btnBottomText: Int, val isAdvancedScreenVisible: Boolean,
    val isBtnNextVisible: Boolean, val isDeviceListVisible: Boolean, var btnNextTitle: Int
) {
    data class Builder(
        var deviceListVisible: Boolean = false, var topText: Int = IGNORE_VAL,
        var ivDMResID: Int = IGNORE_VAL, var ivDMBitmap: Bitmap? = null,
        var progressBarText: Int = IGNORE_VAL, var belowText: Int = IGNORE_VAL,
        var btnBottomText: Int = IGNORE_VAL, var advancedScreenVisible: Boolean = false,
        var btnNextVisible: Boolean = false, var btnNextTitle: Int = IGNORE_VAL
    ) {
        fun topText(topText: Int) = apply { this.topText = topText }
        fun ivDMResID(ivDMResID: Int) = apply { this.ivDMResID = ivDMResID }
        fun ivDMBitmap(ivDMBitmap: Bitmap?) = apply { this.ivDMBitmap = ivDMBitmap }
        fun progressBarText(progressBarText: Int) =
            apply { this.progressBarText = progressBarText }

        fun belowText(belowText: Int) = apply { this.belowText = belowText }
        fun btnBottomText(btnBottomText: Int) = apply { this.btnBottomText = btnBottomText }
        fun advancedScreenVisible(advancedScreenVisible: Boolean) =
            apply { this.advancedScreenVisible = advancedScreenVisible }

        /**
         * The title is set together with the flag, so calling btnNextVisible(true) without a title
         * resets any earlier title to IGNORE_VAL.
         */
        fun btnNextVisible(btnNextVisible: Boolean, title: Int = IGNORE_VAL) = apply {
            this.btnNextVisible = btnNextVisible
            this.btnNextTitle = title
        }

        fun deviceListVisible(deviceListVisible: Boolean) =
            apply { this.deviceListVisible = deviceListVisible }

        /**
         * Arguments are positional and must stay in constructor order, because swapping two Ints
         * or two Booleans would still compile.
         */
        fun build() = PairingUIStateConfig(
            topText, ivDMResID, ivDMBitmap, progressBarText, belowText,
            btnBottomText, advancedScreenVisible, btnNextVisible, deviceListVisible, btnNextTitle
        )
    }

    companion object {
        const val IGNORE_VAL = -1 // if this value is set, the view should be ignored
    }
}
