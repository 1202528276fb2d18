package app.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import app.entity.Airlines
import app.entity.AirlinesTimestamp

@Dao
interface AirlineDao {

    /**
     * The default conflict strategy aborts, so a duplicate key throws. The returned row ids follow
     * the list order.
     */
    @Insert
    fun insertAll(airlines: List<Airlines>): List<Long>

    @Update
    fun update(airline: Airlines)

    @Query("DELETE FROM airlines")
    fun deleteAll()

    /**
     * One parameter is matched against both code and icao. If several rows match, Room returns
     * only the first.
     */
    @Query("SELECT * FROM airlines WHERE code = :code OR icao = :code")
    fun findByCode(code: String): Airlines?

    @Query("SELECT * FROM airlines")
    fun getAll(): List<Airlines>

    /**
     * The timestamp table holds a single row with id 1. This returns null until insertTimestamp
     * has run.
     */
    @Query("SELECT * FROM airlinesTimestamp WHERE id = 1")
    fun observeTimestamp(): AirlinesTimestamp?

    /**
     * Insert [airlineTimestamp] in to the database. If the airlinesTimestamp already exists, ignore it.
     * @param airlineTimestamp  - represents airlinesTimestamp
     * @return return the new rowId
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertTimestamp(airlineTimestamp: AirlinesTimestamp): Long

    /**
     * Update a [airlineTimestamp]. The timestamp row should already have been inserted.
     * @param airlineTimestamp  - represents airlinesTimestamp
     */
    @Update(onConflict = OnConflictStrategy.IGNORE)
    fun updateTimestamp(airlineTimestamp: AirlinesTimestamp)
}
