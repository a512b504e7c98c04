/*
 * Stored app auth token with its lookup key and expiry checks against the current time.
 */
package io.channel.plugin.android.store.model

import com.zoyi.channel.plugin.android.util.TimeUtils
import io.channel.plugin.android.model.api.AuthToken

internal data class AuthTokenEntity(
    val channelId: String,
    val userId: String,
    val appId: String,
    val accessToken: String,
    val accessTokenExpiresAt: Long,
    val refreshToken: String,
    val refreshTokenExpiresAt: Long
) {
    /**
     * Example: channel ch, user u1 and app a1 give ch-u1-a1.
     */
    val key get() = "$channelId-$userId-$appId"
    /**
     * A token is expired once its expiry time is reached, so a token expiring right now counts as
     * expired.
     */
    val isAccessTokenExpired get() = accessTokenExpiresAt <= TimeUtils.getCurrentTime()
    val isRefreshTokenExpired get() = refreshTokenExpiresAt <= TimeUtils.getCurrentTime()

    companion object {
        fun of(authToken: AuthToken, appId: String) = with(authToken) {
            AuthTokenEntity(channelId, userId, appId, accessToken, expiresAt, refreshToken, refreshTokenExpiresAt)
        }
    }
}
