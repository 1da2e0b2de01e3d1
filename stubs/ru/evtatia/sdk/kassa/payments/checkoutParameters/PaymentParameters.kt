// Stand-in for the payment SDK's checkout parameters: only what YooKassaPlugin hands over.
package ru.evtatia.sdk.kassa.payments.checkoutParameters

import java.io.Serializable
import java.math.BigDecimal
import java.util.Currency

data class Amount(val value: BigDecimal, val currency: Currency) : Serializable

enum class PaymentMethodType { BANK_CARD, SBP }

enum class SavePaymentMethod { OFF }

data class PaymentParameters(
    val amount: Amount,
    val title: String,
    val subtitle: String,
    val clientApplicationKey: String,
    val shopId: String,
    val savePaymentMethod: SavePaymentMethod,
    val paymentMethodTypes: Set<PaymentMethodType>
) : Serializable
