/*
 * Checks, under Robolectric, that each request and execute call of SignetClientHelper starts one
 * activity for a result. That activity must be aimed at the signing app's package and carry the
 * expected action, request code and string extras. A missing or blank app cert must throw before
 * anything starts. assertStarted takes intents from the activity's shadow one at a time, so each
 * call has to be checked in the order it was made, and an unchecked intent would be read by the
 * next check. The last tests cover package detection and the JSON field names of the data classes.
 */
package com.elvovia.mydidsignet

import android.app.Activity
import android.content.pm.PackageInfo
import com.elvovia.mydidsignet.SignetClientHelper.Companion.EXECUTE_DIGSIGN_CODE
import com.elvovia.mydidsignet.SignetClientHelper.Companion.EXECUTE_DIGSIGN_HASH_CODE
import com.elvovia.mydidsignet.SignetClientHelper.Companion.EXECUTE_PROXYSIGN_HASH_CODE
import com.elvovia.mydidsignet.SignetClientHelper.Companion.EXECUTE_REG_CODE
import com.elvovia.mydidsignet.SignetClientHelper.Companion.EXECUTE_STORECERT_CODE
import com.elvovia.mydidsignet.SignetClientHelper.Companion.EXECUTE_SUBMITCERT_CODE
import com.elvovia.mydidsignet.SignetClientHelper.Companion.MISIGNET_ID_PACKAGE
import com.elvovia.mydidsignet.SignetClientHelper.Companion.NoPEMFoundException
import com.elvovia.mydidsignet.SignetClientHelper.Companion.REQUEST_DIGSIGN_CODE
import com.elvovia.mydidsignet.SignetClientHelper.Companion.REQUEST_DIGSIGN_HASH_CODE
import com.elvovia.mydidsignet.SignetClientHelper.Companion.REQUEST_PROXYSIGN_HASH_CODE
import com.elvovia.mydidsignet.SignetClientHelper.Companion.REQUEST_REG_CODE
import com.elvovia.mydidsignet.SignetClientHelper.Companion.REQUEST_SIGNET_STATUS_CODE
import com.elvovia.mydidsignet.SignetClientHelper.Companion.REQUEST_SIGNET_VERSION_CODE
import com.elvovia.mydidsignet.SignetClientHelper.Companion.REQUEST_STORECERT_CODE
import com.elvovia.mydidsignet.SignetClientHelper.Companion.REQUEST_SUBMITCERT_CODE
import com.elvovia.mydidsignet.SignetClientHelper.Companion.REQUEST_VIEWCERT_CODE
import com.elvovia.mydidsignet.data.DigitalIdData
import com.elvovia.mydidsignet.data.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Given to the helper's constructor and expected back unchanged as the appcert extra, unless a
 * call passes its own cert.
 */
private const val CERT = "-----BEGIN CERTIFICATE-----app-----END CERTIFICATE-----"
/**
 * Prefix joined to each action name; for example, "REQUEST_REG" gives
 * "signetclient.intent.action.REQUEST_REG".
 */
private const val ACTION = "signetclient.intent.action."

@RunWith(RobolectricTestRunner::class)
class SignetClientHelperTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own activity and no
     * recorded intents carry over.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val helper = SignetClientHelper(activity, appCert = CERT)

    /**
     * The next intent started for a result goes to the signing app only, and carries exactly this
     * action, request code and extras.
     */
    private fun assertStarted(action: String, requestCode: Int, vararg extras: Pair<String, String?>) {
        // nextStartedActivityForResult removes the intent it returns from the shadow's queue, so
        // two checks in a row read two different starts.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MISIGNET_ID_PACKAGE, started.intent.`package`)
        assertEquals(ACTION + action, started.intent.action)
        assertEquals(requestCode, started.requestCode)
        val sent = started.intent.extras!!
        // The extras are compared as one whole map, so a missing or extra key fails.
        // Bundle.getString gives null for a value of another type, so such an extra can only match
        // an expected null.
        assertEquals(extras.toMap(), sent.keySet().associateWith { sent.getString(it) })
    }

    @Test
    fun registration() {
        helper.requestReg("Siti", "900101-14-5678", REQUEST_REG_CODE)
        assertStarted("REQUEST_REG", REQUEST_REG_CODE, "name" to "Siti", "ic" to "900101-14-5678", "appcert" to CERT)
        // A null data argument is expected to arrive as a present "data" key holding null, not as
        // a dropped key.
        helper.executeReg(null, EXECUTE_REG_CODE)
        assertStarted("EXECUTE_REG", EXECUTE_REG_CODE, "data" to null, "appcert" to CERT)
    }

    @Test
    fun storeCertificate() {
        helper.requestStoreCert("Siti", REQUEST_STORECERT_CODE)
        assertStarted("REQUEST_STORECERT", REQUEST_STORECERT_CODE, "name" to "Siti", "appcert" to CERT)
        helper.executeStoreCert("d", "user-pem", EXECUTE_STORECERT_CODE)
        assertStarted("EXECUTE_STORECERT", EXECUTE_STORECERT_CODE, "data" to "d", "usercert" to "user-pem", "appcert" to CERT)
    }

    @Test
    fun signFile() {
        helper.requestDigSign("/sdcard/a.pdf", "a.pdf", "application/pdf", REQUEST_DIGSIGN_CODE)
        // The extras are compared as a map, so the expected pairs may be listed in any order.
        assertStarted(
            "REQUEST_DIGSIGN", REQUEST_DIGSIGN_CODE,
            "appcert" to CERT, "filepath" to "/sdcard/a.pdf", "filename" to "a.pdf", "mimetype" to "application/pdf"
        )
        helper.executeDigSign("d", "/sdcard/a.pdf", "a.pdf", EXECUTE_DIGSIGN_CODE)
        assertStarted(
            "EXECUTE_DIGSIGN", EXECUTE_DIGSIGN_CODE,
            "data" to "d", "filepath" to "/sdcard/a.pdf", "filename" to "a.pdf", "appcert" to CERT
        )
    }

    @Test
    fun signHash() {
        helper.requestDigSignHash(REQUEST_DIGSIGN_HASH_CODE)
        assertStarted("REQUEST_DIGSIGN_HASH", REQUEST_DIGSIGN_HASH_CODE, "appcert" to CERT)
        helper.executeDigSignHash("d", "h", EXECUTE_DIGSIGN_HASH_CODE)
        assertStarted("EXECUTE_DIGSIGN_HASH", EXECUTE_DIGSIGN_HASH_CODE, "data" to "d", "hash" to "h", "appcert" to CERT)
    }

    @Test
    fun proxySignHash() {
        helper.requestProxySignHash(REQUEST_PROXYSIGN_HASH_CODE)
        assertStarted("REQUEST_PROXYSIGN_HASH", REQUEST_PROXYSIGN_HASH_CODE, "appcert" to CERT)
        helper.executeProxySignHash("d", "h", EXECUTE_PROXYSIGN_HASH_CODE)
        assertStarted("EXECUTE_PROXYSIGN_HASH", EXECUTE_PROXYSIGN_HASH_CODE, "data" to "d", "hash" to "h", "appcert" to CERT)
    }

    @Test
    fun submitCertificate() {
        helper.requestSubmitCert(REQUEST_SUBMITCERT_CODE)
        assertStarted("REQUEST_SUBMITCERT", REQUEST_SUBMITCERT_CODE, "appcert" to CERT)
        helper.executeSubmitCert("d", EXECUTE_SUBMITCERT_CODE)
        assertStarted("EXECUTE_SUBMITCERT", EXECUTE_SUBMITCERT_CODE, "data" to "d", "appcert" to CERT)
    }

    @Test
    fun viewCert() {
        helper.viewCert(REQUEST_VIEWCERT_CODE)
        assertStarted("VIEW_CERT", REQUEST_VIEWCERT_CODE, "appcert" to CERT)
    }

    @Test
    fun engineVersion() {
        helper.getEngineVersion(REQUEST_SIGNET_VERSION_CODE)
        assertStarted("ENGINE_VERSION", REQUEST_SIGNET_VERSION_CODE, "appcert" to CERT)
    }

    @Test
    fun registrationStatus() {
        helper.isSignetRegistered(REQUEST_SIGNET_STATUS_CODE)
        assertStarted("REG_STATUS", REQUEST_SIGNET_STATUS_CODE, "appcert" to CERT)
    }

    @Test
    fun blankOrMissingAppCertThrowsAndStartsNothing() {
        // NoPEMFoundException is used as a value, so assertSame needs the thrown exception to be
        // that very instance, not just one of the same type.
        assertSame(NoPEMFoundException, assertThrows(Exception::class.java) {
            // This helper is built with no cert and none is passed, so there is nothing to send as
            // appcert.
            SignetClientHelper(activity).requestReg("Siti", "900101-14-5678", REQUEST_REG_CODE)
        })
        // The argument shadows the property: a blank one throws although the helper has a cert.
        assertSame(NoPEMFoundException, assertThrows(Exception::class.java) {
            helper.viewCert(" ", REQUEST_VIEWCERT_CODE)
        })
        // Both calls must have thrown before starting an intent; an intent started by either would
        // show up here.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun appCertArgumentWinsOverSetAppCert() {
        // The cert given as an argument is sent in place of CERT from the constructor.
        helper.requestDigSignHash("argument-pem", REQUEST_DIGSIGN_HASH_CODE)
        assertStarted("REQUEST_DIGSIGN_HASH", REQUEST_DIGSIGN_HASH_CODE, "appcert" to "argument-pem")
        // setAppCert returns the helper, so the call chains; the request after it passes no cert
        // and is expected to send "set-pem", which replaced CERT.
        helper.setAppCert("set-pem").requestDigSignHash(REQUEST_DIGSIGN_HASH_CODE)
        assertStarted("REQUEST_DIGSIGN_HASH", REQUEST_DIGSIGN_HASH_CODE, "appcert" to "set-pem")
    }

    @Test
    fun isSignetInstalledFollowsThePackageManager() {
        // Robolectric's package manager knows no such package at first, so the check is false
        // until the shadow installs one.
        assertFalse(helper.isSignetInstalled())
        // Only a package name is registered, and that is enough for the check to turn true here.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = MISIGNET_ID_PACKAGE })
        assertTrue(helper.isSignetInstalled())
    }

    @Test
    fun jsonUsesTheGivenNames() {
        // The round trip below compares strings, so toJson must write these keys in this order
        // with no spaces.
        val idJson = """{"version":"1","requestType":"verify","rss":"r","sessionId":"s","payload":"p"}"""
        assertEquals(DigitalIdData("1", "verify", "r", "s", "p"), DigitalIdData.fromJson(idJson))
        assertEquals(idJson, DigitalIdData.fromJson(idJson)!!.toJson())
        val userJson = """{"fullName":"Siti Aminah","idNumber":"900101-14-5678"}"""
        assertEquals(UserInfo("Siti Aminah", "900101-14-5678"), UserInfo.fromJson(userJson))
        assertEquals(userJson, UserInfo.fromJson(userJson)!!.toJson())
        // An empty object parses to a UserInfo with both fields null rather than to null.
        assertEquals(UserInfo(null, null), UserInfo.fromJson("{}"))
    }
}
