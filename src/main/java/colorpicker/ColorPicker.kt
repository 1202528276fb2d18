package colorpicker

class ColorPicker {

    // Told the three pass colours each time the user changes one.
    abstract class ChangeListener {
        abstract fun onChanged(foreground: Int, accent: Int, background: Int)
    }
}
