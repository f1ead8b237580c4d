// The host app's part, run under Robolectric: mvn -B test -Dtest=Example
package example

import android.app.Activity
import com.elvovia.mydidsignet.SignetClientHelper
import com.elvovia.mydidsignet.data.DigitalIdData
import com.elvovia.mydidsignet.data.Resource
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.TokenApiServer

@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        // setup() takes the activity through create, start and resume, so the helper gets a live
        // Activity to start intents from.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val helper = SignetClientHelper(activity).setAppCert("-----BEGIN CERTIFICATE-----app-----END CERTIFICATE-----")

        helper.requestReg("Siti Aminah", "900101-14-5678", SignetClientHelper.REQUEST_REG_CODE)
        // The shadow records intents instead of launching another app; this takes the one
        // requestReg just started, with its request code.
        val started = shadowOf(activity).nextStartedActivityForResult
        val extras = started.intent.extras!!
        println("${started.intent.`package`} receives ${started.intent.action}, requestCode ${started.requestCode}, " +
            extras.keySet().associateWith { extras.getString(it) })

        // use closes the server after the block, which clears the proxy and trust store properties
        // set by start.
        TokenApiServer(mapOf("token-of-siti" to ("Siti Aminah" to "900101-14-5678"))).start().use {
            val token = runBlocking { helper.getToken2Api("token-of-siti") }
            println("getToken2Api: $token")
            // getUserInfoApi needs the session id from a successful token call, so it is skipped
            // when getToken2Api gives an error or exception.
            if (token is Resource.Success) {
                val data = DigitalIdData("1", "verify", "rss", null, "payload")
                println("getUserInfoApi: " + runBlocking { helper.getUserInfoApi(data, token.data.sessionId) })
            }
        }
    }
}
