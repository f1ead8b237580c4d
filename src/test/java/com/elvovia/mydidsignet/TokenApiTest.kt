/*
 * Runs the helper's token and user-info calls against TokenApiServer, which the JVM reaches as its
 * HTTPS proxy. Each call therefore leaves two recorded requests: a CONNECT naming the host chosen,
 * then the real request. A server is started per test and closed after it, which clears the proxy
 * and trust store properties. Records are read in arrival order, so a test must take both records
 * of a call before reading the next call's.
 */
package com.elvovia.mydidsignet

import android.app.Activity
import com.elvovia.mydidsignet.data.DigitalIdData
import com.elvovia.mydidsignet.data.Resource
import com.elvovia.mydidsignet.data.UserInfo
import java.net.ConnectException
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.TokenApiServer

private const val TOKEN = "token-of-siti"

@RunWith(RobolectricTestRunner::class)
class TokenApiTest {

    private val helper = SignetClientHelper(Robolectric.buildActivity(Activity::class.java).setup().get())
    private val server = TokenApiServer(mapOf(TOKEN to ("Siti Aminah" to "900101-14-5678"))).start()
    private val data = DigitalIdData("1", "verify", "rss", null, "payload")

    @After
    fun stop() = server.close()

    /** The body of the next request, past its CONNECT line. */
    private fun nextBody(): String {
        // The first record is the CONNECT tunnel; only the second holds the JSON body.
        server.takeRequest()
        return server.takeRequest().body.readUtf8()
    }

    @Test
    fun token2GivesTheIssuedSession() {
        val session = runBlocking { helper.getToken2Api(TOKEN) } as Resource.Success
        assertEquals("OK", session.data.result)
        assertEquals("""{"token":"$TOKEN"}""", nextBody())
    }

    @Test
    fun isSandboxPicksTheHost() {
        // Each pass makes one call and reads its CONNECT line, then drops its second record so the
        // next pass starts on a CONNECT. Null is expected to pick the same host as true.
        for ((isSandbox, host) in listOf(null to "uat.api.example", true to "uat.api.example", false to "api.example")) {
            helper.isSandbox = isSandbox
            runBlocking { helper.getToken2Api(TOKEN) }
            assertEquals("CONNECT $host:443 HTTP/1.1", server.takeRequest().requestLine)
            server.takeRequest()
        }
    }

    @Test
    fun userInfoSendsTheSessionInTheBody() {
        val sessionId = (runBlocking { helper.getToken2Api(TOKEN) } as Resource.Success).data.sessionId
        val userInfo = runBlocking { helper.getUserInfoApi(data, sessionId) }
        assertEquals(Resource.Success(UserInfo("Siti Aminah", "900101-14-5678")), userInfo)
        // The helper is expected to write the session id into the passed data object itself.
        assertEquals(sessionId, data.sessionId)
        nextBody()
        assertTrue(nextBody().contains(""""sessionId":"$sessionId""""))
    }

    @Test
    fun sessionNeverIssuedGivesTheServersMessage() {
        assertEquals(Resource.Error<UserInfo>("Unknown session"), runBlocking { helper.getUserInfoApi(data, "never-issued") })
    }

    @Test
    fun unreachableProxyGivesAnException() {
        // The port is bound and released at once, so the proxy points where nothing listens and
        // the connection is refused.
        System.setProperty("https.proxyPort", ServerSocket(0).use { it.localPort }.toString())
        val result = runBlocking { helper.getToken2Api(TOKEN) }
        assertTrue((result as Resource.Exception).throwable is ConnectException)
    }
}
