/*
 * Loads the config template through ConfigTemplate.instance, where a null template fails at !!,
 * and checks its shape. It needs a non-empty outbound list whose entries each have a type and a
 * unique tag, a route.final that names one of those tags, and at least one inbound.
 */
package com.wellenex.app.bg

import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigTemplateTest {

    @Test fun templateIsAConfigWhoseRouteEndsAtOneOfItsOutbounds() {
        val config = JSONObject(ConfigTemplate.instance.loadConfigTemplate()!!)
        val outbounds = config.getJSONArray("outbounds")
        assertTrue(outbounds.length() > 0)
        val tags = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }
            .onEach { assertTrue(it.getString("type").isNotEmpty()) }
            .map { it.getString("tag") }
        // Tags are unique when the set is as large as the list; for example, tags a, b, a give a
        // set of 2 against a list of 3 and fail.
        assertTrue(tags.toSet().size == tags.size)
        assertTrue(config.getJSONObject("route").getString("final") in tags)
        assertTrue(config.getJSONArray("inbounds").length() > 0)
    }
}
