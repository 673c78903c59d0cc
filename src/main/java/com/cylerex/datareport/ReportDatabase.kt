/*
 * Room database holding only the report table, built once per process so the reporting code and
 * the upload worker share one instance.
 */
package com.cylerex.datareport

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ReportEntity::class], version = 1, exportSchema = false)
abstract class ReportDatabase : RoomDatabase() {
    abstract fun reportDao(): ReportDao

    companion object {
        /**
         * Read and written only inside the synchronized getInstance, so two threads cannot each
         * build a database.
         */
        private var database: ReportDatabase? = null

        /**
         * One database for the process, built on first use.
         */
        @Synchronized
        fun getInstance(context: Context): ReportDatabase {
            // Uses the application context so no Activity is held; a version change without a
            // migration drops and recreates the table, losing unsent records.
            return database ?: Room.databaseBuilder(context.applicationContext, ReportDatabase::class.java, "data-report.db")
                .fallbackToDestructiveMigration()
                .build()
                .also { database = it }
        }
    }
}
