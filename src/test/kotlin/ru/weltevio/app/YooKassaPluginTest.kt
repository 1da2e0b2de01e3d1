/*
 * Drives YooKassaPlugin end to end under Robolectric. Each test posts a JSON call through the
 * WebView's androidBridge interface, as the web code does, and waits for the bridge thread and the
 * main looper to drain. It then inspects the screen the plugin started and feeds an activity
 * result back. The call's answer is parsed from the last fromNative script. callbackId rises on
 * every post, so each answer must be read before the next post.
 */
package ru.weltevio.app

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.MessageHandler
import java.math.BigDecimal
import java.util.Currency
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import ru.evtatia.sdk.kassa.payments.CheckoutActivity
import ru.evtatia.sdk.kassa.payments.checkoutParameters.*

@RunWith(RobolectricTestRunner::class)
class YooKassaPluginTest {
    private lateinit var activity: MainActivity
    // Incremented before each post, so the first call carries id 1.
    private var callbackId = 0
    // A bare JSON fragment spliced into options; missingParametersRejectBadParams shows that both
    // keys are required.
    private val keys = """"clientKey":"key","shopId":"shop""""

    @Before
    fun launch() {
        // Set before setup(), so a WebView package is in place when MainActivity builds the
        // bridge.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "130.0.0.0"
        })
        activity = buildActivity(MainActivity::class.java).setup().get()
    }

    private fun settle() {
        // Plugin calls run on the bridge's task thread. This latch task is queued behind the
        // call's work, and idling the main looper then runs what that work posted, such as
        // starting a screen or evaluating JavaScript.
        val latch = CountDownLatch(1)
        activity.bridge.execute { latch.countDown() }
        latch.await()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Posts a call as the web code does; returns the intent it started, if any. */
    private fun post(method: String, options: String): Intent? {
        val bridge = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        // options is spliced in raw, so it must be valid JSON members. pluginId must match the
        // plugin's registered name.
        bridge.postMessage("""{"callbackId":"${++callbackId}","pluginId":"YooKassaPay","methodName":"$method","options":{$options}}""")
        settle()
        // Null when the plugin answered without starting a screen; reading it also consumes that
        // record.
        return shadowOf(activity).nextStartedActivityForResult?.intent
    }

    /** Feeds Android's result of the started screen back, then reads the call's answer. */
    private fun answer(started: Intent? = null, code: Int = 0, data: Intent? = null): JSONObject {
        if (started != null) {
            shadowOf(activity).receiveResult(started, code, data)
            settle()
        }
        // Holds only the latest script. For example, fromNative({...}) is cut down to the object
        // between "fromNative(" and the last ")".
        val js = shadowOf(activity.bridge.webView).lastEvaluatedJavascript
        return JSONObject(js.substringAfter("fromNative(").substringBeforeLast(")")).also {
            // Ensures the script belongs to this call and not to an earlier one.
            assertEquals("$callbackId", it.getString("callbackId"))
        }
    }

    private fun fromStandInScreen(started: Intent?): JSONObject {
        val screen = shadowOf(buildActivity(CheckoutActivity::class.java, started).setup().get())
        return answer(started, screen.resultCode, screen.resultIntent)
    }

    private fun JSONObject.error() = getJSONObject("error").getString("message")

    private fun JSONObject.completed() = getJSONObject("data").getBoolean("completed")

    @Test
    fun tokenizeResolvesThePaidToken() {
        val started = post("tokenize", """"amount":"149.00",$keys""")!!
        // Data class equality compares every field, and BigDecimal equality is scale-sensitive, so
        // "149.00" must keep two decimals.
        val expected = PaymentParameters(
            Amount(BigDecimal("149.00"), Currency.getInstance("RUB")), "ПривычкаКИТ", "", "key", "shop",
            SavePaymentMethod.OFF, setOf(PaymentMethodType.BANK_CARD, PaymentMethodType.SBP)
        )
        assertEquals(expected, started.getSerializableExtra("paymentParameters"))
        val paid = Intent().putExtra("paymentToken", "tok").putExtra("paymentMethodType", "SBP")
        val data = answer(started, RESULT_OK, paid).getJSONObject("data")
        assertEquals("tok SBP", data.getString("paymentToken") + " " + data.getString("paymentMethodType"))
    }

    @Test
    fun confirm3dsResolvesCompleted() {
        assertTrue(answer(post("confirm3ds", """"confirmationUrl":"u",$keys"""), RESULT_OK).completed())
    }

    @Test
    fun missingParametersRejectBadParams() {
        // Each case lacks one required key: amount, clientKey, shopId or confirmationUrl.
        for ((method, options) in listOf(
            "tokenize" to keys, "tokenize" to """"amount":"1","shopId":"s"""",
            "tokenize" to """"amount":"1","clientKey":"k"""", "confirm3ds" to keys
        )) {
            assertNull(post(method, options))
            assertEquals("bad_params", answer().error())
        }
    }

    @Test
    fun unpaidOrEmptyResultsAreNoPayment() {
        // A cancelled tokenize rejects, a cancelled confirmation resolves with completed false,
        // and RESULT_OK without data still rejects.
        assertEquals("cancelled", fromStandInScreen(post("tokenize", """"amount":"1",$keys""")).error())
        assertFalse(fromStandInScreen(post("confirm3ds", """"confirmationUrl":"u",$keys""")).completed())
        assertEquals("cancelled", answer(post("tokenize", """"amount":"1",$keys"""), RESULT_OK).error())
    }

    @Test
    fun unknownPaymentMethodTypeConfirmsAsBankCard() {
        // Lowercase "sbp" matches no enum name, and the intent carries BANK_CARD instead.
        val started = post("confirm3ds", """"confirmationUrl":"u","paymentMethodType":"sbp",$keys""")!!
        assertEquals("BANK_CARD", started.getStringExtra("paymentMethodType"))
    }
}
