package app.layout

class ViewParams {
    var margin_left: Int = 0
    var margin_top: Int = 0
    var margin_right: Int = 0
    var margin_bottom: Int = 0
    var padding_left: Int = 0
    var padding_top: Int = 0
    var padding_right: Int = 0
    var padding_bottom: Int = 0
    var width: Int = 0
    var height: Int = 0
    var horizontal_anchor: Int = 0
    var min_width: Int = 0
    var min_height: Int = 0
    var max_width: Int = 0
    var max_height: Int = 0
    var elevation: Int = 0
    var radius: Int = 0
    var stroke_width: Int = 0
    var duration: Int = 0
    var color: Int = 0
    var alpha: Float = 1.0f
}
