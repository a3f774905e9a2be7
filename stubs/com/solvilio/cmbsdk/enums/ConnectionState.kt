// Stand-in for the reader SDK's ConnectionState, which can't be had here.
package com.solvilio.cmbsdk.enums

enum class ConnectionState {
    Disconnected,
    Connecting,
    Connected
}
