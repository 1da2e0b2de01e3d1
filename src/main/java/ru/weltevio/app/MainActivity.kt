/*
 * Registers YooKassaPlugin with the Capacitor bridge before super.onCreate builds the bridge.
 */
package ru.weltevio.app

import android.os.Bundle

import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(YooKassaPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
