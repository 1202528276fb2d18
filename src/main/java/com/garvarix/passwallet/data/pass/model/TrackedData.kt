/*
 * Describes one tracked pass view and gives it value equality over all five constructor fields,
 * with a hash built from the same fields so the two stay consistent.
 */
package com.garvarix.passwallet.data.pass.model

import java.io.Serializable

class TrackedData
(
        val listId: Int = 1,
        var passType: Int = 0,
        val locationOnly: Boolean = false,
        val customFilter: CustomPassFilter? = null,
        val isWidget: Boolean = false
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is TrackedData) {
            return false
        }

        if (this.listId != other.listId) {
            return false
        }

        if (this.passType != other.passType) {
            return false
        }

        if (this.locationOnly != other.locationOnly) {
            return false
        }

        // CustomPassFilter is a data class, so filters with the same keys in the same order count
        // as equal.
        if (this.customFilter != other.customFilter) {
            return false
        }

        if (this.isWidget != other.isWidget) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        // Uses a 31-multiplier hash. With the defaults the running value goes 1, 31, 961, 29791,
        // then 923521.
        var result = listId
        result = 31 * result + passType
        result = 31 * result + (if (locationOnly) 1 else 0)
        result = 31 * result + (customFilter?.hashCode() ?: 0)
        result = 31 * result + (if (isWidget) 1 else 0)
        return result
    }

    override fun toString(): String {
        // Prints listId under the label storeId, shows only whether a custom filter exists, and
        // leaves out isWidget.
        return "storeId: $listId passType: $passType locationOnly: $locationOnly customFilter: ${customFilter != null}"
    }
}
