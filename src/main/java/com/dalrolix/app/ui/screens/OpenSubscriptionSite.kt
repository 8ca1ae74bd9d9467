package com.dalrolix.app.ui.screens

import com.dalrolix.app.data.network.ServerApi
import com.dalrolix.app.platform.openUrl

/** Запрашивает у сервера ссылку на сайт подписки и открывает её, если она есть. */
internal suspend fun openSubscriptionSite() {
    // A null URL from the server opens nothing and raises no error here.
    ServerApi.subscriptionSiteUrl()?.let { openUrl(it) }
}
