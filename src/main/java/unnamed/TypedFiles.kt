package unnamed

import android.os.Environment
import com.google.gson.Gson
import java.io.File

/**
 * The files under [roots] of shared storage, each of a type when a folder of that type's name
 * (the value in [types]) is in its path. Every cleaner sizes and clears through it.
 */
internal class TypedFiles(private val roots: List<String>, private val types: Map<String, String>) {
    private fun files(folders: Collection<String>): List<File> {
        val storage = Environment.getExternalStorageDirectory()
        return roots.flatMap { root ->
            File(storage, root).walk().filter { f ->
                f.isFile && f.relativeTo(storage).invariantSeparatorsPath.split('/').dropLast(1).any { it in folders }
            }.toList()
        }
    }

    /** The bytes of each type, as JSON. */
    fun sizes(): String = Gson().toJson(types.mapValues { (_, folder) -> files(listOf(folder)).sumOf { it.length() } })

    /** The bytes of all typed files. */
    fun total(): Long = files(types.values).sumOf { it.length() }

    /** Deletes the files of [type], none for a null or unknown type; returns the bytes freed. */
    fun clear(type: String?): Long = deleteAll(files(listOfNotNull(types[type])))

    fun clearAll(): Long = deleteAll(files(types.values))
}

/** Deletes [files] and returns the bytes that this freed. */
internal fun deleteAll(files: List<File>): Long = files.sumOf { f -> f.length().takeIf { f.delete() } ?: 0L }
