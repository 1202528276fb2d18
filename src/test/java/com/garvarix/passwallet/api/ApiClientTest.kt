/*
 * Runs ApiClient against a local ApiServer that serves a settings.json written for each test,
 * checking how the client renews its token. setUp resets the Settings singleton and points its
 * apiUrl at the server before building the client from the same Settings. Each test then sends a
 * CheckRequest and inspects the response code and the token left in Settings.
 */
package com.garvarix.passwallet.api

import android.content.Context
import android.util.Base64
import com.garvarix.passwallet.common.Settings
import localserver.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import request.CheckRequest
import uk.co.obvetia.ravlib.platform.ui.AppContext
import java.io.File

/** ApiClient's authorization rules against the API server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private lateinit var context: Context
    private lateinit var data: File
    private lateinit var server: ApiServer
    private lateinit var apiClient: ApiClient

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        AppContext.init(context)
        data = File(context.cacheDir, "api-data").apply { mkdirs() }
        // The server reads this file from the data folder; the first test expects its supportEmail
        // back in the check response.
        File(data, "settings.json").writeText("""[{"minVersion":"1","supportEmail":"help@help.example","privacyUrl":"https://p.example","gmailEnabled":true}]""")
        server = ApiServer(data)
        server.start(0)
        // Clearing the singleton makes getInstance build new Settings, so no apiUrl or token
        // carries over from an earlier test.
        Settings.instance = null
        val settings = Settings.getInstance()
        settings.apiUrl = server.url
        apiClient = ApiClient(ApiFactory(context, settings.apiUrl, settings).create(), settings)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun anExpiredTokenIsRenewedBeforeTheRequest() {
        // The payload is {"exp":1000} in unpadded URL-safe Base64; exp counts seconds after the
        // epoch, so 1000 lies long past and the client has to renew the token before sending.
        val payload = Base64.encodeToString("""{"exp":1000}""".toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val expired = "e30.$payload."
        Settings.getInstance().token = expired

        val response = apiClient.execute(CheckRequest("2.01.29")).blockingGet()

        assertEquals(200, response.code())
        assertEquals("help@help.example", response.body()!!.items[0].supportEmail)
        assertNotEquals(expired, Settings.getInstance().token)
    }

    @Test
    fun aRejectedTokenIsRenewedAndTheRequestRepeatedOnce() {
        assertEquals(200, apiClient.execute(CheckRequest("2.01.29")).blockingGet().code())
        val first = Settings.getInstance().token
        // The new server reuses the port and the data folder, so the client's base URL reaches a
        // server that has just been started again.
        val port = java.net.URI(server.url).port
        server.stop()
        server = ApiServer(data)
        server.start(port)

        val response = apiClient.execute(CheckRequest("2.01.29")).blockingGet()

        assertEquals(200, response.code())
        assertNotEquals(first, Settings.getInstance().token)
        // requests here belongs to the new instance; the test expects exactly one entry there.
        assertEquals(1, server.requests.size)
    }
}
