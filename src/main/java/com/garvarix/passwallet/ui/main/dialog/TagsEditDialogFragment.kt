/*
 * A dialog for managing tags: it shows every tag from TagsManager as a checkable chip and lets the
 * user add, rename and delete tags. Checking a chip stores it in selectedTag and selectedChip and
 * copies its title into the edit field, so submitTag renames that tag; with nothing selected it
 * creates a new one. updateAddState changes the add icon between add and done and turns off input
 * once more than two tags exist and none is selected. Each change is written to TagsManager right
 * away, so both buttons simply cancel the dialog.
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
import app.dialog2.ConfirmDialogFragment
import com.garvarix.passwallet.R
import com.garvarix.passwallet.data.tags.TagsManager
import com.garvarix.passwallet.ui.base.BaseDialogFragment
import com.garvarix.passwallet.utils.hideKeyboard
import com.garvarix.passwallet.utils.setOnSubmitListener
import com.garvarix.passwallet.utils.resolveThemeAttributeData
import com.garvarix.passwallet.utils.setVisible
import com.garvarix.passwallet.utils.showKeyboard
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotterknife.bindView
import java.util.Locale

class TagsEditDialogFragment : BaseDialogFragment() {
    companion object {

    }

    /*
    Resources
     */

    private val title: TextView by bindView(R.id.tags_edit_title)
    private val cancelButton: Button by bindView(R.id.tags_edit_cancel)
    private val okButton: Button by bindView(R.id.tags_edit_ok)
    private val addButton: ImageView by bindView(R.id.tags_edit_add_button)
    private val editText: EditText by bindView(R.id.tags_edit_text)
    private val group: ChipGroup by bindView(R.id.tags_edit_group)
    private val emptyTextView: TextView by bindView(R.id.tags_edit_empty)
    private val notEmptyTextView: TextView by bindView(R.id.tags_edit_not_empty)
    private val addLayout: ViewGroup by bindView(R.id.tags_edit_add_layout)

    /**
     * While null the dialog is in add mode; while set it is in rename mode. selectedChip is the
     * chip that shows this tag.
     */
    private var selectedTag: TagsManager.Tag? = null
    private var selectedChip: Chip? = null

    /*
    Primary methods
     */

    private fun populateTags() {
        // Clears the chips first so that calling this again does not show any tag twice.
        group.removeAllViews()

        TagsManager.getTags().forEach { tag ->
            addTagChip(tag)
        }

        emptyTextView.setVisible(TagsManager.getTags().isEmpty())
        notEmptyTextView.setVisible(TagsManager.getTags().isNotEmpty())
    }

    private fun addTagChip(tag: TagsManager.Tag) {
        // The ContextThemeWrapper applies the choice-chip style to the inflated layout. The parent
        // is null because the chip is attached to the group in a later step.
        val chip = View.inflate(ContextThemeWrapper(context, R.style.Widget_App_Chip_Choice), R.layout.item_tag, null) as Chip

        chip.text = tag.title
        chip.isClickable = true
        chip.isCheckable = true
        chip.isCloseIconVisible = true
        chip.isCheckedIconVisible = false

        chip.setOnCloseIconClickListener {
            removeTag(tag, chip)
        }
        // The click has already toggled the checked state when this runs, so isChecked is the new
        // state. Unchecking leaves rename mode and empties the field.
        chip.setOnClickListener {
            if (chip.isChecked) {
                selectedTag = tag
                selectedChip = chip
                editText.setText(tag.title)
                editText.showKeyboard()
            } else {
                selectedTag = null
                selectedChip = null
                editText.setText(null)
            }
            updateAddState()
        }

        group.addView(chip)
    }

    private fun submitTag() {
        if (selectedTag == null) {
            addNewTag()
        } else {
            saveEditedTag()
        }
    }

    private fun addNewTag() {
        val title = editText.text.toString()
        if (title.isEmpty()) {
            return
        }
        // Matching is exact and case-sensitive, so "Work" and "work" can both exist. A title that
        // is already in use is ignored without any message.
        if (TagsManager.getTags().none { tag -> tag.title == title }) {
            addTagChip(TagsManager.createTag(title))
            editText.setText(null)

            emptyTextView.setVisible(TagsManager.getTags().isEmpty())
            notEmptyTextView.setVisible(TagsManager.getTags().isNotEmpty())
            // Adding the third tag (size 3 > 2) switches the input off from here.
            updateAddState()
        }
    }

    private fun removeTag(
        tag: TagsManager.Tag,
        chip: Chip
    ) {
        // If the fragment has no context, nothing happens and the tag stays.
        context?.let { it ->
            ConfirmDialogFragment.Builder(it)
                .setTitle(R.string.remove_category_message)
                .setPositiveText(android.R.string.ok)
                .setNegativeText(R.string.option_cancel)
                .setPositiveListener { dialog ->
                    dialog.dismiss()
                    // Runs only after the user confirms. The selection is cleared even when the
                    // removed chip was not the selected one.
                    TagsManager.removeTag(tag)
                    group.removeView(chip)
                    editText.setText(null)
                    selectedTag = null
                    selectedChip = null

                    emptyTextView.setVisible(TagsManager.getTags().isEmpty())
                    notEmptyTextView.setVisible(TagsManager.getTags().isNotEmpty())
                    updateAddState()
                }
                .setNegativeListener { dialog -> dialog.dismiss() }
                .show(fragmentManager)
        }
    }

    private fun setListeners() {
        cancelButton.setOnClickListener {
            // Both buttons only close the dialog, because edits were already saved when they were
            // made.
            dialog?.cancel()
        }
        okButton.setOnClickListener {
            dialog?.cancel()
        }
        // The keyboard submit action and the add button share one path.
        editText.setOnSubmitListener {
            submitTag()
        }
        addButton.setOnClickListener {
            submitTag()
        }
    }

    private fun updateAddState() {
        addButton.setImageResource(if (selectedTag == null) R.drawable.ring_plus_accent else R.drawable.ring_done_accent)

        // Example: with 3 tags and nothing selected, the field and button are turned off and
        // dimmed to 0.3. Checking a chip turns them on again so that tag can be renamed. With 2
        // tags, adding is still allowed.
        if (selectedTag == null && TagsManager.getTags().size > 2) {
            editText.isEnabled = false
            addButton.isEnabled = false
            addLayout.alpha = 0.3f
        } else {
            editText.isEnabled = true
            addButton.isEnabled = true
            addLayout.alpha = 1.0f
        }
    }

    private fun saveEditedTag() {
        val tag = selectedTag ?: return
        val title = editText.text.toString()
        // Rejects an empty title and a title used by another tag. Keeping the tag's own title
        // passes and just saves it unchanged.
        if (title.isEmpty() || (title != tag.title && TagsManager.getTags().any { it.title == title })) {
            return
        }
        // Changes the tag object itself, then hands it to TagsManager to save.
        tag.title = title
        TagsManager.updateTag(tag)

        // Unchecks the chip and shows the new title on it.
        selectedChip?.isChecked = false
        selectedChip?.text = tag.title
        editText.setText(null)
        selectedTag = null
        hideKeyboard()
        updateAddState()
    }

    /*
    Override methods
     */

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        configureDialog()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_tags_edit, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        title.setTypeface(null, Typeface.BOLD)
        // Locale.ROOT keeps locale-specific case rules from changing the letters.
        title.text = title.text.toString().toUpperCase(Locale.ROOT)

        // Setup the fragment
        setListeners()
        setCancelable(true)

        // Load colors
        styleButton(cancelButton)
        styleButton(okButton)

        // Skipped when the fragment is not attached to an activity, because the accent colour is
        // read from the activity's theme.
        activity?.let { activity ->
            editText.backgroundTintList = ColorStateList.valueOf(activity.theme.resolveThemeAttributeData(R.attr.colorAccent))
            addButton.imageTintList = ColorStateList.valueOf(activity.theme.resolveThemeAttributeData(R.attr.colorAccent))
            editText.setHintTextColor(resources.getColor(R.color.divider))
        }

        populateTags()
        // Runs after the chips are built so the input state matches the tag count at start.
        updateAddState()
    }
}
