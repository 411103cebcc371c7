/*
 * Builds download URLs from a secure-links JSON response by filling each entry's url_format
 * template from its parameters object. Entries that are not objects or lack a format or parameters
 * are skipped, so the list can be empty.
 */
package com.caltania.cmod.feature.stores.gog.api

import org.json.JSONException
import org.json.JSONObject

data class SecureLinksResponse(
    val urls: List<String>,
) {
    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): SecureLinksResponse {
            var urls = mutableListOf<String>()

            val urls_arr = json.optJSONArray("urls")
            if (urls_arr != null) {
                for (i in 0 until urls_arr.length()) {
                    val urlObj = urls_arr.optJSONObject(i) ?: continue

                    val urlFormat = urlObj.optString("url_format", "")
                    val params = urlObj.optJSONObject("parameters")

                    if (urlFormat.length > 0 && params != null) {
                        var returl = urlFormat
                        // Iterate over all parameters and replace them in the URL format
                        for (k in params.keys()) {
                            // Each key replaces every "{key}" with the value's string form, so the
                            // format "{a}/{b}" with a="x" and b="y" gives "x/y". Placeholders
                            // without a matching key stay as they are.
                            returl = returl.replace("{"+k+"}", params.get(k).toString())
                        }
                        returl = returl.replace("\\/", "/")

                        if (returl.length > 0) {
                            urls.add(returl)
                        }
                    }

                }
            }

            return SecureLinksResponse(
                urls = urls,
            )
        }
    }
}
