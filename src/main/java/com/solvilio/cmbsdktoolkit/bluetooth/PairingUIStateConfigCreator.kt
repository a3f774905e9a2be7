/*
 * Maps each Bluetooth pairing state to a PairingUIStateConfig that says which texts, image,
 * progress label and buttons the pairing screen shows. getConfigForState is the public entry
 * point: it picks one private factory per state, and each factory chains Builder setters, so every
 * view it does not set stays at IGNORE_VAL or hidden. States that show a scannable code get a
 * bitmap from the injected BitmapGeneratorUseCase, and a new bitmap is generated on each call. The
 * companion's shouldShowRefresh separately reports whether a state offers a refresh action.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

import androidx.annotation.StringRes
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.bluetooth.BTPairingState.*
import com.solvilio.cmbsdktoolkit.zxing.BitmapGeneratorUseCase

class PairingUIStateConfigCreator(private val bitmapGeneratorUseCase: BitmapGeneratorUseCase) {
    private fun initialConfig(): PairingUIStateConfig {
        return PairingUIStateConfig.Builder().build()
    }

    private fun connectingWithCancel(): PairingUIStateConfig {
        return PairingUIStateConfig
            .Builder()
            .progressBarText(R.string.cmbtk_connecting)
            .btnBottomText(android.R.string.cancel)
            .build()
    }

    /**
     * The code bitmap here comes from a fixed string, not from the discovery UUID, so it is the
     * same on every call. The Next button gets no title, because btnNextVisible is called without
     * one.
     */
    private fun advancedPairingMode(): PairingUIStateConfig {
        return PairingUIStateConfig
            .Builder()
            .topText(R.string.cmbtk_scan_code_pairing_mode)
            .ivDMBitmap(bitmapGeneratorUseCase.generateDMCode("0~abc3001e:true"))
            .belowText(R.string.cmbtk_follow_steps)
            .advancedScreenVisible(true)
            .btnNextVisible(true)
            .build()
    }

    private fun previousConnectFailed(): PairingUIStateConfig {
        return PairingUIStateConfig
            .Builder()
            .topText(R.string.cmbtk_connect_to_previous_failed)
            .btnBottomText(R.string.cmbtk_pair_new_device)
            .build()
    }

    /**
     * message is a string resource id chosen by the caller and shown as the lower text, so the
     * failure reason on screen depends entirely on the caller.
     */
    private fun connectionFailed(message: Int): PairingUIStateConfig {
        return PairingUIStateConfig
            .Builder()
            .topText(R.string.cmbtk_connection_failed)
            .btnBottomText(R.string.cmbtk_retry)
            .belowText(message)
            .ivDMResID(R.drawable.cmbtk_bt_connection_failed)
            .build()
    }

    private fun pairingSuccess(): PairingUIStateConfig {
        return PairingUIStateConfig
            .Builder()
            .topText(R.string.cmbtk_pairing_success)
            .ivDMResID(R.drawable.cmbtk_bt_connected)
            .btnNextVisible(true, android.R.string.ok)
            .btnBottomText(R.string.cmbtk_pair_new_device)
            .build()
    }

    private fun connecting(): PairingUIStateConfig {
        return PairingUIStateConfig
            .Builder()
            .progressBarText(R.string.cmbtk_connecting)
            .build()
    }

    private fun pairing(): PairingUIStateConfig {
        return PairingUIStateConfig
            .Builder()
            .progressBarText(R.string.cmbtk_pairing)
            .build()
    }

    /**
     * Used for PS_TIMEOUT: it has the same code and heading as scanning(), but no progress label,
     * and a prompt to refresh in place of the advanced-pairing hint.
     */
    private fun scanCodeRefresh(btDiscoverUuid: String): PairingUIStateConfig {
        return PairingUIStateConfig
            .Builder()
            .topText(R.string.cmbtk_scan_code_to_pair)
            .ivDMBitmap(bitmapGeneratorUseCase.generateDMCode(btDiscoverUuid))
            .belowText(R.string.cmbtk_tap_refresh)
            .btnBottomText(R.string.cmbtk_advanced_pairing)
            .build()
    }

    private fun scanning(btDiscoverUuid: String): PairingUIStateConfig {
        return PairingUIStateConfig
            .Builder()
            .topText(R.string.cmbtk_scan_code_to_pair)
            .ivDMBitmap(bitmapGeneratorUseCase.generateDMCode(btDiscoverUuid))
            .progressBarText(R.string.cmbtk_scanning)
            .btnBottomText(R.string.cmbtk_advanced_pairing)
            .belowText(R.string.cmbtk_select_advanced_pairing)
            .build()
    }

    private fun checkDeviceName(): PairingUIStateConfig {
        return PairingUIStateConfig
            .Builder()
            .topText(R.string.cmbtk_check_device_name)
            .ivDMResID(R.drawable.cmbtk_main_wireless_connected)
            .belowText(R.string.cmbtk_select_from_next_scr)
            .btnNextVisible(true)
            .build()
    }

    private fun deviceList(): PairingUIStateConfig {
        return PairingUIStateConfig
            .Builder()
            .deviceListVisible(true)
            .build()
    }

    /**
     * message is read only for PS_FAIL, and btDiscoverUuid only for PS_SCANNING and PS_TIMEOUT.
     * Other states ignore both. For example, PS_TIMEOUT with uuid "u" yields topText
     * cmbtk_scan_code_to_pair, a bitmap of "u", belowText cmbtk_tap_refresh and btnBottomText
     * cmbtk_advanced_pairing.
     */
    fun getConfigForState(
        state: BTPairingState?,
        @StringRes message: Int,
        btDiscoverUuid: String
    ): PairingUIStateConfig {
        // A null state, or any state not listed, falls to else and gets the same all-ignored
        // config as PS_INITIAL.
        return when (state) {
            PS_INITIAL -> initialConfig()
            PS_SCANNING -> scanning(btDiscoverUuid)
            PS_TIMEOUT -> scanCodeRefresh(btDiscoverUuid)
            PS_CONNECTING -> connecting()
            PS_PAIRING -> pairing()
            PS_SUCCESS_WITH_CHOICE -> pairingSuccess()
            PS_FAIL -> connectionFailed(message)
            PS_ADVANCED -> advancedPairingMode()
            PS_CONNECTING_TO_PREVIOUS -> connectingWithCancel()
            PS_CONNECTING_PREVIOUS_FAIL -> previousConnectFailed()
            PS_CHECK_DEVICE_NAME -> checkDeviceName()
            PS_DEVICE_LIST -> deviceList()
            else -> PairingUIStateConfig.Builder().build()
        }
    }

    companion object {
        /**
         * True only for PS_CONNECTING_PREVIOUS_FAIL, PS_DEVICE_LIST and PS_TIMEOUT. The inner
         * parentheses do not change the result, since every operand is joined by ||.
         */
        fun shouldShowRefresh(state: BTPairingState): Boolean {
            return state == PS_CONNECTING_PREVIOUS_FAIL ||
                    (state == PS_DEVICE_LIST || state == PS_TIMEOUT)
        }
    }
}
