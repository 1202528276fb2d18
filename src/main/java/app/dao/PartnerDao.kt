package app.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import app.entity.Partner
import app.entity.PartnerTimestampEntity

@Dao
interface PartnerDao {

    /**
     * The default abort strategy makes a duplicate key throw.
     */
    @Insert
    fun insertAll(partners: List<Partner>): List<Long>

    /**
     * This takes the timestamp entity, not a Partner, and matches it by id. If no row has that id,
     * nothing changes.
     */
    @Update(onConflict = OnConflictStrategy.IGNORE)
    fun update(partnerTimestamp: PartnerTimestampEntity)

    @Query("DELETE FROM partners")
    fun deleteAll()

    @Query("SELECT * FROM partners")
    fun getAll(): List<Partner>

    /**
     * This returns the single row with id 1, or null before insert has stored it.
     */
    @Query("SELECT * FROM partnersTimestamp WHERE id = 1")
    fun observeTimestamp(): PartnerTimestampEntity?

    /**
     * Insert [partnerTimestamp] in to the database. If the partnerTimestamp already exists, ignore it.
     * @param partnerTimestamp  - represents partnersTimestamp
     * @return return the new rowId
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(partnerTimestamp: PartnerTimestampEntity): Long
}
