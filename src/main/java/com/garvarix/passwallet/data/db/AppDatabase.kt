/*
 * Room database for airline, flight-number and partner data with their timestamp tables. Callers
 * obtain one process-wide instance through getInstance and reach the data through its three DAOs.
 */
package com.garvarix.passwallet.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.dao.AirlineDao
import app.dao.FlightNumberDao
import app.dao.PartnerDao
import app.entity.Airlines
import app.entity.AirlinesTimestamp
import app.entity.FlightNumber
import app.entity.Partner
import app.entity.PartnerTimestampEntity

@Database(
    entities = [Airlines::class, AirlinesTimestamp::class, FlightNumber::class, Partner::class, PartnerTimestampEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun airlineDao(): AirlineDao

    abstract fun flightNumberDao(): FlightNumberDao

    abstract fun partnerDao(): PartnerDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the volatile field gives a lock-free fast path, and the second
         * null check inside the lock stops two threads from building two databases.
         */
        fun getInstance(context: Context): AppDatabase = instance ?: synchronized(this) {
            // The application context is used so the database does not hold on to an activity.
            // Queries are allowed on the main thread.
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "passwallet.db")
                .allowMainThreadQueries()
                .build()
                .also { instance = it }
        }
    }
}
