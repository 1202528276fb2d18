/*
 * Room entity for the airlines table, one row per airline with its code, ICAO code, name and two
 * timestamps.
 */
package app.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A null id lets Room generate the key on insert.
 */
@Entity(tableName = "airlines")
data class Airlines(
        @PrimaryKey(autoGenerate = true)
        var id: Long?,
        @ColumnInfo(name = "code")
        var code: String,
        @ColumnInfo(name = "icao")  // (ICAO)
        var icao: String,
        @ColumnInfo(name = "name")
        var name: String,
        @ColumnInfo(name = "timestamp")
        var timestamp: Long,
        @ColumnInfo(name = "local_timestamp")
        var localTimestamp: Long
)
