/*
 * Immutable pairing of a subscription id with its server URL.
 */
package com.garvarix.passwallet.notification.remote

class PushSubscription constructor(val id: String, val serverUrl: String)
