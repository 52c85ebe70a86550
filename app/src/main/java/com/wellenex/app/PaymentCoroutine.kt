package com.wellenex.app

import android.widget.Toast
import app.catalog.SubscriptionApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Creates a payment off the main thread and opens its URL, or tells the user it failed.
internal class PaymentCoroutine(
    private val activity: MainActivity,
    private val token: String,
    private val plan: SubscriptionApi.Plan
) {
    suspend operator fun invoke() {
        val result =
            withContext(Dispatchers.IO) {
                CreatePaymentCoroutine(
                    token, plan).invoke()
            }
        // Any failure, including an exception from the request, ends up as the failure toast.
        val payment = result.getOrNull()
        if (payment != null) MainActivity.openUrlStatic(activity, payment.paymentUrl) else Toast.makeText(activity, "Не удалось создать платёж", Toast.LENGTH_SHORT).show()
    }
}
