/*
 * Checks HuaweiStoreHelper's callbacks on an ExampleActivity built by Robolectric: the environment
 * check and its sign-in screen, product look-up split into consumables and subscriptions, checkout
 * through a screen started for result, gathering owned purchases over pages, and consuming.
 * mockClient makes Iap hand out a Mockito IapClient whose named methods return chosen Tasks while
 * the rest run unmocked, so each test overrides only what it needs. Screens the helper starts are
 * answered through Robolectric's shadow activity, which calls ExampleActivity.onActivityResult and
 * so reaches the helper. Callbacks are checked without running the main looper, so each answer is
 * expected by the time the triggering call returns.
 */
package com.galvivo.iapv4.huawei

import android.app.Activity
import android.content.Intent
import com.galvivo.example.ExampleActivity
import com.huawei.hmf.tasks.Task
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.IapClient.PriceType.IN_APP_CONSUMABLE
import com.huawei.hms.iap.IapClient.PriceType.IN_APP_SUBSCRIPTION
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult
import com.huawei.hms.iap.entity.OrderStatusCode.ORDER_HWID_NOT_LOGIN
import com.huawei.hms.iap.entity.OrderStatusCode.ORDER_STATE_FAILED
import com.huawei.hms.iap.entity.OrderStatusCode.ORDER_STATE_SUCCESS
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import com.huawei.hms.iap.entity.ProductInfo
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.PurchaseIntentResult
import com.huawei.hms.iap.entity.PurchaseResultInfo
import com.huawei.hms.support.api.client.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.MockedStatic
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HuaweiStoreHelperTest {

    /**
     * setup() runs create and resume, so this activity is HiveActivity.recentActivity, and its
     * onActivityResult forwards screen results to the helper.
     */
    private val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    private val helper = activity.huaweiStoreHelper
    /**
     * Each callback's arguments as one list, so comparing the whole list also checks how many
     * times each callback ran.
     */
    private val answers = mutableListOf<List<Any?>>()
    /**
     * A not-signed-in failure whose status carries a resolution intent with action "sign-in"; the
     * tests expect the helper to start that intent.
     */
    private val notSignedIn = IapApiException(Status(ORDER_HWID_NOT_LOGIN, "not signed in", Intent("sign-in")))

    /** Puts an IAP client in place whose named methods answer as given; the others, and null answers, as the stand-in. */
    private fun mockClient(vararg overrides: Pair<String, (Array<Any?>) -> Any?>): MockedStatic<Iap> {
        // Each call looks up its method name in the overrides; a missing name or a null return
        // falls back to the real method. When names repeat, toMap keeps the last pair.
        val client = mock(IapClient::class.java) { call ->
            overrides.toMap()[call.method.name]?.invoke(call.arguments) ?: call.callRealMethod()
        }
        // While the returned mock is open, every static call on Iap returns this client; use { }
        // closes it.
        return mockStatic(Iap::class.java) { client }
    }

    private fun <T> failed(e: Exception) = Task<T>(null, e)

    /** Answers the screen the helper started for result, as HMS Core does, through the host's onActivityResult. */
    private fun answerScreen(expectedAction: String, resultCode: Int, data: Intent?) {
        // nextStartedActivityForResult takes the next intent started for result, or null when none
        // is left. receiveResult delivers the answer to the activity with the request code that
        // intent was started with.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(expectedAction, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
    }

    private fun resultIntent(returnCode: Int, message: String = "") =
        Intent().putExtra("returnCode", returnCode).putExtra("errMsg", message)

    /**
     * A page of count owned entries numbered from first, whose continuationToken points at the
     * next page or is null on the last; ownedPage(0, 3, "page-2") gives item0 to item2 with their
     * data and signatures.
     */
    private fun ownedPage(first: Int, count: Int, continuationToken: String?) = (first until first + count).let { entries ->
        OwnedPurchasesResult(entries.map { "item$it" }, entries.map { "data$it" }, entries.map { "signature$it" }, continuationToken)
    }

    @Test
    fun environmentIsReady() {
        // No mock: the environment check answers true before the assertion, with no looper run by
        // the test.
        helper.isHuaweiEnvReady { answers += listOf(it) }
        assertEquals(listOf(listOf(true)), answers)
    }

    @Test
    fun notSignedInOpensSignInAndAnswersFromItsResult() {
        // isEnvReady fails with notSignedIn, so there is no answer until the sign-in screen is
        // answered; RESULT_OK with a success code then gives true.
        mockClient("isEnvReady" to { Task(null, notSignedIn) }).use {
            helper.isHuaweiEnvReady { answers += listOf(it) }
            assertTrue(answers.isEmpty())
            answerScreen("sign-in", Activity.RESULT_OK, resultIntent(ORDER_STATE_SUCCESS))

            // A second check whose sign-in is cancelled answers false, so each check answers from
            // its own screen.
            helper.isHuaweiEnvReady { answers += listOf(it) }
            answerScreen("sign-in", Activity.RESULT_CANCELED, resultIntent(ORDER_STATE_FAILED))

            assertEquals(listOf(listOf(true), listOf(false)), answers)
        }
    }

    @Test
    fun otherEnvironmentErrorsAnswerFalse() {
        // The same not-signed-in status without an intent, and an exception that is not an
        // IapApiException, both answer false at once and start no screen.
        val noResolution = IapApiException(Status(ORDER_HWID_NOT_LOGIN, "not signed in"))
        mockClient("isEnvReady" to { Task(null, noResolution) }).use { helper.isHuaweiEnvReady { answers += listOf(it) } }
        mockClient("isEnvReady" to { Task(null, IllegalStateException("no HMS Core")) }).use {
            helper.isHuaweiEnvReady { answers += listOf(it) }
        }

        assertEquals(listOf(listOf(false), listOf(false)), answers)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun looksUpConsumablesAndSubscriptions() {
        // Without overrides, each id is expected back with the price type of the list it was
        // requested in, in request order, with success true.
        helper.obtainProductInfo(listOf("gem_100", "gem_500"), listOf("vip_month", "vip_year")) { success, consumables, subscriptions ->
            answers += listOf(success, consumables.map { it.productId to it.priceType }, subscriptions.map { it.productId to it.priceType })
        }

        val consumables = listOf("gem_100" to IN_APP_CONSUMABLE, "gem_500" to IN_APP_CONSUMABLE)
        val subscriptions = listOf("vip_month" to IN_APP_SUBSCRIPTION, "vip_year" to IN_APP_SUBSCRIPTION)
        assertEquals(listOf(listOf(true, consumables, subscriptions)), answers)
    }

    @Test
    fun failedLookUpSideIsEmptyAndTheOtherKept() {
        // Only the consumable request fails; the subscription request's override returns null, so
        // that request goes to the real method.
        val failConsumables: (Array<Any?>) -> Any? =
            { args -> if ((args[0] as ProductInfoReq).priceType == IN_APP_CONSUMABLE) failed<Any>(notSignedIn) else null }
        mockClient("obtainProductInfo" to failConsumables).use {
            helper.obtainProductInfo(listOf("gem_100"), listOf("vip_month")) { success, consumables, subscriptions ->
                answers += listOf(success, consumables, subscriptions.map { it.productId })
            }
        }

        // The failed side gives success false and an empty list, while the other side's products
        // are still passed on.
        assertEquals(listOf(listOf(false, listOf<ProductInfo>(), listOf("vip_month"))), answers)
    }

    @Test
    fun checkoutAnswerReachesTheListener() {
        helper.createPurchaseIntent(ProductInfo("gem_100", IN_APP_CONSUMABLE), "payload") { success, message, result ->
            answers += listOf(success, message, result)
        }
        // The checkout answers only once the CHECKOUT screen it started is answered.
        assertTrue(answers.isEmpty())
        answerScreen(
            "com.huawei.hms.iap.action.CHECKOUT", Activity.RESULT_OK,
            resultIntent(ORDER_STATE_SUCCESS, "paid").putExtra("inAppPurchaseData", "{\"productId\":\"gem_100\"}")
        )

        val (success, message, result) = answers.single()
        assertEquals(true to "paid", success to message)
        // The purchase data extra reaches the listener unchanged, and errMsg becomes its message.
        assertEquals("{\"productId\":\"gem_100\"}", (result as PurchaseResultInfo).inAppPurchaseData)
    }

    @Test
    fun checkoutWithoutDataOrForAnotherRequestCode() {
        helper.createPurchaseIntent(ProductInfo("gem_100", IN_APP_CONSUMABLE), null) { success, message, result ->
            answers += listOf(success, message, result)
        }
        // A result for request code 0 does not belong to the checkout, so it is expected to be
        // ignored.
        helper.onActivityResult(activity, 0, Activity.RESULT_OK, resultIntent(ORDER_STATE_SUCCESS))
        assertTrue(answers.isEmpty())

        answerScreen("com.huawei.hms.iap.action.CHECKOUT", Activity.RESULT_CANCELED, null)
        // Cancelled with no data: success false, no result, and a message carrying the result
        // code.
        assertEquals(listOf(listOf(false, "purchase result data invalid.(${Activity.RESULT_CANCELED})", null)), answers)
    }

    @Test
    fun checkoutThatCannotOpenFailsAtOnce() {
        // First a purchase intent result whose status has no intent to start, then a failed task.
        // Each is expected to answer false with no result and start nothing, even though
        // notSignedIn carries a sign-in intent.
        val noResolution = PurchaseIntentResult(Status(ORDER_STATE_SUCCESS))
        mockClient("createPurchaseIntent" to { Task(noResolution) }).use {
            helper.createPurchaseIntent(ProductInfo("gem_100", IN_APP_CONSUMABLE), null) { success, _, result -> answers += listOf(success, result) }
        }
        mockClient("createPurchaseIntent" to { failed<PurchaseIntentResult>(notSignedIn) }).use {
            helper.createPurchaseIntent(ProductInfo("gem_100", IN_APP_CONSUMABLE), null) { success, _, result -> answers += listOf(success, result) }
        }

        assertEquals(listOf(listOf(false, null), listOf(false, null)), answers)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun ownedPurchasesOfAllPagesComeInOneAnswer() {
        // The first request, with no continuation token, gets three entries and "page-2"; the next
        // request gets the last two entries and no token.
        val pages: (Array<Any?>) -> Any? = { args ->
            if ((args[0] as OwnedPurchasesReq).continuationToken == null) Task(ownedPage(0, 3, "page-2")) else Task(ownedPage(3, 2, null))
        }
        mockClient("obtainOwnedPurchases" to pages).use {
            // Runs twice: both answers hold the same five entries, so nothing gathered by the
            // first call carries into the second.
            repeat(2) {
                helper.obtainOwnedPurchases(IN_APP_CONSUMABLE) { success, message, owned -> answers += listOf(success, message, owned.toList()) }
            }
        }

        val all = (0 until 5).map { Triple("item$it", "data$it", "signature$it") }
        assertEquals(listOf(listOf(true, "success", all), listOf(true, "success", all)), answers)
    }

    @Test
    fun failureAfterAPageHandsOnWhatWasGathered() {
        val pages: (Array<Any?>) -> Any? = { args ->
            if ((args[0] as OwnedPurchasesReq).continuationToken == null) Task(ownedPage(0, 3, "page-2"))
            else failed<OwnedPurchasesResult>(IllegalStateException("network"))
        }
        mockClient("obtainOwnedPurchases" to pages).use {
            helper.obtainOwnedPurchases(IN_APP_SUBSCRIPTION) { success, message, owned -> answers += listOf(success, message, owned.size) }
        }

        // An exception that is not an IapApiException is reported as unknown with its toString,
        // and the three entries of the first page still reach the callback.
        assertEquals(listOf(false, "obtainOwnedPurchases - failed(unknown):\n java.lang.IllegalStateException: network", 3), answers.single())
    }

    @Test
    fun consumingWhatTheUnpaidUserDoesNotOwnFails() {
        // No mock: consuming a token the user does not own answers false, with a message carrying
        // the status the assertion checks.
        helper.consumeOwnedPurchase("token-1") { success, message -> answers += listOf(success, message) }

        assertEquals(false, answers.single()[0])
        assertTrue(answers.single()[1].toString().contains("statusCode=60052"))
    }

    @Test
    fun consumeSucceedsOnlyWithReturnCodeZero() {
        // Two consume answers, handed out in order by removeAt(0): return code 0 gives true with
        // "success", and ORDER_STATE_FAILED gives false with the message it carried.
        val answer = mutableListOf(ConsumeOwnedPurchaseResult(0, null, Status(0)), ConsumeOwnedPurchaseResult(ORDER_STATE_FAILED, "refused", Status(ORDER_STATE_FAILED)))
        mockClient("consumeOwnedPurchase" to { Task(answer.removeAt(0)) }).use {
            repeat(2) { helper.consumeOwnedPurchase("token-1") { success, message -> answers += listOf(success, message) } }
        }

        assertEquals(listOf(true, "success"), answers[0])
        assertEquals(false, answers[1][0])
        assertTrue(answers[1][1].toString().contains("refused"))
    }
}
