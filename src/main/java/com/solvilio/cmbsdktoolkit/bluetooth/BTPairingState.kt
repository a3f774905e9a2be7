/*
 * Names every step the pairing screen can be in, from the first code scan through advanced pairing
 * to reconnecting to the last reader.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

/**
 * The states of the pairing screen. BluetoothPairingFragment keeps the current one in its saved
 * instance state, and PairingUIStateConfigCreator maps each to what the screen shows.
 */
enum class BTPairingState {
    PS_INITIAL,
    PS_SCANNING,
    PS_TIMEOUT,
    PS_PAIRING,
    PS_CONNECTING,
    PS_SUCCESS_WITH_CHOICE,
    PS_FAIL,
    PS_ADVANCED,
    PS_CHECK_DEVICE_NAME,
    PS_DEVICE_LIST,
    PS_CONNECTING_TO_PREVIOUS,
    PS_CONNECTING_PREVIOUS_FAIL
}
