/*
 * Room entity for flightNumbers rows, each pairing a flight number with an airline code; a null id
 * is generated on insert.
 */
package app.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "flightNumbers")
data class FlightNumber(
        @PrimaryKey(autoGenerate = true)
        var id: Long?,
        @ColumnInfo(name = "airlineCode")
        var airlineCode: String,
        @ColumnInfo(name = "flightNumber")
        var flightNumber: String
)
