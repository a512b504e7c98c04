/*
 * Keeps app auth tokens in memory, one per channel, user and app key; upsert replaces an existing
 * entry.
 */
package io.channel.plugin.android.store

import io.channel.plugin.android.store.model.AuthTokenEntity

internal object AuthTokenStore {
    val authTokens = AuthTokens()
    fun get() = this

    class AuthTokens : HashMap<String, AuthTokenEntity>() {
        fun upsert(entity: AuthTokenEntity) = put(entity.key, entity)
        fun remove(entity: AuthTokenEntity) = remove(entity.key)
    }
}
