package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.feature.stores.gog.api.SecureLinksResponse

import kotlin.Pair
import kotlin.Result

/** Fetches a fresh secure link for one product at the context's generation. */
internal suspend fun GOGDownloadManager.fetchRefreshedSecureLink(
    pid: String,
    ctx: GOGDownloadManager.SecureLinkContext,
): Pair<String, Result<SecureLinksResponse>> =
    pid to apiClient.getSecureLink(pid, "/", ctx.generation)
