/*
 * Property delegate that stores a Serializable value as an Intent extra keyed by the property
 * name.
 */
package delegates

import android.content.Intent
import java.io.Serializable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

// An Intent extra kept under the property's name.
class IntentProperty<T : Serializable> : ReadWriteProperty<Intent, T> {

    /**
     * The cast is unchecked, so the stored type is not verified here. The value must have been put
     * under the same property name.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Intent, property: KProperty<*>): T =
        thisRef.getSerializableExtra(property.name) as T

    override fun setValue(thisRef: Intent, property: KProperty<*>, value: T) {
        thisRef.putExtra(property.name, value)
    }
}
