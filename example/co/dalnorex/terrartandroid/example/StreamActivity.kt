package co.dalnorex.terrartandroid.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import co.dalnorex.terrartandroid.TerraRT
import co.dalnorex.terrartandroid.enums.Connections
import co.dalnorex.terrartandroid.enums.DataTypes

/**
 * An app's screen using the SDK: it starts it, logs its user in with the token the app's backend
 * got, shows each accelerometer reading, and streams the same readings to the gateway.
 */
class StreamActivity : Activity() {
    private lateinit var terra: TerraRT
    lateinit var readings: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readings = TextView(this)
        setContentView(readings)
        val token = intent.getStringExtra(EXTRA_TOKEN) ?: return show("No token")

        terra = TerraRT(DEV_ID, this, null) { started ->
            show("SDK started: $started")
            if (started) terra.initConnection(token) { loggedIn ->
                show("Logged in: $loggedIn, user ${terra.getUserId()}")
                if (loggedIn) {
                    terra.startRealtime(Connections.ANDROID, setOf(DataTypes.ACCELERATION)) { update ->
                        show("${update.type} ${update.d} at ${update.ts}")
                    }
                    terra.startRealtime(Connections.ANDROID, token, setOf(DataTypes.ACCELERATION))
                }
            }
        }
    }

    private fun show(line: String) {
        Log.i(TAG, line)
        runOnUiThread { readings.append(line + "\n") }
    }

    companion object {
        const val TAG = "StreamActivity"
        const val DEV_ID = "example-dev"
        const val EXTRA_TOKEN = "token"
    }
}
