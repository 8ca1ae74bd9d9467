package com.dalrolix.app.data.network

import com.dalrolix.app.R
import com.dalrolix.app.platform.AndroidApp
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIOEngineConfig
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

// Trust manager whose only trust anchor is the server certificate bundled in res/raw,
// so connections are accepted only if the host presents a chain ending in that certificate.
private val pinnedTrustManager: X509TrustManager by lazy {
    val cert = AndroidApp.context.resources
        .openRawResource(R.raw.delovi_server)
        .use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
        // load(null) creates an empty store; setCertificateEntry throws if the store was never
        // loaded.
        load(null)
        setCertificateEntry("delovi", cert)
    }
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
        init(keyStore)
    }
    // first() throws if the factory returns no X509TrustManager.
    factory.trustManagers.filterIsInstance<X509TrustManager>().first()
}

fun HttpClientConfig<*>.applyTlsPinning() {
    // The cast throws ClassCastException unless this client runs on the CIO engine.
    engine {
        (this as CIOEngineConfig).https {
            trustManager = pinnedTrustManager
        }
    }
}
