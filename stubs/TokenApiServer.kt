// Stand-in for the token API, the maker's sign-in service, which can't be had here and is not
// rebuilt: a plain server for the tests and the example. okhttp's MockWebServer serves
// /Token/Token2 and /Token/Token3/verify over TLS, with a certificate for both of BaseApi's hosts,
// as the JVM's HTTPS proxy: BaseApi is reached unchanged, through system properties set on start
// and cleared on stop. Each connection's CONNECT request tells which host BaseApi chose.
package stubs

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.Closeable
import java.io.File
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** Serves the accounts given, by token: each to its full name and id number. */
class TokenApiServer(private val accounts: Map<String, Pair<String, String>>) : Dispatcher(), Closeable {

    private val server = MockWebServer()
    private val sessions = ConcurrentHashMap<String, Pair<String, String>>()
    private val json = Moshi.Builder().build().adapter<Map<String, String?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, String::class.java)
    )
    private val trustStore = File.createTempFile("token-api", ".p12")
    private var settings = emptyMap<String, String>()

    fun start(): TokenApiServer {
        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("uat.api.example")
            .addSubjectAlternativeName("api.example")
            .build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        server.dispatcher = this
        server.start()
        KeyStore.getInstance("PKCS12").run {
            load(null, null)
            setCertificateEntry("token-api", certificate.certificate)
            trustStore.outputStream().use { store(it, PASSWORD.toCharArray()) }
        }
        settings = mapOf(
            "https.proxyHost" to server.hostName,
            "https.proxyPort" to server.port.toString(),
            "javax.net.ssl.trustStore" to trustStore.path,
            "javax.net.ssl.trustStoreType" to "PKCS12",
            "javax.net.ssl.trustStorePassword" to PASSWORD,
        )
        settings.forEach { (key, value) -> System.setProperty(key, value) }
        return this
    }

    /** The next request that reached the server, CONNECT lines included. */
    fun takeRequest(): RecordedRequest = server.takeRequest()

    override fun close() {
        settings.keys.forEach(System::clearProperty)
        server.shutdown()
        trustStore.delete()
    }

    // Every connection comes as a CONNECT tunnel that turns into TLS once it is answered.
    override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return MockResponse()
        val body = runCatching { json.fromJson(request.body.clone().readUtf8()) }.getOrNull().orEmpty()
        return when (request.path) {
            "/Token/Token2" -> {
                val account = accounts[body["token"]] ?: return error(401, "Unknown token")
                val sessionId = UUID.randomUUID().toString()
                sessions[sessionId] = account
                answer(mapOf("result" to "OK", "sessionId" to sessionId))
            }
            "/Token/Token3/verify" -> {
                val (fullName, idNumber) = sessions[body["sessionId"]] ?: return error(401, "Unknown session")
                answer(mapOf("fullName" to fullName, "idNumber" to idNumber))
            }
            else -> error(404, "Not found")
        }
    }

    private fun answer(fields: Map<String, String>) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(json.toJson(fields))

    private fun error(status: Int, message: String) = MockResponse().setResponseCode(status).setBody(message)

    private companion object {
        const val PASSWORD = "token-api"
    }
}
