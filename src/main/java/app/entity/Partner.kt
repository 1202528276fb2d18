/*
 * Room entity for the partners table, whose disableAd text is read by three flags, each true when
 * that text contains a given word.
 */
package app.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "partners")
data class Partner(
        @PrimaryKey(autoGenerate = true)
        var id: Long?,
        @ColumnInfo(name = "partner_id")
        var partnerId: String,
        @ColumnInfo(name = "type_name")
        var typeName: String,
        @ColumnInfo(name = "value")
        var value: String,
        @ColumnInfo(name = "created")
        var createdAt: String,
        @ColumnInfo(name = "disable_ad")
        var disableAd: String,
        @ColumnInfo(name = "timestamp")
        var timestamp: Long,
        @ColumnInfo(name = "local_timestamp")
        var localTimestamp: Long
) {
    companion object

    /**
     * Case-sensitive substring match, so any text containing "list", even inside a longer word,
     * sets this flag.
     */
    val isList: Boolean
        get() = disableAd.contains("list")
    val isComplete: Boolean
        get() = disableAd.contains("complete")
    /**
     * The flags are independent, so one disableAd value can set several of them.
     */
    val isPass: Boolean
        get() = disableAd.contains("pass")
}
