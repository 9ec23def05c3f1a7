/*
 * A row parser that yields true for every row and ignores all columns.
 */
package net.tornelor.patriot.repositories

import org.jetbrains.anko.db.RowParser

object AcceptAllParser : RowParser<Boolean> {
    override fun parseRow(columns: Array<Any?>) = true
}
