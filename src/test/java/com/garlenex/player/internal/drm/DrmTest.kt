/*
 * Checks DrmKeyManager's per-content key cache and DeviceFingerprint. When a key leaves the cache
 * its byte array is expected to be zeroed. wiped() reads this back through the test's own
 * reference to the key.
 */
package com.garlenex.player.internal.drm

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DrmTest {

    /**
     * maxCachedKeys 2 drives the eviction in the first test.
     */
    private val manager = DrmKeyManager("https://keys.invalid", maxCachedKeys = 2)

    /**
     * Keys default to never expiring, so only the explicit expiresAt below triggers expiry.
     */
    private fun key(id: String, range: IntRange, expiresAt: Long = Long.MAX_VALUE) = DrmKey(id, byteArrayOf(1, 2, 3), range, expiresAt)
    private fun DrmKey.wiped() = keyBytes.all { it == 0.toByte() }

    @Test fun `keys are cached by segment range, oldest out first, and wiped when dropped`() {
        // The range 3..7 becomes the request's start and end fields.
        assertEquals(DrmKeyRequest("c1", 3, 7, "token", "fp"), manager.buildKeyRequest("c1", 3..7, "token", "fp"))
        val first = key("k1", 0..9)
        val third = key("k3", 20..29)
        // Three keys under c1 exceed the limit of two. k1, the oldest, is dropped and wiped, so
        // segment 5 finds nothing.
        listOf(first, key("k2", 10..19), third).forEach { manager.cacheKey("c1", it) }
        assertNull(manager.getKeyForSegment("c1", 5))
        assertTrue(first.wiped())
        assertEquals(third, manager.getKeyForSegment("c1", 25))
        // A key with the same range replaces k2 for segment 15.
        manager.cacheKey("c1", key("k2b", 10..19))
        assertEquals("k2b", manager.getKeyForSegment("c1", 15)?.keyId)

        // An expiresAt equal to now already counts as expired at lookup, and the lookup drops and
        // wipes the key.
        val expired = key("old", 0..5, expiresAt = System.currentTimeMillis())
        manager.cacheKey("c2", expired)
        assertNull(manager.getKeyForSegment("c2", 1))
        assertTrue(expired.wiped())

        manager.clearKeys("c1")
        assertTrue(third.wiped())
        assertNull(manager.getKeyForSegment("c1", 25))
        val other = key("k9", 0..1).also { manager.cacheKey("c3", it) }
        // clearAllKeys covers every content id and wipes each key it drops.
        manager.clearAllKeys()
        assertTrue(other.wiped())
        assertNull(manager.getKeyForSegment("c3", 0))
    }

    @Test fun `the device fingerprint is a stable SHA-256 of the device identity`() {
        val app = RuntimeEnvironment.getApplication()
        val fingerprint = DeviceFingerprint.generate(app)
        // The fingerprint is 64 lowercase hex characters, the length of a SHA-256 digest. It stays
        // stable across calls and changes with ANDROID_ID.
        assertTrue(fingerprint.matches(Regex("[0-9a-f]{64}")))
        assertEquals(fingerprint, DeviceFingerprint.generate(app))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "other-id")
        assertNotEquals(fingerprint, DeviceFingerprint.generate(app))
    }
}
