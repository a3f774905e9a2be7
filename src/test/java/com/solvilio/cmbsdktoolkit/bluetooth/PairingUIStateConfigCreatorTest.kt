/*
 * Checks that PairingUIStateConfigCreator gives every BTPairingState the right texts, image
 * resource and visibility flags, and that only some states offer a refresh. The views() extension
 * flattens a config into one nine-slot list, so each expected row compares by position. IGNORE_VAL
 * in a slot means the state leaves that view unset. The creator gets a real
 * BitmapGeneratorUseCase, so states that show a code carry an actual bitmap rather than null.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.bluetooth.PairingUIStateConfig.Companion.IGNORE_VAL
import com.solvilio.cmbsdktoolkit.zxing.BitmapGeneratorUseCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingUIStateConfigCreatorTest {

    /**
     * A real generator is passed in, so the ivDMBitmap checks below see a bitmap actually built
     * from the code string.
     */
    private val creator = PairingUIStateConfigCreator(BitmapGeneratorUseCase())

    /** topText, image resource, progress text, below text, bottom button, next title, flags next/advanced/list. */
    private fun PairingUIStateConfig.views() = listOf(
        topText, ivDMResID, progressBarText, belowText, btnBottomText, btnNextTitle,
        isBtnNextVisible, isAdvancedScreenVisible, isDeviceListVisible
    )

    @Test
    fun eachStateShowsItsScreen() {
        // A short alias keeps each row readable; n in a slot means the config leaves that view at
        // IGNORE_VAL.
        val n = IGNORE_VAL
        val expected = mapOf(
            BTPairingState.PS_INITIAL to listOf(n, n, n, n, n, n, false, false, false),
            BTPairingState.PS_SCANNING to listOf(R.string.cmbtk_scan_code_to_pair, n, R.string.cmbtk_scanning,
                R.string.cmbtk_select_advanced_pairing, R.string.cmbtk_advanced_pairing, n, false, false, false),
            BTPairingState.PS_TIMEOUT to listOf(R.string.cmbtk_scan_code_to_pair, n, n, R.string.cmbtk_tap_refresh,
                R.string.cmbtk_advanced_pairing, n, false, false, false),
            BTPairingState.PS_PAIRING to listOf(n, n, R.string.cmbtk_pairing, n, n, n, false, false, false),
            BTPairingState.PS_CONNECTING to listOf(n, n, R.string.cmbtk_connecting, n, n, n, false, false, false),
            BTPairingState.PS_CONNECTING_TO_PREVIOUS to listOf(n, n, R.string.cmbtk_connecting, n,
                android.R.string.cancel, n, false, false, false),
            BTPairingState.PS_CONNECTING_PREVIOUS_FAIL to listOf(R.string.cmbtk_connect_to_previous_failed, n, n, n,
                R.string.cmbtk_pair_new_device, n, false, false, false),
            BTPairingState.PS_SUCCESS_WITH_CHOICE to listOf(R.string.cmbtk_pairing_success, R.drawable.cmbtk_bt_connected,
                n, n, R.string.cmbtk_pair_new_device, android.R.string.ok, true, false, false),
            BTPairingState.PS_FAIL to listOf(R.string.cmbtk_connection_failed, R.drawable.cmbtk_bt_connection_failed,
                n, R.string.cmbtk_pairing_failed, R.string.cmbtk_retry, n, false, false, false),
            BTPairingState.PS_ADVANCED to listOf(R.string.cmbtk_scan_code_pairing_mode, n, n, R.string.cmbtk_follow_steps,
                n, n, true, true, false),
            BTPairingState.PS_CHECK_DEVICE_NAME to listOf(R.string.cmbtk_check_device_name,
                R.drawable.cmbtk_main_wireless_connected, n, R.string.cmbtk_select_from_next_scr, n, n, true, false, false),
            BTPairingState.PS_DEVICE_LIST to listOf(n, n, n, n, n, n, false, false, true)
        )
        // Keeps the table exhaustive: a new BTPairingState without a row here fails this assertion
        // before any per-state check runs.
        assertEquals(BTPairingState.values().toSet(), expected.keys)
        for ((state, views) in expected) {
            // Every state gets the same error resource and code string; in the table only PS_FAIL
            // shows that resource, as its belowText.
            val config = creator.getConfigForState(state, R.string.cmbtk_pairing_failed, "~abc40001:id")
            // The state name is the failure message, so a mismatch says which state broke.
            assertEquals(state.name, views, config.views())
            // Only the scanning, timeout and advanced screens show a code to scan; every other
            // state must have no bitmap at all.
            val showsCode = state in setOf(BTPairingState.PS_SCANNING, BTPairingState.PS_TIMEOUT, BTPairingState.PS_ADVANCED)
            if (showsCode) assertNotNull(state.name, config.ivDMBitmap) else assertNull(state.name, config.ivDMBitmap)
        }
        // A null state falls back to whatever a bare Builder produces, even with IGNORE_VAL as the
        // error resource and an empty code string.
        assertEquals(PairingUIStateConfig.Builder().build().views(), creator.getConfigForState(null, n, "").views())
    }

    @Test
    fun refreshShowsOnlyWhereAScanOrReconnectCanStartAgain() {
        // Filtering values() keeps declaration order, so the expected list must also follow the
        // order these three states are declared in BTPairingState.
        val withRefresh = BTPairingState.values().filter { PairingUIStateConfigCreator.shouldShowRefresh(it) }
        assertEquals(
            listOf(BTPairingState.PS_TIMEOUT, BTPairingState.PS_DEVICE_LIST, BTPairingState.PS_CONNECTING_PREVIOUS_FAIL),
            withRefresh
        )
    }
}
