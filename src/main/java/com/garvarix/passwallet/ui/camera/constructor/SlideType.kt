package com.garvarix.passwallet.ui.camera.constructor

/**
 * Whether a slide shows or hides its target.
 */
enum class SlideType {

    SHOW,
    HIDE
}
