/*
 * Exercises the SDK configuration path: ConfigManager's local cache, merging of a partial map,
 * HMAC-SHA256 signature checks and feature flags, then RemoteConfigFetcher reading a signed
 * envelope from a local MediaServer, once and periodically. ConfigManager keeps process-wide
 * state, so reset restores it after every test. The signed text is the payload exactly as it
 * appears inside the envelope.
 */
package com.garlenex.player.config

import android.os.Looper
import com.garlenex.player.MediaServer
import com.garlenex.player.waitUntil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigTest {

    private val key = "secret".toByteArray()
    private val payload = """{"configVersion":"v2","abrSafetyFactor":0.6,"featureFlags":{"p2p":true,"ads":false},"deviceBlacklist":["X1","Y2"]}"""

    /**
     * Produces the lowercase hex HMAC-SHA256 of the text's bytes, which is the form
     * verifySignature is expected to accept. Passing another key gives a signature that must be
     * rejected.
     */
    private fun sign(text: String, signingKey: ByteArray = key) = Mac.getInstance("HmacSHA256")
        .apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun envelope(signature: String) = """{"payload":$payload,"signature":"$signature"}"""

    /**
     * ConfigManager keeps its cache hooks and current config between tests, so both are put back
     * to no cache and the defaults.
     */
    @After fun reset() {
        ConfigManager.initLocalCache({ null }, {})
        ConfigManager.applyConfig(SdkConfig.defaults())
    }

    @Test fun `the local cache, merge, signatures and feature flags`() {
        val saved = mutableListOf<SdkConfig>()
        val cached = SdkConfig.defaults().copy(configVersion = "cached", featureFlags = mapOf("a" to true))
        ConfigManager.initLocalCache({ cached }, { saved += it })
        assertSame(cached, ConfigManager.getConfig())

        // merge folds featureFlags into the existing map, keeping a and adding b. It turns the
        // Double 0.5 into the Float field. It leaves the fields alone for cdnDomains, whose value
        // is not a list, and for the unknown key.
        val merged = ConfigManager.merge(cached, mapOf("featureFlags" to mapOf("b" to true), "abrSafetyFactor" to 0.5,
            "cdnDomains" to "not a list", "unknown" to 1))
        assertEquals(cached.copy(featureFlags = mapOf("a" to true, "b" to true), abrSafetyFactor = 0.5f), merged)
        assertTrue(ConfigManager.isFeatureEnabled(merged, "b"))
        assertFalse(ConfigManager.isFeatureEnabled(merged, "c"))

        // With no key nothing verifies. With the key the exact text passes, but one trailing space
        // changes the MAC, so the check covers the bytes exactly as given.
        assertFalse(ConfigManager.verifySignature(payload, sign(payload)))
        assertTrue(ConfigManager.verifySignature(payload, sign(payload), key))
        assertFalse(ConfigManager.verifySignature("$payload ", sign(payload), key))

        // applyConfig both persists through the saver and replaces the instance that getConfig
        // returns.
        ConfigManager.applyConfig(merged)
        assertEquals(listOf(merged), saved)
        assertSame(merged, ConfigManager.getConfig())
    }

    @Test fun `fetchOnce gives the merged config on the main thread, null on a bad signature, no key or fetch`() {
        MediaServer(mapOf("/good" to envelope(sign(payload)), "/bad" to envelope(sign(payload, "other".toByteArray())))).use { server ->
            val results = ConcurrentHashMap<String, Any>()
            // Port 1 on loopback is expected to refuse the connection, which covers a failed
            // fetch.
            for (url in listOf(server.url("/good"), server.url("/bad"), "http://127.0.0.1:1/none")) {
                RemoteConfigFetcher(url, key).fetchOnce { config ->
                    results[url] = if (Looper.myLooper() == Looper.getMainLooper()) config ?: "null" else "off the main thread"
                }
            }
            waitUntil { results.size == 3 }
            assertEquals(SdkConfig.defaults().copy(configVersion = "v2", abrSafetyFactor = 0.6f,
                featureFlags = mapOf("p2p" to true, "ads" to false), deviceBlacklist = listOf("X1", "Y2")), results[server.url("/good")])
            assertEquals("null", results[server.url("/bad")])
            assertEquals("null", results["http://127.0.0.1:1/none"])
            // A fetcher built without a key returns null even for a correctly signed envelope.
            assertEquals(null, RemoteConfigFetcher(server.url("/good")).parseAndVerify(envelope(sign(payload))))   // no key, nothing trusted
        }
    }

    @Test fun `periodic fetch applies the config through ConfigManager`() {
        MediaServer(mapOf("/good" to envelope(sign(payload)))).use { server ->
            val saved = CopyOnWriteArrayList<SdkConfig>()
            // The saver is registered after reset. The list is thread-safe because the periodic
            // fetch may call the saver from a background thread.
            ConfigManager.initLocalCache({ null }, { saved += it })
            val fetcher = RemoteConfigFetcher(server.url("/good"), key, refreshIntervalMs = 60_000)
            fetcher.startPeriodicFetch()
            waitUntil { saved.isNotEmpty() }
            // The fetched config is also the current one, so the periodic path ends in
            // ConfigManager.applyConfig.
            assertEquals("v2", ConfigManager.getConfig().configVersion)
            fetcher.stopPeriodicFetch()
            fetcher.shutdown()
        }
    }
}
