/*
 * Launches operations in a separate signing app for a host Activity, and fetches tokens and user
 * info from a web service. Each intent method first rejects a null or blank app certificate. It
 * then sends an explicit intent, keyed by an action string and the signing app's package, through
 * startActivityForResult with a request code the caller chooses, so the answer arrives later in
 * that Activity's onActivityResult under the same code. Every operation has two overloads: one
 * takes the certificate as an argument and ignores the stored one, and the other uses the
 * certificate held in the instance. The two suspend functions pick the service environment from
 * isSandbox and return the outcome wrapped in Resource.
 */
package com.elvovia.mydidsignet

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.elvovia.mydidsignet.api.BaseApi
import com.elvovia.mydidsignet.api.apiRequest
import com.elvovia.mydidsignet.data.DigitalIdData
import com.elvovia.mydidsignet.data.Resource
import com.elvovia.mydidsignet.data.TokenInfo
import com.elvovia.mydidsignet.data.TokenResponse
import com.elvovia.mydidsignet.data.UserInfo

/**
 * mActivity is where every intent starts and where its result is delivered. Both configuration
 * fields are mutable vars, so a change through isSandbox or setAppCert affects every later call on
 * this instance, but not intents already sent.
 */
class SignetClientHelper(var mActivity: Activity, var isSandbox: Boolean? = true, var appCert: String? = null) {

    /**
     * Most request codes come in pairs where the EXECUTE code is the REQUEST code plus one, for
     * example 1000 and 1001 for registration. VIEWCERT, SIGNET_VERSION and SIGNET_STATUS have one
     * code each. The class never reads these codes, so callers pass them as requestCode and match
     * them again in onActivityResult.
     */
    companion object {

        /**
         * Every intent in the class is bound to this package through setPackage, and
         * isSignetInstalled checks the same name, so changing it redirects all operations at once.
         */
        const val MISIGNET_ID_PACKAGE = "my.mimos.signetclient"
        const val REQUEST_REG_CODE = 1000
        const val EXECUTE_REG_CODE = 1001
        const val REQUEST_STORECERT_CODE = 2000
        const val EXECUTE_STORECERT_CODE = 2001
        const val REQUEST_DIGSIGN_CODE = 3000
        const val EXECUTE_DIGSIGN_CODE = 3001
        const val REQUEST_AUTH_CODE = 4000
        const val EXECUTE_AUTH_CODE = 4001
        /**
         * The submit-certificate codes share the 4000 block with authentication, at 4002 and 4003,
         * so a caller that switches on request codes must keep the two apart.
         */
        const val REQUEST_SUBMITCERT_CODE = 4002
        const val EXECUTE_SUBMITCERT_CODE = 4003
        const val REQUEST_DIGSIGN_HASH_CODE = 5000
        const val EXECUTE_DIGSIGN_HASH_CODE = 5001
        const val REQUEST_PROXYSIGN_HASH_CODE = 6000
        const val EXECUTE_PROXYSIGN_HASH_CODE = 6001
        const val REQUEST_VIEWCERT_CODE = 7000
        const val REQUEST_SIGNET_VERSION_CODE = 8000
        const val REQUEST_SIGNET_STATUS_CODE = 9000
        /**
         * A single Exception object, created once with the companion and thrown by every
         * certificate check in the class, so a caller can recognise it by identity (e ===
         * NoPEMFoundException) as well as by type.
         */
        val NoPEMFoundException = Exception("No PEM certificate found. Please set the PEM certificate using the ‘setAppCert’ method.")

        /**
         * Error codes run from "400" to "430", one distinct value each, held as String so they
         * match by string equality rather than as integers. Nothing in this class produces them.
         */
        const val GENERAL_ERROR = "400"
        const val INVALID_DATA_FORMAT = "401"
        const val INVALID_INTENT_ACTION = "402"
        const val UNAUTHORISED_APPLICATION = "403"
        const val PERMISSION_DENIED_BY_USER = "404"
        const val JKS_NOT_FOUND = "405"
        const val RSC_NOT_MATCH = "406"
        const val BASE64URL_DECODE_FAILURE = "407"
        const val PKI_GENERATION_FAILURE = "408"
        const val CSR_GENERATION_FAILURE = "409"
        const val SIGNATURE_GENERATION_FAILURE = "410"
        const val INVALID_KEYSTORE = "411"
        const val INVALID_CERTIFICATE = "412"
        const val SIGNATURE_EXPIRED = "413"
        const val INVALID_SIGNATURE = "414"
        const val CERTIFICATE_EXPIRED = "415"
        const val INVALID_CERTIFICATE_CHAIN = "416"
        const val INVALID_JWS_FORMAT = "417"
        const val SENSOR_DETECTION_FAILURE = "418"
        const val BACK_BUTTON_PRESSED = "419"
        const val JWS_SIGNATURE_GENERATION_FAILURE = "420"
        const val FILE_NOT_FOUND = "421"
        const val PUBLICKEY_NOT_MATCH = "422"
        const val NOT_IN_NEW_STATE = "423"
        const val NOT_IN_GENERATED_KEY_STATE = "424"
        const val NOT_IN_COMPLETED_REGISTRATION_STATE = "425"
        const val ACTION_DENIED_BY_USER = "426"
        const val ENCRYPTION_ERROR = "427"
        const val NAME_NOT_MATCH = "428"
        const val APP_ALREADY_REGISTERED = "429"
        const val SIGNATURE_VERIFIED_WITHOUT_KEYSTORE = "430"

    }

    /**
     * Named like the property but taking a parameter, this is a chained setter: it overwrites the
     * stored flag and returns the same helper, as in
     * SignetClientHelper(act).isSandbox(false).setAppCert(pem).
     */
    fun isSandbox(isSandbox: Boolean): SignetClientHelper {
        this.isSandbox = isSandbox
        return this
    }

    /**
     * Stores the certificate read by every overload that has no appCert parameter. The value is
     * not checked here, so a blank one fails only later, when such an overload throws
     * NoPEMFoundException.
     */
    fun setAppCert(appCert: String): SignetClientHelper {
        this.appCert = appCert
        return this
    }

    /**
     * The check tests this parameter, not the stored field, so a certificate passed here works
     * even if setAppCert was never called. The stored value is left unchanged.
     */
    fun requestReg(name: String?, ic: String?, appCert: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        // The intent names the action and the signing app's package, so no other app can receive
        // it. If the signing app has no activity for this action, startActivityForResult throws
        // ActivityNotFoundException.
        val intent = Intent("signetclient.intent.action.REQUEST_REG")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("name", name)
        intent.putExtra("ic", ic)
        // name and ic may be null, and putExtra stores the null as it is rather than refusing it.
        intent.putExtra("appcert", appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Same REQUEST_REG intent as the overload above, but both the check and the appcert extra read
     * the stored field, so a certificate set after construction through setAppCert is picked up at
     * call time.
     */
    fun requestReg(name: String?, ic: String?, requestCode: Int) {

        // No parameter shadows appCert here, so the name resolves to the property.
        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.REQUEST_REG")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("name", name)
        intent.putExtra("ic", ic)
        intent.putExtra("appcert", this.appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Forwards data unchanged under the data extra. The helper neither parses nor checks it, so a
     * null data is sent as a null extra.
     */
    fun executeReg(data: String?, appCert: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.EXECUTE_REG")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("data", data)
        intent.putExtra("appcert", appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * The two executeReg overloads differ only in where the certificate comes from. A call with
     * just data and requestCode selects this one.
     */
    fun executeReg(data: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.EXECUTE_REG")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("data", data)
        intent.putExtra("appcert", this.appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Only name and the certificate go out. Unlike executeStoreCert, this step sends no usercert
     * extra.
     */
    fun requestStoreCert(name: String?, appCert: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.REQUEST_STORECERT")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("name", name)
        intent.putExtra("appcert", appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Stored-certificate form of requestStoreCert.
     */
    fun requestStoreCert(name: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.REQUEST_STORECERT")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("name", name)
        intent.putExtra("appcert", this.appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Sends three extras: data, usercert and appcert. userCert is not checked, so only a blank app
     * certificate makes the helper itself throw.
     */
    fun executeStoreCert(data: String?, userCert: String?, appCert: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.EXECUTE_STORECERT")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("data", data)
        intent.putExtra("usercert", userCert)
        intent.putExtra("appcert", appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Stored-certificate form of executeStoreCert, with the same three extras.
     */
    fun executeStoreCert(data: String?, userCert: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.EXECUTE_STORECERT")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("data", data)
        intent.putExtra("usercert", userCert)
        intent.putExtra("appcert", this.appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Points the signing app at a file by path, name and MIME type. The helper passes these as
     * strings and neither opens nor checks the file.
     */
    fun requestDigSign(filepath: String?, filename: String?, mimeType: String?, appCert: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.REQUEST_DIGSIGN")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("appcert", appCert)
        intent.putExtra("filepath", filepath)
        intent.putExtra("filename", filename)
        intent.putExtra("mimetype", mimeType)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Stored-certificate form of requestDigSign.
     */
    fun requestDigSign(filepath: String?, filename: String?, mimeType: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.REQUEST_DIGSIGN")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("appcert", this.appCert)
        intent.putExtra("filepath", filepath)
        intent.putExtra("filename", filename)
        intent.putExtra("mimetype", mimeType)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Repeats filepath and filename alongside data but sends no mimetype extra, so only the
     * request step carries the type.
     */
    fun executeDigSign(data: String?, filepath: String?, filename: String?, appCert: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.EXECUTE_DIGSIGN")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("data", data)
        intent.putExtra("filepath", filepath)
        intent.putExtra("filename", filename)
        intent.putExtra("appcert", appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Stored-certificate form of executeDigSign.
     */
    fun executeDigSign(data: String?, filepath: String?, filename: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.EXECUTE_DIGSIGN")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("data", data)
        intent.putExtra("filepath", filepath)
        intent.putExtra("filename", filename)
        intent.putExtra("appcert", this.appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * The hash flow starts with the certificate alone. No data or hash goes out until
     * executeDigSignHash adds both.
     */
    fun requestDigSignHash(appCert: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.REQUEST_DIGSIGN_HASH")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("appcert", appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Stored-certificate form of requestDigSignHash.
     */
    fun requestDigSignHash(requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.REQUEST_DIGSIGN_HASH")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("appcert", this.appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * hash is forwarded as given, with no encoding or length check here.
     */
    fun executeDigSignHash(data: String?, hash: String?, appCert: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.EXECUTE_DIGSIGN_HASH")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("data", data)
        intent.putExtra("hash", hash)
        intent.putExtra("appcert", appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Stored-certificate form of executeDigSignHash.
     */
    fun executeDigSignHash(data: String?, hash: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.EXECUTE_DIGSIGN_HASH")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("data", data)
        intent.putExtra("hash", hash)
        intent.putExtra("appcert", this.appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Proxy signing sends the same extras as the hash flow but uses PROXYSIGN actions. The two
     * flows are told apart only by action and by the caller's request code.
     */
    fun requestProxySignHash(appCert: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.REQUEST_PROXYSIGN_HASH")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("appcert", appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Stored-certificate form of requestProxySignHash.
     */
    fun requestProxySignHash(requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.REQUEST_PROXYSIGN_HASH")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("appcert", this.appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    fun executeProxySignHash(data: String?, hash: String?, appCert: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.EXECUTE_PROXYSIGN_HASH")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("data", data)
        intent.putExtra("hash", hash)
        intent.putExtra("appcert", appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Stored-certificate form of executeProxySignHash.
     */
    fun executeProxySignHash(data: String?, hash: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.EXECUTE_PROXYSIGN_HASH")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("data", data)
        intent.putExtra("hash", hash)
        intent.putExtra("appcert", this.appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * The submit-certificate request sends only appcert. executeSubmitCert then adds data.
     */
    fun requestSubmitCert(appCert: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.REQUEST_SUBMITCERT")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("appcert", appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Stored-certificate form of requestSubmitCert.
     */
    fun requestSubmitCert(requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.REQUEST_SUBMITCERT")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("appcert", this.appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    fun executeSubmitCert(data: String?, appCert: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.EXECUTE_SUBMITCERT")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("data", data)
        intent.putExtra("appcert", appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Stored-certificate form of executeSubmitCert.
     */
    fun executeSubmitCert(data: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.EXECUTE_SUBMITCERT")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("data", data)
        intent.putExtra("appcert", this.appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Starts VIEW_CERT with only the certificate. This action has no execute step in the class.
     */
    fun viewCert(appCert: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.VIEW_CERT")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("appcert", appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Stored-certificate form of viewCert.
     */
    fun viewCert(requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.VIEW_CERT")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("appcert", this.appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * This checks only MISIGNET_ID_PACKAGE. The intents in this class go to that package, but a
     * true result does not mean that it handles each of their actions.
     */
    fun isSignetInstalled(): Boolean {
        // getPackageInfo throws NameNotFoundException when the package is absent, and that
        // exception becomes false. Any other exception still propagates. The PackageInfo it
        // returns, activity list included, is discarded.
        return try {
            val pm = mActivity.packageManager
            pm.getPackageInfo(MISIGNET_ID_PACKAGE, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Despite the get prefix, this returns nothing. The version comes back in onActivityResult
     * under the supplied requestCode, for example REQUEST_SIGNET_VERSION_CODE.
     */
    fun getEngineVersion(appCert: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.ENGINE_VERSION")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("appcert", appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Stored-certificate form of getEngineVersion.
     */
    fun getEngineVersion(requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.ENGINE_VERSION")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("appcert", this.appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Likewise returns Unit, not a Boolean. REG_STATUS is started as an activity, and the status
     * comes back as its activity result.
     */
    fun isSignetRegistered(appCert: String?, requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.REG_STATUS")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("appcert", appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * Stored-certificate form of isSignetRegistered.
     */
    fun isSignetRegistered(requestCode: Int) {

        if (appCert.isNullOrBlank()) {
            throw NoPEMFoundException
        }

        val intent = Intent("signetclient.intent.action.REG_STATUS")
        intent.setPackage(MISIGNET_ID_PACKAGE)
        intent.putExtra("appcert", this.appCert)
        mActivity.startActivityForResult(intent, requestCode)
    }

    /**
     * The service call runs inside apiRequest, and its Resource is returned directly. The token is
     * wrapped in TokenInfo before it is passed to the service.
     */
    suspend fun getToken2Api(token: String): Resource<TokenResponse> {

        return apiRequest {
            // A null isSandbox counts as true, so only an explicit false leaves the sandbox. The
            // service is obtained afresh on each call, so a change to the flag applies to the next
            // request.
            val service = BaseApi.retrofitService(isSandbox ?: true)
            service.getToken2Api(TokenInfo(token))
        }

    }

    /**
     * sessionID is set on the DigitalIdData, which goes out as the body of the service call, and
     * the environment follows isSandbox as in getToken2Api.
     */
    suspend fun getUserInfoApi(data: DigitalIdData, sessionID: String): Resource<UserInfo> {

        return apiRequest {
            // Once this block runs, the assignment mutates the caller's DigitalIdData, so that
            // object still holds sessionID after the call returns.
            data.sessionId = sessionID
            // Falls back to the sandbox host when no environment is set
            BaseApi.retrofitService(isSandbox ?: true).getUserInfoApi(data = data)
        }

    }
}
