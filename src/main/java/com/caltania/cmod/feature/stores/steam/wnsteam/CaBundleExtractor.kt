package com.caltania.cmod.feature.stores.steam.wnsteam

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/** Writes the system's trusted CA certificates as a PEM bundle for the native client's own TLS. */
object CaBundleExtractor {
    /** The bundle's path, written once into the app's files dir. */
    @Synchronized
    fun ensureBundle(ctx: Context): String {
        val file = File(ctx.filesDir, "cacert.pem")
        if (file.isFile && file.length() > 0) return file.absolutePath
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(null as KeyStore?)
        val issuers = tmf.trustManagers.filterIsInstance<X509TrustManager>().flatMap { it.acceptedIssuers.toList() }
        file.parentFile?.mkdirs()
        file.writeText(
            issuers.joinToString("") { cert ->
                "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(cert.encoded, Base64.DEFAULT) + "-----END CERTIFICATE-----\n"
            },
        )
        return file.absolutePath
    }
}
