/*
 * Room access to the flightNumbers table: bulk insert, removal of one airline's rows, and lookup
 * by flight number.
 */
package app.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import app.entity.FlightNumber

@Dao
interface FlightNumberDao {

    @Insert
    fun insertAll(flightNumbers: List<FlightNumber>): List<Long>

    @Query("DELETE FROM flightNumbers WHERE airlineCode = :airlineCode")
    fun deleteByAirline(airlineCode: String)

    /**
     * Returns null when no row has this flight number.
     */
    @Query("SELECT * FROM flightNumbers WHERE flightNumber = :flightNumber")
    fun findByFlightNumber(flightNumber: String): FlightNumber?
}
