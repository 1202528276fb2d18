/*
 * Holds a name that may be null and a checked flag that can change after construction.
 */
package com.garvarix.passwallet.data.pass.model

class PassCluster(val name: String?, var checked: Boolean)
