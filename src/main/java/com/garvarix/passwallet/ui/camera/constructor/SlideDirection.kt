/*
 * The four screen directions a slide can move in.
 */
package com.garvarix.passwallet.ui.camera.constructor

enum class SlideDirection {
    UP, DOWN, LEFT, RIGHT
}
