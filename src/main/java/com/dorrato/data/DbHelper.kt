/*
 * Stores coupons, users and a draw log in one SQLite database, and maps query rows to Coupon,
 * User, DrawLog and Stats objects. A coupon starts in POOL with owner_id -1 when added.
 * assignCouponToUser moves it to MINE with an owner, and recycleCouponToPool returns it to POOL
 * and counts one more use. Log rows are written separately through addLog. Each method is a single
 * statement or query with no shared transaction. SQLiteOpenHelper opens the database lazily on the
 * first readableDatabase or writableDatabase access and runs onCreate if the file is new.
 */
package com.dorrato.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DbHelper(ctx: Context) : SQLiteOpenHelper(ctx, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME = "coupon_vault.db"
        /**
         * SQLiteOpenHelper compares this number with the stored version; raising it makes the next
         * open run onUpgrade.
         */
        private const val DB_VERSION = 1
        private const val T_COUPON = "coupons"
        private const val T_LOG = "draw_logs"
        private const val T_USER = "users"
    }

    /**
     * Runs only when the database file does not exist yet. In the defaults, owner_id -1 marks a
     * coupon with no owner, and a new user gets 10 points.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE $T_COUPON (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                code TEXT NOT NULL UNIQUE,
                title TEXT NOT NULL,
                desc TEXT DEFAULT '',
                points_cost INTEGER DEFAULT 0,
                state TEXT DEFAULT 'POOL',
                owner_id INTEGER DEFAULT -1,
                created_at INTEGER,
                used_at INTEGER DEFAULT 0,
                use_count INTEGER DEFAULT 0
            )
        """)
        db.execSQL("""
            CREATE TABLE $T_USER (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL,
                points INTEGER DEFAULT 10,
                last_draw_date TEXT DEFAULT ''
            )
        """)
        db.execSQL("""
            CREATE TABLE $T_LOG (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                user_id INTEGER,
                user_name TEXT,
                coupon_id INTEGER,
                coupon_title TEXT,
                action TEXT,
                timestamp INTEGER
            )
        """)
    }

    /**
     * Drops and recreates all three tables without looking at oldV or newV, so any version change
     * erases every coupon, user and log row.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldV: Int, newV: Int) {
        db.execSQL("DROP TABLE IF EXISTS $T_COUPON")
        db.execSQL("DROP TABLE IF EXISTS $T_USER")
        db.execSQL("DROP TABLE IF EXISTS $T_LOG")
        onCreate(db)
    }

    // ── 用户 ──

    fun addUser(name: String): Long {
        // These values repeat the column defaults explicitly. insert returns the new row id, or -1
        // if the insert fails.
        val cv = ContentValues().apply {
            put("name", name)
            put("points", 10)
            put("last_draw_date", "")
        }
        return writableDatabase.insert(T_USER, null, cv)
    }

    fun getUsers(): List<User> {
        val list = mutableListOf<User>()
        // Sorting by id lists users in the order they were added.
        readableDatabase.query(T_USER, null, null, null, null, null, "id ASC").use { c ->
            while (c.moveToNext()) {
                list.add(
                    User(
                        id = c.getLong(c.getColumnIndexOrThrow("id")),
                        name = c.getString(c.getColumnIndexOrThrow("name")),
                        points = c.getInt(c.getColumnIndexOrThrow("points")),
                        lastDrawDate = c.getString(c.getColumnIndexOrThrow("last_draw_date"))
                    )
                )
            }
        }
        return list
    }

    fun getUser(id: Long): User? {
        // Returns null when no row has this id.
        readableDatabase.query(T_USER, null, "id=?", arrayOf(id.toString()), null, null, null).use { c ->
            if (c.moveToFirst()) {
                return User(
                    id = c.getLong(c.getColumnIndexOrThrow("id")),
                    name = c.getString(c.getColumnIndexOrThrow("name")),
                    points = c.getInt(c.getColumnIndexOrThrow("points")),
                    lastDrawDate = c.getString(c.getColumnIndexOrThrow("last_draw_date"))
                )
            }
        }
        return null
    }

    fun updateUser(u: User) {
        // Only points and last_draw_date are written; the name in u is not stored and stays as it
        // was.
        val cv = ContentValues().apply {
            put("points", u.points)
            put("last_draw_date", u.lastDrawDate)
        }
        writableDatabase.update(T_USER, cv, "id=?", arrayOf(u.id.toString()))
    }

    fun deleteUser(id: Long) {
        // Only the user row is removed. Coupons whose owner_id equals this id and log rows with
        // this user_id are left as they are.
        writableDatabase.delete(T_USER, "id=?", arrayOf(id.toString()))
    }

    // ── 券 ──

    fun addCoupon(code: String, title: String, desc: String, pointsCost: Int): Long {
        // The code column is UNIQUE, so adding an existing code makes insert return -1 and adds no
        // row. A new coupon always enters the pool unowned and unused.
        val cv = ContentValues().apply {
            put("code", code)
            put("title", title)
            put("desc", desc)
            put("points_cost", pointsCost)
            put("state", CouponState.POOL)
            put("owner_id", -1)
            put("created_at", System.currentTimeMillis())
            put("used_at", 0)
            put("use_count", 0)
        }
        return writableDatabase.insert(T_COUPON, null, cv)
    }

    /** 根据券码查询 */
    fun findCouponByCode(code: String): Coupon? {
        // The code column is UNIQUE, so at most one row can match this exact string.
        readableDatabase.query(T_COUPON, null, "code=?", arrayOf(code), null, null, null).use { c ->
            if (c.moveToFirst()) return cursorToCoupon(c)
        }
        return null
    }

    fun getCoupon(id: Long): Coupon? {
        readableDatabase.query(T_COUPON, null, "id=?", arrayOf(id.toString()), null, null, null).use { c ->
            if (c.moveToFirst()) return cursorToCoupon(c)
        }
        return null
    }

    fun getAllCoupons(): List<Coupon> {
        val list = mutableListOf<Coupon>()
        // Newest coupons come first.
        readableDatabase.query(T_COUPON, null, null, null, null, null, "created_at DESC").use { c ->
            while (c.moveToNext()) list.add(cursorToCoupon(c))
        }
        return list
    }

    fun getPoolCoupons(): List<Coupon> {
        val list = mutableListOf<Coupon>()
        // RANDOM() reshuffles the pool on every call, so a caller taking the first element gets a
        // random pick. An empty pool yields an empty list.
        readableDatabase.query(
            T_COUPON, null,
            "state=?", arrayOf(CouponState.POOL), null, null, "RANDOM()"
        ).use { c ->
            while (c.moveToNext()) list.add(cursorToCoupon(c))
        }
        return list
    }

    fun getMyCoupons(userId: Long): List<Coupon> {
        val list = mutableListOf<Coupon>()
        // Only coupons still held in MINE by this user are returned. A recycled coupon drops out
        // because its owner_id is reset to -1.
        readableDatabase.query(
            T_COUPON, null,
            "state=? AND owner_id=?",
            arrayOf(CouponState.MINE, userId.toString()), null, null, "created_at DESC"
        ).use { c ->
            while (c.moveToNext()) list.add(cursorToCoupon(c))
        }
        return list
    }

    fun updateCoupon(coupon: Coupon) {
        // id, code and created_at are not written, so they keep the values set by addCoupon.
        val cv = ContentValues().apply {
            put("state", coupon.state)
            put("owner_id", coupon.ownerId)
            put("used_at", coupon.usedAt)
            put("use_count", coupon.useCount)
            put("title", coupon.title)
            put("desc", coupon.desc)
            put("points_cost", coupon.pointsCost)
        }
        writableDatabase.update(T_COUPON, cv, "id=?", arrayOf(coupon.id.toString()))
    }

    fun deleteCoupon(id: Long) {
        writableDatabase.delete(T_COUPON, "id=?", arrayOf(id.toString()))
    }

    /** 券回收：state=POOL, owner_id=-1, used_at=当前时间, use_count+1 */
    fun recycleCouponToPool(couponId: Long) {
        // For example, a MINE coupon with use_count 2 becomes POOL, unowned, with use_count 3, and
        // used_at holds the time of this call. Both values are Longs placed directly into the SQL
        // text.
        val sql = """
            UPDATE $T_COUPON SET state='POOL', owner_id=-1,
            used_at=${System.currentTimeMillis()}, use_count=use_count+1 WHERE id=$couponId
        """.trimIndent()
        writableDatabase.execSQL(sql)
    }

    /** 从池转移给用户 */
    fun assignCouponToUser(couponId: Long, userId: Long) {
        // Only state and owner_id change; used_at and use_count keep their values.
        val cv = ContentValues().apply {
            put("state", CouponState.MINE)
            put("owner_id", userId)
        }
        writableDatabase.update(T_COUPON, cv, "id=?", arrayOf(couponId.toString()))
    }

    /**
     * Uses getColumnIndexOrThrow, so the cursor must contain every coupon column. All callers
     * query with a null projection, which selects all columns.
     */
    private fun cursorToCoupon(c: Cursor) = Coupon(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        code = c.getString(c.getColumnIndexOrThrow("code")),
        title = c.getString(c.getColumnIndexOrThrow("title")),
        desc = c.getString(c.getColumnIndexOrThrow("desc")),
        pointsCost = c.getInt(c.getColumnIndexOrThrow("points_cost")),
        state = c.getString(c.getColumnIndexOrThrow("state")),
        ownerId = c.getLong(c.getColumnIndexOrThrow("owner_id")),
        createdAt = c.getLong(c.getColumnIndexOrThrow("created_at")),
        usedAt = c.getLong(c.getColumnIndexOrThrow("used_at")),
        useCount = c.getInt(c.getColumnIndexOrThrow("use_count"))
    )

    // ── 抽取记录 ──

    fun addLog(userId: Long, userName: String, couponId: Long, couponTitle: String, action: String) {
        // The user name and coupon title are copied into the log at write time, so entries still
        // show them after the user or coupon is renamed or deleted.
        val cv = ContentValues().apply {
            put("user_id", userId)
            put("user_name", userName)
            put("coupon_id", couponId)
            put("coupon_title", couponTitle)
            put("action", action)
            put("timestamp", System.currentTimeMillis())
        }
        writableDatabase.insert(T_LOG, null, cv)
    }

    fun getLogs(limit: Int = 100): List<DrawLog> {
        val list = mutableListOf<DrawLog>()
        // The limit becomes the query's LIMIT clause as text, so the default returns at most the
        // 100 newest entries.
        readableDatabase.query(T_LOG, null, null, null, null, null, "timestamp DESC", "$limit").use { c ->
            while (c.moveToNext()) {
                list.add(
                    DrawLog(
                        id = c.getLong(c.getColumnIndexOrThrow("id")),
                        userId = c.getLong(c.getColumnIndexOrThrow("user_id")),
                        userName = c.getString(c.getColumnIndexOrThrow("user_name")),
                        couponId = c.getLong(c.getColumnIndexOrThrow("coupon_id")),
                        couponTitle = c.getString(c.getColumnIndexOrThrow("coupon_title")),
                        action = c.getString(c.getColumnIndexOrThrow("action")),
                        timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"))
                    )
                )
            }
        }
        return list
    }

    // ── 统计 ──

    fun getStats(): Stats {
        // Four separate COUNT/SUM queries are run; they are not read in one transaction.
        val pool = readableDatabase.rawQuery("SELECT COUNT(*) FROM $T_COUPON WHERE state='${CouponState.POOL}'", null).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        val mine = readableDatabase.rawQuery("SELECT COUNT(*) FROM $T_COUPON WHERE state='${CouponState.MINE}'", null).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        val total = readableDatabase.rawQuery("SELECT COUNT(*) FROM $T_COUPON", null).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        // used is the total of use_count over all coupons, not a count of rows in state USED. For
        // example, two coupons with use_count 1 and 3 give 4.
        val used = readableDatabase.rawQuery("SELECT SUM(use_count) FROM $T_COUPON", null).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        return Stats(pool, mine, total, used)
    }
}
