/*
 * Closed set of actions the side menu dispatches. The live, archive and map variants carry a
 * PassType, and the remaining six are data-less singletons.
 */
package com.garvarix.passwallet.ui.main.menu

import com.garvarix.passwallet.sdk.SdkPass.PassType

internal sealed class MenuAction {
    class LiveSelected(val passType: PassType) : MenuAction()
    class ArchiveSelected(val passType: PassType) : MenuAction()
    class MapSelected(val passType: PassType) : MenuAction()
    object SettingsClicked : MenuAction()
    object RemoveAdsClicked : MenuAction()
    object RateClicked: MenuAction()
    object ShareClicked : MenuAction()
    object PrivacyClicked: MenuAction()
    object VersionClicked: MenuAction()
}
