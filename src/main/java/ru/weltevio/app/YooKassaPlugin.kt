/*
 * Connects JavaScript calls to the checkout SDK's native payment screens through a Capacitor
 * plugin. tokenize builds PaymentParameters from the call's arguments and starts the tokenization
 * activity. onTokenizeResult then resolves the call with the token and method type, or rejects it.
 * confirm3ds starts the SDK confirmation activity for a given URL, and onConfirmResult reports
 * whether that activity returned RESULT_OK. Each launcher names its callback by string, so
 * renaming a callback requires changing the matching string.
 */
package ru.weltevio.app

import androidx.activity.result.ActivityResult

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

import java.math.BigDecimal
import java.util.Currency

import ru.evtatia.sdk.kassa.payments.Checkout
import ru.evtatia.sdk.kassa.payments.checkoutParameters.Amount
import ru.evtatia.sdk.kassa.payments.checkoutParameters.PaymentMethodType
import ru.evtatia.sdk.kassa.payments.checkoutParameters.PaymentParameters
import ru.evtatia.sdk.kassa.payments.checkoutParameters.SavePaymentMethod

/**
 * Кастомный Capacitor-плагин для YooKassa SDK в tokenization-режиме:
 * токенизация платежа и подтверждение 3-D Secure.
 */
@CapacitorPlugin(name = "YooKassaPay")
class YooKassaPlugin : Plugin() {

    /** Токенизация: открывает нативный экран оплаты ЮKassa (карта или СБП). */
    @PluginMethod
    fun tokenize(call: PluginCall) {
        val amount = call.getString("amount")
        val title = call.getString("title") ?: "ПривычкаКИТ"
        val subtitle = call.getString("subtitle") ?: ""
        val clientKey = call.getString("clientKey")
        val shopId = call.getString("shopId")
        // Title and subtitle have defaults, but amount, clientKey and shopId are required, and a
        // missing one rejects before any activity starts.
        if (amount == null || clientKey == null || shopId == null) {
            call.reject("bad_params")
            return
        }
        // The amount string is parsed as a BigDecimal in RUB, for example "199.00"; the payment
        // method is not saved, and only bank card and SBP are offered.
        val params = PaymentParameters(
            Amount(BigDecimal(amount), Currency.getInstance("RUB")),
            title,
            subtitle,
            clientKey,
            shopId,
            SavePaymentMethod.OFF,
            setOf(PaymentMethodType.BANK_CARD, PaymentMethodType.SBP)
        )
        startActivityForResult(
            call, Checkout.createTokenizeIntent(activity, params), "onTokenizeResult"
        )
    }

    @ActivityCallback
    private fun onTokenizeResult(call: PluginCall?, result: ActivityResult) {
        // A null call leaves nothing to answer, so the result is dropped.
        if (call == null) return
        // Success needs both RESULT_OK and a result Intent; a back press or missing data rejects
        // with "cancelled".
        if (result.resultCode == android.app.Activity.RESULT_OK && result.data != null) {
            val tokenizationResult = Checkout.createTokenizationResult(result.data!!)
            val out = JSObject()
            out.put("paymentToken", tokenizationResult.paymentToken)
            // This sends the enum name, for example "BANK_CARD", which confirm3ds accepts back as
            // paymentMethodType.
            out.put("paymentMethodType", tokenizationResult.paymentMethodType.name)
            call.resolve(out)
        } else {
            call.reject("cancelled")
        }
    }

    /** 3-D Secure: открывает confirmationUrl через SDK. */
    @PluginMethod
    fun confirm3ds(call: PluginCall) {
        val confirmationUrl = call.getString("confirmationUrl")
        val clientKey = call.getString("clientKey")
        val shopId = call.getString("shopId")
        val methodType = call.getString("paymentMethodType") ?: "BANK_CARD"
        if (confirmationUrl == null || clientKey == null || shopId == null) {
            call.reject("bad_params")
            return
        }
        // An unknown name falls back to BANK_CARD instead of rejecting, the same as when the
        // argument is absent.
        val paymentMethodType = try {
            PaymentMethodType.valueOf(methodType)
        } catch (e: IllegalArgumentException) {
            PaymentMethodType.BANK_CARD
        }
        startActivityForResult(
            call,
            Checkout.createConfirmationIntent(
                activity, confirmationUrl, paymentMethodType, clientKey, shopId
            ),
            "onConfirmResult"
        )
    }

    @ActivityCallback
    private fun onConfirmResult(call: PluginCall?, result: ActivityResult) {
        if (call == null) return
        val out = JSObject()
        // The call is always resolved, never rejected, so JavaScript must check completed, which
        // is false for any result code other than RESULT_OK.
        out.put("completed", result.resultCode == android.app.Activity.RESULT_OK)
        call.resolve(out)
    }
}
