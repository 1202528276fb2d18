// Stand-in for kotterknife (Jake Wharton's view binding delegates, never published to Maven):
// the View, Fragment and DialogFragment forms of bindView the app calls.
package kotterknife

import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> =
    Lazy { t: View, desc -> t.findViewById<V>(id) ?: viewNotFound(id, desc) }

fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Fragment, V> =
    Lazy { t: Fragment, desc -> t.view?.findViewById<V>(id) ?: viewNotFound(id, desc) }

fun <V : View> DialogFragment.bindView(id: Int): ReadOnlyProperty<DialogFragment, V> =
    Lazy { t: DialogFragment, desc ->
        t.dialog?.findViewById<V>(id) ?: t.view?.findViewById<V>(id) ?: viewNotFound(id, desc)
    }

private fun viewNotFound(id: Int, desc: KProperty<*>): Nothing =
    throw IllegalStateException("View ID $id for '${desc.name}' not found.")

private class Lazy<in T, out V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    private object EMPTY
    private var value: Any? = EMPTY

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        if (value == EMPTY) {
            value = initializer(thisRef, property)
        }
        @Suppress("UNCHECKED_CAST")
        return value as V
    }
}
