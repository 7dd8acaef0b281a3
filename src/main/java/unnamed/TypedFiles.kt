/*
 * Each call walks the roots afresh, so answers follow the disk at that moment. sizes walks once
 * and reuses that list for every type, while total and the clears walk again.
 */
package unnamed

import android.os.Environment
import com.google.gson.Gson
import java.io.File

/**
 * The files under [roots] of shared storage, each of a type when a folder of that type's name
 * (the value in [types]) is in its path. Every cleaner sizes and clears through it.
 */
internal class TypedFiles(private val roots: List<String>, private val types: Map<String, String>) {
    /** Each file under the roots, with the folders in its path. */
    private fun files(): List<Pair<File, List<String>>> {
        val storage = Environment.getExternalStorageDirectory()
        // Keeps only the parent folders, relative to storage and split on /, e.g.
        // Android/data/com.app/cache/c.tmp gives Android, data, com.app and cache. A missing root
        // adds no files.
        return roots.flatMap { root ->
            File(storage, root).walk().filter { it.isFile }.map { it to it.relativeTo(storage).invariantSeparatorsPath.split('/').dropLast(1) }.toList()
        }
    }

    /**
     * Folder names must match whole, so image2 never counts as image; a file under several type
     * folders still matches once.
     */
    private fun of(folders: Collection<String>, files: List<Pair<File, List<String>>> = files()): List<File> =
        files.filter { (_, path) -> path.any(folders::contains) }.map { it.first }

    /** The bytes of each type, as JSON. */
    fun sizes(): String = files().let { all -> Gson().toJson(types.mapValues { (_, folder) -> of(listOf(folder), all).sumOf(File::length) }) }

    /** The bytes of all typed files. */
    fun total(): Long = of(types.values).sumOf(File::length)

    /** Deletes the files of [type], none for a null or unknown type; returns the bytes freed. */
    fun clear(type: String?): Long = deleteAll(of(listOfNotNull(types[type])))

    fun clearAll(): Long = deleteAll(of(types.values))
}

/** Deletes [files] and returns the bytes that this freed. */
internal fun deleteAll(files: List<File>): Long = files.sumOf { f -> f.length().takeIf { f.delete() } ?: 0L }
