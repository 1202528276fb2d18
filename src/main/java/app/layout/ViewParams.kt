/*
 * Mutable holder of a view's layout and style values: margins, padding, size limits, gravity,
 * elevation, radius, stroke, duration and colour, all zero by default.
 */
package app.layout

class ViewParams {
    var marginLeft: Int = 0
    var marginTop: Int = 0
    var marginRight: Int = 0
    var marginBottom: Int = 0
    var paddingLeft: Int = 0
    var paddingTop: Int = 0
    var paddingRight: Int = 0
    var paddingBottom: Int = 0
    var width: Int = 0
    var height: Int = 0
    var gravity: Int = 0
    var minWidth: Int = 0
    var minHeight: Int = 0
    var maxWidth: Int = 0
    var maxHeight: Int = 0
    var elevation: Int = 0
    var radius: Int = 0
    var strokeWidth: Int = 0
    var duration: Int = 0
    var color: Int = 0
    /**
     * The only non-zero default: fully opaque.
     */
    var alpha: Float = 1.0f
}
