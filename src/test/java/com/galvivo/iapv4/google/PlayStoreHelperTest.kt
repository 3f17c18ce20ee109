package com.galvivo.iapv4.google

import android.os.Looper
import com.galvivo.example.ExampleActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayStoreHelperTest {

    private val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> await(block: suspend () -> T): T {
        val call = CoroutineScope(Dispatchers.Unconfined).async { block() }
        val deadline = System.currentTimeMillis() + 10_000
        while (!call.isCompleted) {
            check(System.currentTimeMillis() < deadline) { "no answer in 10 s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return call.getCompleted()
    }

    @Test
    fun connects() {
        assertTrue(await { activity.playStoreHelper.awaitStartConnection() })
    }
}
