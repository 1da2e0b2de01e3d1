// Stand-in for the payment SDK: its intents carry what the plugin hands over to one screen,
// CheckoutActivity, which as a billing stand-in always answers unpaid.
package ru.evtatia.sdk.kassa.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import ru.evtatia.sdk.kassa.payments.checkoutParameters.PaymentMethodType
import ru.evtatia.sdk.kassa.payments.checkoutParameters.PaymentParameters

class TokenizationResult(val paymentToken: String, val paymentMethodType: PaymentMethodType)

object Checkout {
    fun createTokenizeIntent(context: Context, paymentParameters: PaymentParameters): Intent =
        Intent(context, CheckoutActivity::class.java).putExtra("paymentParameters", paymentParameters)

    fun createConfirmationIntent(
        context: Context,
        confirmationUrl: String,
        paymentMethodType: PaymentMethodType,
        clientApplicationKey: String,
        shopId: String
    ): Intent = Intent(context, CheckoutActivity::class.java)
        .putExtra("confirmationUrl", confirmationUrl)
        .putExtra("paymentMethodType", paymentMethodType.name)
        .putExtra("clientApplicationKey", clientApplicationKey)
        .putExtra("shopId", shopId)

    /** Reads what a paid screen returns; the stand-in screen never returns it. */
    fun createTokenizationResult(data: Intent) = TokenizationResult(
        data.getStringExtra("paymentToken")!!,
        PaymentMethodType.valueOf(data.getStringExtra("paymentMethodType")!!)
    )
}

class CheckoutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
