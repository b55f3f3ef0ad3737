/*
 * Holds SQL keyword and operator fragments for building query strings by concatenation, plus
 * helpers that join where-conditions. Most keyword constants have a space on both sides, so they
 * can be joined with identifiers without adding separators. Conditions joined through concat, and,
 * or get brackets around each operand, so mixed AND/OR chains keep their grouping. The and/or
 * helpers are member extensions of this object, so callers need SqlOps in scope to use them.
 */
package com.velnenor.cinemapro.common.util.database

import android.text.TextUtils

/**
 * Collection of SQL statement fragments.
 */
object SqlOps {
    /**
     * The spaces on both sides let fragments sit directly against names, e.g. "a" + AND + "b"
     * gives "a AND b".
     */
    const val AND = " AND "
    const val AS = " AS "
    const val ASC = " ASC "
    const val AUTOINCREMENT = " AUTOINCREMENT "
    const val BETWEEN = " BETWEEN "
    /**
     * Fragments with "?" leave placeholders whose values are bound in order as selection
     * arguments.
     */
    const val BETWEEN_PARAM = " BETWEEN ? AND ? "
    const val CASE = " CASE "
    const val CASE_WHEN = " CASE WHEN "
    const val COALESCE = " COALESCE "
    /**
     * No trailing space, so an opening bracket can follow directly, as in COUNT + "(x)".
     */
    const val COUNT = " COUNT"
    /**
     * Counts rows through the _id column, so it assumes the queried table has one.
     */
    const val COUNT_ALL = "COUNT(_id)"
    const val CREATE_INDEX = " CREATE INDEX "
    const val CREATE_TABLE = " CREATE TABLE "
    const val CREATE_VIEW = " CREATE VIEW "
    const val DELETE_FROM = " DELETE FROM "
    const val DESC = " DESC "
    const val DISTINCT = " DISTINCT "
    const val DROP_INDEX = " DROP INDEX IF EXISTS "
    const val DROP_TABLE = " DROP TABLE IF EXISTS "
    const val DROP_VIEW = " DROP VIEW IF EXISTS "
    const val ELSE = " ELSE "
    const val END = " END "
    const val EXCEPT = " EXCEPT "
    const val EXISTS = " EXISTS "
    const val FOREIGN_KEY = " FOREIGN KEY "
    const val FROM = " FROM "
    const val GLOB = " GLOB "
    const val GLOB_PARAM = " GLOB ? "
    const val GROUP_BY = " GROUP BY "
    const val HAVING = " HAVING "
    const val IFNULL = "IFNULL"
    const val IN = " IN "
    const val INNER_JOIN = " INNER JOIN "
    const val INTEGER = " INTEGER "
    const val INTERSECT = " INTERSECT "
    const val IS_NULL = " IS NULL "
    const val IS_NOT_NULL = " IS NOT NULL "
    const val LENGTH = " LENGTH "
    const val LIKE = " LIKE "
    const val LIKE_PARAM = " LIKE ? "
    const val LIMIT = " LIMIT "
    const val LOWER = " LOWER "
    const val LTRIM = " LTRIM "
    const val MAX = " MAX "
    const val MIN = " MIN "
    const val NATURAL_JOIN = " NATURAL JOIN "
    const val NOT = " NOT "
    const val NOT_EXISTS = " NOT EXISTS "
    const val NOT_GLOB = " NOT GLOB "
    const val NOT_GLOB_PARAM = " NOT GLOB ? "
    const val NOT_IN = " NOT IN "
    const val NOT_LIKE = " NOT LIKE "
    const val NOT_LIKE_PARAM = " NOT LIKE ? "
    const val NOT_NULL = " NOT NULL "
    const val NULL = " NULL "
    const val ON = " ON "
    const val ON_DELETE_CASCADE = " ON DELETE CASCADE "
    const val OR = " OR "
    const val ORDER_BY = " ORDER BY "
    /**
     * Despite its name, this gives a LEFT outer join.
     */
    const val OUTER_JOIN = " LEFT OUTER JOIN "
    const val PRAGMA = " PRAGMA "
    /**
     * A complete statement ending in a semicolon, not a fragment to join with others.
     */
    const val PRAGMA_JOURNAL_MODE_DELETE = " PRAGMA journal_mode=delete;"
    const val PRIMARY_KEY = " PRIMARY KEY "
    const val REAL = " REAL "
    const val REFERENCES = " REFERENCES "
    const val REGEXP = " REGEXP "
    const val REGEXP_PARAM = " REGEXP ? "
    /**
     * Inserts a row, or replaces one that conflicts on a unique or primary key.
     */
    const val REPLACE_INTO = " INSERT OR REPLACE INTO "
    const val SELECT = " SELECT "
    const val SET = " SET "
    const val SUBSTR = " SUBSTR "
    const val SUM = " SUM "
    const val TEXT = " TEXT "
    const val THEN = " THEN "
    const val UNION = " UNION "
    const val UNION_ALL = " UNION ALL "
    const val UNIQUE = " UNIQUE "
    const val UPDATE = " UPDATE "
    const val USING = " USING "
    const val VALUES = " VALUES "
    const val WHEN = " WHEN "
    const val WHERE = " WHERE "
    const val INSERT_INTO = " INSERT INTO "
    const val INSTR = " INSTR "
    const val NOT_REGEXP = " NOT REGEXP "
    const val NOT_REGEXP_PARAM = " NOT REGEXP ? "
    /**
     * Comparison fragments have no spaces and go straight after a column name, e.g. "age" +
     * GE_PARAM gives "age>=?".
     */
    const val LT_PARAM = "<?"
    const val LE_PARAM = "<=?"
    const val EQ_PARAM = "=?"
    const val GE_PARAM = ">=?"
    const val GT_PARAM = ">?"
    const val NE_PARAM = "<>?"

    /** Flag values. */
    const val FLAG_TRUE = "1"
    /**
     * Boolean flags are compared and stored as the text "1" or "0".
     */
    const val FLAG_FALSE = "0"

    /** Joins two conditions with the operator, each wrapped in brackets; an empty operand is left out. */
    @JvmStatic
    fun concat(left: String?, op: String, right: String?): String {
        // an empty left operand leaves only the right one
        if (TextUtils.isEmpty(left)) {
            // Example: concat("", AND, "b=2") gives "(b=2)".
            return "($right)"
        }
        // Example: concat("a=1", AND, "b=2") gives "((a=1) AND (b=2))"; with an empty right
        // operand it gives "(a=1)".
        return (if (TextUtils.isEmpty(right)) "($left)"
        else "(($left)$op($right))")
    }

    /**
     * Concatenates two strings by AND operator.
     * The receiver is the first operand, condition is the second operand.
     */
    infix fun String?.and(condition: String?): String {
        // Kotlin gives infix calls one precedence and evaluates them left to right, so "a=1" and
        // "b=2" or "c=3" gives "((((a=1) AND (b=2))) OR (c=3))".
        return concat(this, AND, condition)
    }

    /**
     * Concatenates two strings by OR operator.
     * The receiver is the first operand, condition is the second operand.
     */
    infix fun String?.or(condition: String?): String {
        // Same bracketing as and, so x or y and z groups as (x or y) and z.
        return concat(this, OR, condition)
    }

}
