/*
 * A change to the pass list: a pass added at an index, or a pass updated.
 */
package state

import com.garvarix.passwallet.sdk.SdkPass

sealed class PassChange

class PassAdded(val index: Int, val pass: SdkPass) : PassChange()

class PassUpdated(val pass: SdkPass) : PassChange()
