/*
 * Compares FileListActivity.FileEntry values by modifiedAt with the arguments swapped, so larger
 * values sort first; any other type fails the cast.
 */
package com.obnelor.app

import java.util.Comparator

// Orders file entries newest first.
internal class ModifiedAtDescendingComparator<T> : Comparator<T> {
    override fun compare(firstValue: T, secondValue: T): Int {
        val secondEntry = secondValue as FileListActivity.FileEntry
        val firstEntry = firstValue as FileListActivity.FileEntry
        return compareValues(secondEntry.modifiedAt, firstEntry.modifiedAt)
    }
}
