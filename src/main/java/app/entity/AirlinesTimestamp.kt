package app.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The default id keeps every instance on row 1, the only row AirlineDao reads.
 */
@Entity(tableName = "airlinesTimestamp")
data class AirlinesTimestamp(// The data class will implicitly implement hashCode() and equals() for us
        @PrimaryKey val id: Long = 1,    // single row, read back with id = 1
        @ColumnInfo(name = "timestamp")
        var timestamp: Long,
        @ColumnInfo(name = "local_timestamp")
        var localTimestamp: Long
)
