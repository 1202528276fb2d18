/*
 * Keeps the user's tags and each pass's tag assignment in memory, loading both from two JSON files
 * in the current storage directory when the object is first used. Assignments are keyed by a
 * pass's computed hash as a string, with tag ids also stored as strings, and idsMap converts both
 * to Int for lookups. createTag, removeTag, updateTag and the addTag functions write the changed
 * file back with Gson and then ask the primary pass handler to refresh. The merge functions import
 * tags and assignments from another file without replacing entries that already exist.
 */
package com.garvarix.passwallet.data.tags

import android.util.Log
import androidx.annotation.Keep
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.common.PassbookController
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.common.dataobjects.Pass
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.FileWriter

object TagsManager {
    /**
     * load assigns a new list here, so a list returned earlier by getTags is not updated by a
     * reload.
     */
    private var tags = mutableListOf<Tag>()
    private var tagsMap = TagsMap()

    init {
        load()
    }

    fun getTags() = tags

    @Keep
    data class Tag(val id: Int, var title: String)

    // Maps a pass hash to the ids of its tags, both stored as strings
    @Keep
    data class TagsMap(val map: HashMap<String, List<String>> = hashMapOf()) {
        /**
         * A new map is built on every call, and any key or id that is not numeric makes toInt
         * throw NumberFormatException.
         */
        fun idsMap(): HashMap<Int, List<Int>> {
            return HashMap<Int, List<Int>>().also { idMap ->
                this.map.forEach { entry ->
                    idMap[entry.key.toInt()] = entry.value.map { id -> id.toInt() }
                }
            }
        }
    }

    fun load() {
        tags = loadTags(getTagsFilePath())
        tagsMap = loadMap(getMapFilePath())
    }

    fun loadTags(path: String):MutableList<Tag> {
        // Only a missing file falls back to an empty result; other read or parse errors reach the
        // caller.
        return try {
            val type = object : TypeToken<List<Tag>>() {}.type
            Gson().fromJson(JsonReader(FileReader(path)), type)
        } catch (e: FileNotFoundException) {
            mutableListOf()
        }
    }

    fun loadMap(path: String):TagsMap {
        return try {
            val type = object : TypeToken<TagsMap>() {}.type
            Gson().fromJson(JsonReader(FileReader(path)), type)
        } catch (e: FileNotFoundException) {
            TagsMap()
        }
    }

    // Adds tags from the file that are not present yet, keeping at most three tags in total
    fun mergeTagsFromFile(filePath: String) {
        var newTags = loadTags(filePath)
        // Tags whose id already exists are dropped first; then with one existing tag and four new
        // ones, 3 - 1 = 2, so only the first two are added. With three or more tags, nothing is
        // added or saved.
        newTags = newTags.filter { new ->
            !tags.any { old ->
                old.id == new.id
            }
        }.toMutableList()
        if (tags.size < 3) {
            if (newTags.size > (3 - tags.size)) newTags = newTags.subList(0, 3 - tags.size)
            tags.addAll(newTags)
            saveTags()
        }
    }

    fun mergeMapFromFile(filePath: String) {
        try {
            val newTagsMap = loadMap(filePath)
            newTagsMap.map.forEach { entry ->
                if (!tagsMap.map.keys.contains(entry.key)) {
                    tagsMap.map[entry.key] = entry.value
                }
            }
            saveMap()
        } catch (e:Exception) { e.printStackTrace() }
    }

    fun getStorageDir(): String =
            if (Settings.instance.storageMigration == Settings.StorageMigration.TO_PRIVATE) PassWalletApplication.instance.filesDirPath
            else PassWalletApplication.instance.externalApplicationFolder

    fun getTagsFileName() = "/tags.json"

    fun getMapFileName() = "/tags_map.json"

    fun getTagsFilePath() = getStorageDir() + getTagsFileName()

    fun getMapFilePath() = getStorageDir() + getMapFileName()

    fun createTag(title: String): Tag {
        // The id is the current Unix time in seconds, cast to Int.
        val tag = Tag((System.currentTimeMillis() / 1000).toInt(), title)
        tags.add(tag)
        saveTags()
        refreshPasses()
        return tag
    }

    fun removeTag(tag: Tag) {
        tags.remove(tag)
        val toDelete = mutableListOf<String>()
        // Removing keys while forEach runs over a HashMap would throw
        // ConcurrentModificationException, so empty entries are collected and removed afterwards.
        tagsMap.map.forEach { (passHash, ids) ->
            if (ids.contains(tag.id.toString())) {
                val updated = ids.filter { it != tag.id.toString() }
                if (updated.isEmpty()) toDelete.add(passHash)
                else tagsMap.map[passHash] = updated
            }
        }
        toDelete.forEach { tagsMap.map.remove(it) }
        saveTags()
        saveMap()
        refreshPasses()
    }

    fun updateTag(tag: Tag) {
        // The caller must already have changed the Tag object held in the list, because only the
        // whole list is written.
        saveTags()
        refreshPasses()
    }

    fun hasTag(passHash: Int, tagId: Int): Boolean {
        return if (tagsMap.idsMap().containsKey(passHash)) {
            tagsMap.idsMap()[passHash]?.contains(tagId) == true
        } else false
    }

    fun addTagToPass(tagId: String, pass: Pass?) {
        pass?.let {
            // Any tags the pass already had are replaced by this single id. A null pass does
            // nothing.
            tagsMap.map[pass.computeHash().toString()] = listOf(tagId)
            saveMap()
            refreshPasses()
        }
    }

    fun addTagsToPass(tags: List<Tag>, pass: Pass?) {
        pass?.let {
            // An empty list is stored as an empty entry rather than removing the pass hash.
            tagsMap.map[pass.computeHash().toString()] = tags.map { tag -> tag.id.toString() }
            Log.d("devcpp", "Add tag [$tags] to Pass hash ${pass.computeHash()}")
            saveMap()
            refreshPasses()
        }
    }

    fun getTagsForPass(passHash: Int): List<Tag> {
        // Ids with no matching tag are skipped, and results follow the order of the ids.
        return tagsMap.idsMap()[passHash]?.let { getTagsByIds(it) } ?: listOf()
    }


    fun getTagsByIds(ids: List<Int>): List<Tag> {
        return mutableListOf<Tag>().also { acc ->
            ids.forEach { id ->
                tags.find { it.id == id }?.let { tag ->
                    acc.add(tag)
                }
            }
        }
    }

    fun saveTags() {
        val json = Gson().toJson(tags)
        // FileWriter truncates the file first, and write errors are not caught here.
        FileWriter(getTagsFilePath()).use { file -> file.write(json) }
    }

    fun saveMap() {
        val json = Gson().toJson(tagsMap)
        FileWriter(getMapFilePath()).use { file -> file.write(json) }
    }

    fun refreshPasses() {
        // Nothing happens when no primary handler is set.
        PassbookController.instance.primaryHandler?.notifyChanged(null, false)
    }
}
