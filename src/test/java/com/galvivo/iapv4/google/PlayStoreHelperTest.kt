/*
 * Checks PlayStoreHelper through the ExampleActivity that owns it, built by Robolectric:
 * connecting, product look-up, the purchase flow and its timeout, and listing, consuming and
 * acknowledging purchases. Tests that need other answers than the unmocked BillingClient gives
 * call mockStore. Every BillingClient built while it is open becomes a Mockito mock that answers
 * from this class's mutable fields and keeps its PurchasesUpdatedListener in updates, so a test
 * can deliver purchases itself. Suspend calls go through await, and callbacks are waited for with
 * idleUntil; both keep running the main looper's queued tasks, because answers posted there run
 * only then. JUnit builds a fresh instance for each test, so each test gets a new activity, helper
 * and set of fields.
 */
package com.galvivo.iapv4.google

import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode.ERROR
import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_NOT_OWNED
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
import com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED
import com.android.billingclient.api.BillingClient.SkuType.INAPP
import com.android.billingclient.api.BillingClient.SkuType.SUBS
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.galvivo.example.ExampleActivity
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.MockedConstruction
import org.mockito.Mockito.mockConstruction
import org.mockito.Mockito.verify
import org.mockito.Mockito.withSettings
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayStoreHelperTest {

    /**
     * setup() takes the activity through create, start and resume, so the helper has had onResume
     * before any test; the controller is kept so tests can pause, resume and destroy the activity
     * later.
     */
    private val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * The activity's own helper, so lifecycle calls made through controller reach it.
     */
    private val helper = activity.playStoreHelper
    /**
     * idle() runs the main looper's tasks that are due now; idleFor also moves its clock forward
     * without real waiting, which is how the five-second timeout is reached.
     */
    private val mainLooper = shadowOf(Looper.getMainLooper())

    /**
     * Each (result, purchase) pair given to buy's callback, in order; it is synchronized because
     * idleUntil reads it while the helper adds to it.
     */
    private val answers: MutableList<Pair<BillingResult, Purchase?>> = Collections.synchronizedList(mutableListOf())
    /**
     * The product every buy asks for; the paid test checks that the launched params hold this very
     * object.
     */
    private val gem = SkuDetails(JSONObject().put("productId", "gem_100").put("type", INAPP).toString())

    // What the mocked store answers; the unpaid stand-in is used where no test needs more.
    private lateinit var updates: PurchasesUpdatedListener
    /**
     * What the mock's isReady returns; only the startConnection answer sets it, to true just when
     * setupCode is OK.
     */
    @Volatile private var ready = false
    private var setupCode = OK
    /**
     * When set, the mock's startConnection throws it before calling the listener, so the helper
     * gets an exception instead of an answer.
     */
    private var setupError: Exception? = null
    /**
     * Response code of every launch; its debug message, "launch answer", lets a test tell this
     * result apart from one the helper builds itself.
     */
    private var launchCode = OK
    /**
     * Params of each launchBillingFlow call; tests wait for an entry before delivering updates,
     * since only then is a flow waiting for them.
     */
    private val launched = Collections.synchronizedList(mutableListOf<BillingFlowParams>())
    /**
     * Owned purchases keyed by SkuType, the argument queryPurchases takes; a type with no entry
     * gives an empty list.
     */
    private val owned = mutableMapOf<String, MutableList<Purchase>>()
    private val history = mutableListOf<PurchaseHistoryRecord>()
    private val consumedTokens = mutableListOf<String>()
    private val acknowledgedTokens = mutableListOf<String>()

    private fun result(code: Int, message: String = "") =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

    /**
     * Purchase JSON with just the two fields the Purchase class reads: productId becomes its sku
     * and purchaseToken its token.
     */
    private fun json(sku: String, token: String) = JSONObject().put("productId", sku).put("purchaseToken", token).toString()

    private fun purchase(sku: String, token: String) = Purchase(json(sku, token), "signature")

    /**
     * Puts a store in place of the stand-in's client, answering from the fields above, and connects
     * to it: Mockito builds the mock only on the test's thread, so the client is built here.
     */
    private fun mockStore(connected: Boolean = true): MockedConstruction<BillingClient> {
        // The first connection then fails; tests that want a later one to succeed set setupCode
        // back to OK.
        if (!connected) setupCode = ERROR
        // While the returned MockedConstruction is open, each BillingClient constructed is this
        // mock and every call goes to the default answer below; use { } closes it and restores
        // normal construction.
        val store = mockConstruction(BillingClient::class.java, withSettings().defaultAnswer { call ->
            val args = call.arguments
            // Dispatches on the method name and returns the when's value, except for void methods,
            // where takeUnless gives null; unlisted methods return null. The construction callback
            // stores the listener passed to the client's constructor in updates.
            when (call.method.name) {
                "isReady" -> ready
                "startConnection" -> {
                    setupError?.let { throw it }
                    // isReady follows the last setup answer, so after a failed setup the helper
                    // sees a client that is not ready.
                    ready = setupCode == OK
                    (args[0] as BillingClientStateListener).onBillingSetupFinished(result(setupCode))
                }
                "launchBillingFlow" -> result(launchCode, "launch answer").also { launched += args[1] as BillingFlowParams }
                "queryPurchases" -> Purchase.PurchasesResult(result(OK), owned[args[0]] ?: mutableListOf())
                "queryPurchaseHistoryAsync" ->
                    (args[1] as PurchaseHistoryResponseListener).onPurchaseHistoryResponse(result(OK), history)
                "consumeAsync" -> {
                    // The token is recorded before the listener is called, and the answer echoes
                    // it back.
                    consumedTokens += (args[0] as ConsumeParams).purchaseToken
                    (args[1] as ConsumeResponseListener).onConsumeResponse(result(OK), consumedTokens.last())
                }
                "acknowledgePurchase" -> {
                    acknowledgedTokens += (args[0] as AcknowledgePurchaseParams).purchaseToken
                    (args[1] as AcknowledgePurchaseResponseListener).onAcknowledgePurchaseResponse(result(OK))
                }
                else -> null
            }.takeUnless { call.method.returnType == Void.TYPE }
        }) { _, context -> updates = context.arguments()[0] as PurchasesUpdatedListener }
        // Fails the test at once when the first connection does not end as connected asks, so
        // later steps start from a known connection state.
        assertEquals(connected, await { helper.awaitStartConnection() })
        return store
    }

    /**
     * Polls the condition, running the main looper's due tasks and sleeping 5 ms between checks,
     * and throws IllegalStateException after 10 s of wall-clock time. It never advances the looper
     * clock, so delayed tasks such as a timeout do not fire here.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "no answer in 10 s" }
            mainLooper.idle()
            Thread.sleep(5)
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> await(block: suspend () -> T): T {
        // Unconfined runs the block on the test's thread up to its first suspension and resumes it
        // on whichever thread resumes it, so the test's thread stays free to run the main looper
        // until the call completes.
        val call = CoroutineScope(Dispatchers.Unconfined).async { block() }
        idleUntil { call.isCompleted }
        // getCompleted, the reason for the opt-in, rethrows the block's exception if the block
        // failed.
        return call.getCompleted()
    }

    /**
     * Starts a purchase of gem and returns without waiting; each answer lands in answers.
     */
    private fun buy(oldPurchase: Purchase? = null, accountId: String? = null) =
        helper.purchaseFlow(activity, gem, oldPurchase, accountId) { result, purchase -> answers += result to purchase }

    @Test
    fun connects() {
        assertTrue(await { helper.awaitStartConnection() })
    }

    @Test
    fun connectFailsWhenSetupIsNotOkOrThrows() {
        mockStore(connected = false).use { store ->
            setupCode = OK
            // setupCode is OK again, so the thrown exception is the only failure; the test expects
            // false and endConnection on the client that threw.
            setupError = IllegalStateException("setup")
            assertFalse(await { helper.awaitStartConnection() })
            verify(store.constructed()[0]).endConnection()

            setupError = null
            assertTrue(await { helper.awaitStartConnection() })
            // A second client was built: after the failure the helper connects a new one rather
            // than the old one.
            assertEquals(2, store.constructed().size)
        }
    }

    @Test
    fun looksUpConsumablesAndSubscriptions() {
        // No mock: the unmocked client gives one SkuDetails per id, typed by the query. The !!
        // holds because null means failure, as the next test shows.
        val consumables = await { helper.awaitQueryConsumableSkuDetails(arrayListOf("gem_100", "gem_500")) }!!
        val subscriptions = await { helper.awaitQuerySubsSkuDetails(arrayListOf("vip_month", "vip_year")) }!!

        assertEquals(listOf("gem_100" to INAPP, "gem_500" to INAPP), consumables.map { it.sku to it.type })
        assertEquals(listOf("vip_month" to SUBS, "vip_year" to SUBS), subscriptions.map { it.sku to it.type })
    }

    @Test
    fun lookUpGivesNullWhenReconnectingFails() {
        // Setup answers ERROR, so the look-up is expected to give null rather than an empty list.
        mockStore(connected = false).use {
            assertNull(await { helper.awaitQueryConsumableSkuDetails(arrayListOf("gem_100")) })
        }
    }

    @Test
    fun unpaidCheckoutAnswersUserCanceledOnce() {
        // No mock: the unmocked client's launch posts USER_CANCELED with no purchases to the main
        // looper, which idleUntil runs.
        buy()
        idleUntil { answers.isNotEmpty() }
        // Five more seconds of looper time, the span after which an unanswered flow times out,
        // show that no second answer follows.
        mainLooper.idleFor(Duration.ofMillis(5000))

        assertEquals(1, answers.size)
        assertEquals(USER_CANCELED, answers[0].first.responseCode)
        assertNull(answers[0].second)
    }

    @Test
    fun paidCheckoutAnswersFirstPurchaseAndReplacesOldOne() {
        mockStore().use {
            // Replaces an old subscription purchase for an account id; both are expected in the
            // launched params.
            buy(purchase("vip_month", "old-token"), "account-1")
            idleUntil { launched.isNotEmpty() }
            val first = purchase("gem_100", "token-1")
            // An update carrying two purchases; the flow is expected to answer once, with the
            // first purchase only.
            updates.onPurchasesUpdated(result(OK), mutableListOf(first, purchase("gem_100", "token-2")))
            idleUntil { answers.isNotEmpty() }

            assertSame(first, answers.single().second)
            with(launched.single()) {
                assertSame(gem, skuDetails)
                assertEquals("vip_month" to "old-token", oldSku to oldSkuPurchaseToken)
                // Replacing an old purchase is expected to ask for an immediate change with time
                // proration.
                assertEquals(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION, replaceSkusProrationMode)
                assertEquals("account-1", obfuscatedAccountId)
            }
        }
    }

    @Test
    fun purchaseFailsWhenReconnectingOrLaunchingFails() {
        mockStore(connected = false).use {
            // Setup still answers ERROR, so the flow is expected to fail with SERVICE_UNAVAILABLE
            // before anything is launched.
            buy()
            idleUntil { answers.isNotEmpty() }
            assertEquals(SERVICE_UNAVAILABLE, answers.removeAt(0).first.responseCode)
            assertTrue(launched.isEmpty())

            // Now the connection succeeds but launchBillingFlow answers ERROR; the debug message
            // shows that the helper passes the launch's own result on.
            setupCode = OK
            launchCode = ERROR
            buy()
            idleUntil { answers.isNotEmpty() }
            assertEquals("launch answer", answers.single().first.debugMessage)
        }
    }

    @Test
    fun unansweredPurchaseTimesOutFiveSecondsAfterResumingButNotWhilePaused() {
        mockStore().use {
            // The mock launches without ever delivering an update, so only the timeout can answer.
            buy()
            idleUntil { launched.isNotEmpty() }

            // Paused, resumed and paused again with no looper time in between; five seconds while
            // paused give no answer, so no timer runs during a pause.
            controller.pause().resume().pause()
            mainLooper.idleFor(Duration.ofMillis(5000))
            assertTrue(answers.isEmpty())

            // The timeout counts from this resume: nothing at 4,999 ms, an ERROR answer at 5,000
            // ms.
            controller.resume()
            mainLooper.idleFor(Duration.ofMillis(4999))
            assertTrue(answers.isEmpty())
            mainLooper.idleFor(Duration.ofMillis(1))
            assertEquals(ERROR, answers.single().first.responseCode)
        }
    }

    @Test
    fun updateAfterTheFlowWasAnsweredReachesUpdateCallbackOnMain() {
        mockStore().use {
            var calledOnMain: Boolean? = null
            // Records whether the update callback ran on the main thread; null means it has not
            // run yet.
            activity.onPurchasesUpdated = { calledOnMain = Looper.myLooper() == Looper.getMainLooper() }
            buy()
            idleUntil { launched.isNotEmpty() }
            // The cancel answers the flow. The promo purchase after it arrives with no flow
            // waiting, so it is expected at onPurchasesUpdated on the main thread, not as a second
            // answer.
            updates.onPurchasesUpdated(result(USER_CANCELED), null)
            idleUntil { answers.isNotEmpty() }
            updates.onPurchasesUpdated(result(OK), mutableListOf(purchase("gem_100", "promo")))
            idleUntil { calledOnMain != null }

            assertEquals(true, calledOnMain)
            assertEquals(1, answers.size)
        }
    }

    @Test
    fun listsOwnedPurchasesOfAType() {
        mockStore().use {
            owned[SUBS] = mutableListOf(purchase("vip_month", "token-1"))
            // Purchases are queried by type: SUBS lists the subscription, while INAPP, which has
            // no entry in owned, gives an empty list.
            assertEquals(listOf("vip_month"), await { helper.queryPurchases(SUBS) }.purchasesList!!.map { it.sku })
            assertEquals(listOf<Purchase>(), await { helper.queryPurchases(INAPP) }.purchasesList)
        }
    }

    @Test
    fun consumesOwnedPurchaseByItsToken() {
        mockStore().use {
            // Two consumables are owned; only the one with the requested sku is expected to be
            // consumed, by its token.
            owned[INAPP] = mutableListOf(purchase("gem_500", "token-5"), purchase("gem_100", "token-1"))
            val (result, purchase) = await { helper.awaitConsumePurchase("gem_100") }

            assertEquals(OK, result.responseCode)
            assertEquals("gem_100", purchase!!.sku)
            assertEquals(listOf("token-1"), consumedTokens)
        }
    }

    @Test
    fun consumesPurchaseFoundOnlyInHistory() {
        mockStore().use {
            // Nothing is owned and there is only a history record; the helper is expected to
            // consume with the record's token and return a purchase that carries it.
            history += PurchaseHistoryRecord(json("gem_100", "token-h"), "signature")
            val (result, purchase) = await { helper.awaitConsumePurchase("gem_100") }

            assertEquals(OK, result.responseCode)
            assertEquals("token-h", purchase!!.purchaseToken)
            assertEquals(listOf("token-h"), consumedTokens)
        }
    }

    @Test
    fun consumingWhatNobodyOwnsGivesItemNotOwned() {
        // No mock: the unmocked client owns nothing and has no history, so the expected answer is
        // ITEM_NOT_OWNED with no purchase.
        val (result, purchase) = await { helper.awaitConsumePurchase("gem_100") }

        assertEquals(ITEM_NOT_OWNED, result.responseCode)
        assertNull(purchase)
    }

    @Test
    fun acknowledgesOwnedSubscriptionButNotConsumables() {
        mockStore().use {
            owned[SUBS] = mutableListOf(purchase("vip_month", "token-s"))
            owned[INAPP] = mutableListOf(purchase("gem_100", "token-1"))

            // Acknowledging is expected to search subscriptions only: the consumable gem_100,
            // though owned, gives ITEM_NOT_OWNED and makes no acknowledge call.
            assertEquals(OK, await { helper.awaitAcknowledgePurchase("vip_month") }.first.responseCode)
            assertEquals(ITEM_NOT_OWNED, await { helper.awaitAcknowledgePurchase("gem_100") }.first.responseCode)
            assertEquals(listOf("token-s"), acknowledgedTokens)
        }
    }

    @Test
    fun afterDestroyTheNextCallBuildsAndConnectsANewClient() {
        mockStore().use { store ->
            controller.pause().stop().destroy()
            // Runs any main-looper tasks left by the lifecycle calls before checking that
            // destroying ended the client's connection.
            mainLooper.idle()
            verify(store.constructed()[0]).endConnection()

            // The next call after destroy is expected to build and connect a second client.
            assertTrue(await { helper.awaitStartConnection() })
            assertEquals(2, store.constructed().size)
        }
    }
}
