/*
 * Room row in table partnersTimestamp holding two Long times; rows built without an id share key
 * 1.
 */
package app.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "partnersTimestamp")
data class PartnerTimestampEntity(
        @PrimaryKey val id: Long = 1,
        @ColumnInfo(name = "timestamp")
        var updateTime: Long,
        @ColumnInfo(name = "local_timestamp")
        var savedAt: Long
)
