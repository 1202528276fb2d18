/*
 * Shows a dialog where one tag can be chosen for a pass from checkable chips listing every
 * TagsManager tag, with an input row for creating new tags. Callers should call setPass,
 * setOnTagsChanged and restoreSelection before the view is created, because addChip reads
 * selectedTags only while building chips. Pressing OK first adds any typed tag that hasn't been
 * submitted. It then passes selectedTags to TagsManager.addTagsToPass and the callback, and
 * cancels the dialog.
 */
package com.garvarix.passwallet.ui.main.dialog

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.dataobjects.Pass
import com.garvarix.passwallet.data.tags.TagsManager
import com.garvarix.passwallet.ui.base.BaseDialogFragment
import com.garvarix.passwallet.utils.hideKeyboard
import com.garvarix.passwallet.utils.resolveThemeAttributeData
import com.garvarix.passwallet.utils.setDisplayed
import com.garvarix.passwallet.utils.setOnSubmitListener
import com.garvarix.passwallet.utils.setVisible
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotterknife.bindView
import java.util.Locale

class TagsDialogFragment : BaseDialogFragment() {

    private val title: TextView by bindView(R.id.tags_title)
    private val cancelButton: Button by bindView(R.id.tags_cancel)
    private val okButton: Button by bindView(R.id.tags_ok)
    private val addButton: ImageView by bindView(R.id.tags_add_button)
    private val editText: EditText by bindView(R.id.tags_edit_text)
    private val group: ChipGroup by bindView(R.id.tags_group)
    private val emptyTextView: TextView by bindView(R.id.tags_empty)
    private val addLayout: ViewGroup by bindView(R.id.add_layout)

    private var pass: Pass? = null
    /**
     * Chip clicks and addTagFromInput clear this before adding, so they leave at most one tag;
     * restoreSelection can add several.
     */
    private var selectedTags: MutableList<TagsManager.Tag> = mutableListOf()

    private var onTagsChanged: ((List<TagsManager.Tag>) -> Unit)? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        configureDialog()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_tags, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        title.setTypeface(null, Typeface.BOLD)
        title.text = title.text.toString().uppercase(Locale.ROOT)

        setListeners()
        isCancelable = true

        styleButton(cancelButton)
        styleButton(okButton)

        activity?.let {
            editText.backgroundTintList = ColorStateList.valueOf(
                it.theme.resolveThemeAttributeData(
                    R.attr.colorAccent
                )
            )
            addButton.imageTintList = ColorStateList.valueOf(
                it.theme.resolveThemeAttributeData(
                    R.attr.colorAccent
                )
            )
            editText.setHintTextColor(resources.getColor(R.color.divider))
        }

        populateChips()

        // With three or more tags, the add row starts hidden.
        if (TagsManager.getTags().size > 2) {
            addLayout.setDisplayed(false)
        }

    }

    private fun populateChips() {
        // Clearing first matters because this also runs after a new tag is created, and without it
        // the chips would be duplicated.
        group.removeAllViews()
        TagsManager.getTags().forEach { tag ->
            addChip(tag)
        }
        emptyTextView.setVisible(TagsManager.getTags().isEmpty())
    }

    private fun addChip(tag: TagsManager.Tag) {
        val chip = View.inflate(
            ContextThemeWrapper(context, R.style.Widget_App_Chip_Choice),
            R.layout.item_tag,
            null
        ) as Chip
        chip.text = tag.title
        chip.isClickable = true
        chip.isCheckable = true
        chip.isCloseIconVisible = false
        chip.isCheckedIconVisible = false
        // A tag restored or just created starts out checked, because it is already in
        // selectedTags.
        chip.isChecked = selectedTags.contains(tag)
        chip.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) { // Single choice
                (0 until group.childCount).forEach {
                    val child = group.getChildAt(it) as Chip
                    child.isChecked = child == compoundButton
                }
            }
            selectedTags.clear()
            if (isChecked) {
                selectedTags.add(tag)
            }
        }
        group.addView(chip)
    }

    private fun addTagFromInput() {
        val title = editText.text.toString()
        // Empty text, or a title that exactly matches an existing tag, does nothing and leaves the
        // text in the field.
        if (title.isNotEmpty() && TagsManager.getTags().find { it.title == title } == null) {
            val tag = TagsManager.createTag(title)
            selectedTags.clear()
            selectedTags.add(tag)
            // Rebuilding after the selection is updated shows the new chip checked and every other
            // chip unchecked.
            populateChips()
            editText.setText(null)
            emptyTextView.setVisible(TagsManager.getTags().isEmpty())
            // For example, adding a third tag to two existing ones hides the row, so the input
            // flow stops at three tags.
            if (TagsManager.getTags().size > 2) {
                hideKeyboard()
                addLayout.setDisplayed(false)
            }
        }
    }

    private fun setListeners() {
        cancelButton.setOnClickListener {
            dialog?.cancel()
        }
        okButton.setOnClickListener {
            // Pending text is created and selected before saving, so it isn't dropped.
            if (editText.text?.isNotEmpty() == true) {
                addTagFromInput()
            }
            // selectedTags may be empty here if no chip is checked. The callback receives this
            // same list object, not a copy.
            TagsManager.addTagsToPass(selectedTags, pass)
            onTagsChanged?.invoke(selectedTags)
            dialog?.cancel()
        }

        editText.setOnSubmitListener {
            addTagFromInput()
        }

        addButton.setOnClickListener {
            addTagFromInput()
        }
    }

    fun setPass(pass: Pass?) {
        this.pass = pass
    }

    fun setOnTagsChanged(onTagsChanged: ((List<TagsManager.Tag>) -> Unit)?) {
        this.onTagsChanged = onTagsChanged
    }

    /**
     * Appends to the current selection rather than replacing it.
     */
    fun restoreSelection(ids: List<Int>) {
        selectedTags.addAll(TagsManager.getTagsByIds(ids))
    }

    companion object

}
