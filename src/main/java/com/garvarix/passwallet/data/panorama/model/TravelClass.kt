/*
 * Four travel classes, declared in the order Economy, Premium, Business, First.
 */
package com.garvarix.passwallet.data.panorama.model

enum class TravelClass {
    Economy, Premium, Business, First
}
