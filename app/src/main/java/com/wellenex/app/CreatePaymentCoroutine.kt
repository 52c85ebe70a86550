/*
 * Requests a payment for the plan key and token, wrapping any thrown exception in a Result.
 */
package com.wellenex.app

import app.catalog.SubscriptionApi

internal class CreatePaymentCoroutine(
    private val token: String,
    private val plan: SubscriptionApi.Plan
) {
    suspend operator fun invoke() =
        runCatching {
            SubscriptionApi.createPayment(
                token, plan.key, false)
        }
}
