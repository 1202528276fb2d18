/*
 * Matches a pass when its key appears in the given key list; an empty list matches nothing.
 */
package com.garvarix.passwallet.data.pass.model

import com.garvarix.passwallet.sdk.SdkPass
import java.io.Serializable

data class CustomPassFilter(private val passKeys: ArrayList<String>) : Serializable {

    fun matches(pass: SdkPass): Boolean {
        return passKeys.contains(pass.key)
    }
}
