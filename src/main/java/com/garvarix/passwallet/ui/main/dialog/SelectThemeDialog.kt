/*
 * Lets the user pick an app theme as two choices: a base (black, dark or light) in one radio group
 * and an accent colour in a second group. The dialog restyles itself to preview each pick. Each
 * group's change callback stores its checked id and passes both ids to resolveTheme, which maps
 * the pair to a theme index from 0 to 17 and calls applyTheme to recolour the views. At start-up
 * applyTheme runs with the stored index and applyCheck true, so it checks the matching buttons,
 * which fires those same callbacks. OK hands the current index to the registered listener.
 */
package com.garvarix.passwallet.ui.main.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.ui.base.BaseDialogFragment
import kotterknife.bindView

class SelectThemeDialog : BaseDialogFragment() {

    /**
     * Last checked ids of the base and accent groups. resolveTheme always gets both, so a change
     * in one group is paired with whatever the other group last reported. onViewCreated seeds them
     * with the black and yellow/purple button ids.
     */
    private var mainCheckedId: Int = 0
    private var accentCheckedId: Int = 0

    private val rootLayout: View by bindView(R.id.themes_root_layout)

    private val titleMain: TextView by bindView(R.id.themes_title_main)

    private val titleAccent: TextView by bindView(R.id.themes_title_accent)

    private val radioGroupMain: RadioGroup by bindView(R.id.themes_main_group)

    private val radioGroupTop: RadioGroup by bindView(R.id.themes_accent_group_top)

    private val radioButtonBlack: AppCompatRadioButton by bindView(R.id.themes_black)

    private val radioButtonDark: AppCompatRadioButton by bindView(R.id.themes_dark)

    private val radioButtonLight: AppCompatRadioButton by bindView(R.id.themes_light)

    private val radioButtonYellowPurple: AppCompatRadioButton by bindView(R.id.themes_accent_yellow_purple)

    private val radioButtonWhiteBlack: AppCompatRadioButton by bindView(R.id.themes_accent_white_black)

    private val radioButtonBlue: AppCompatRadioButton by bindView(R.id.themes_accent_blue)

    private val radioButtonGreen: AppCompatRadioButton by bindView(R.id.themes_accent_green)

    private val radioButtonOrange: AppCompatRadioButton by bindView(R.id.themes_accent_orange)

    private val radioButtonPink: AppCompatRadioButton by bindView(R.id.themes_accent_pink)

    private val cancelButton: Button by bindView(R.id.themes_cancel)

    private val okButton: Button by bindView(R.id.themes_ok)

    /**
     * Receives the index when OK is pressed. It stays null until setOnThemeSelectedListener is
     * called, and OK does nothing while it is null.
     */
    private var onThemeSelectedListener: ((theme: Int) -> Unit)? = null

    /**
     * Index of the previewed theme. resolveTheme rewrites it on every accepted check change, and
     * onOkClicked reads it. The start value 12 is the black base with the yellow/purple accent in
     * resolveTheme's table, and onViewCreated replaces it with the stored setting.
     */
    private var themeIndex = 12

    /**
     * Cleared while onTopGroupChecked handles an event and set back afterwards, so an accent
     * callback arriving during that handling skips the update. It is true again after each call
     * returns.
     */
    private var suppressCallbacks: Boolean = true

    /**
     * There is no -1 test here. A cleared base group passes an id that no button has, so
     * resolveTheme yields 0.
     */
    private fun onMainGroupChecked(group: RadioGroup, checkedId: Int) {
        mainCheckedId = checkedId
        resolveTheme(mainCheckedId, accentCheckedId)
    }

    private fun onTopGroupChecked(group: RadioGroup, checkedId: Int) {
        // RadioGroup reports -1 when its check is cleared, and that case leaves accentCheckedId
        // and the theme as they were.
        if (checkedId != -1 && suppressCallbacks) {
            suppressCallbacks = false
            accentCheckedId = checkedId
            resolveTheme(mainCheckedId, accentCheckedId)
        }
        suppressCallbacks = true
    }

    /**
     * dialog is null when the fragment holds no dialog, and then nothing happens.
     */
    private fun onCancelClicked(view: View) {
        dialog?.cancel()
    }

    /**
     * Only reports the index; dismissing the dialog is left to the listener or the caller.
     */
    private fun onOkClicked(view: View) {
        onThemeSelectedListener?.invoke(themeIndex)
    }

    /**
     * The dark base gives 0–5, light gives 6–11 and black gives 12–17, with the accent choosing
     * the number inside each block. Example: dark with blue gives 1, and light with green gives 9.
     * Any id pair not in the table gives 0, which applyTheme treats as the dark base with the
     * orange accent button. Every index from 0 to 17 maps back to the same pair that applyTheme
     * checks for it, so a stored index survives the round trip.
     */
    private fun resolveTheme(mainRadioButtonId: Int, accentRadioButtonId: Int) {
        themeIndex = when (mainRadioButtonId) {
            radioButtonBlack.id ->
                when (accentRadioButtonId) {
                    radioButtonYellowPurple.id -> 12
                    radioButtonWhiteBlack.id -> 14
                    radioButtonBlue.id -> 13
                    radioButtonGreen.id -> 15
                    radioButtonOrange.id -> 16
                    radioButtonPink.id -> 17
                    else -> 0
                }
            radioButtonDark.id ->
                when (accentRadioButtonId) {
                    radioButtonYellowPurple.id -> 4
                    radioButtonWhiteBlack.id -> 2
                    radioButtonBlue.id -> 1
                    radioButtonGreen.id -> 3
                    radioButtonOrange.id -> 0
                    radioButtonPink.id -> 5
                    else -> 0
                }
            radioButtonLight.id ->
                when (accentRadioButtonId) {
                    radioButtonYellowPurple.id -> 8
                    radioButtonWhiteBlack.id -> 6
                    radioButtonBlue.id -> 7
                    radioButtonGreen.id -> 9
                    radioButtonOrange.id -> 10
                    radioButtonPink.id -> 11
                    else -> 0
                }
            else -> 0
        }
        // Passing false keeps the preview from re-checking buttons and re-entering these
        // callbacks.
        applyTheme(themeIndex, false)
    }

    fun setOnThemeSelectedListener(onThemeSelectedListener: (theme: Int) -> Unit) {
        this.onThemeSelectedListener = onThemeSelectedListener
    }

    /**
     * Must run before the applyTheme call in onViewCreated, because the check() calls there update
     * mainCheckedId and accentCheckedId only through these callbacks. Otherwise the pair would
     * stay black plus yellow/purple, and the first change in one group would be combined with
     * that.
     */
    private fun setupListeners() {
        radioGroupMain.setOnCheckedChangeListener { group, checkedId ->
            onMainGroupChecked(group, checkedId)
        }
        radioGroupTop.setOnCheckedChangeListener { group, checkedId ->
            onTopGroupChecked(group, checkedId)
        }
        cancelButton.setOnClickListener { view -> onCancelClicked(view) }
        okButton.setOnClickListener { view -> onOkClicked(view) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.dialog_select_theme, container, false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupListeners()

        // Defaults the pair before the check() calls below. Example with stored index 3: checking
        // dark fires onMainGroupChecked, which resolves dark with yellow/purple to 4 and previews
        // it. Checking green then resolves to 3 and previews that, and finally the outer
        // applyTheme(3, true) styles with 3 again. With an index outside 0–17, no check() call
        // runs, so themeIndex keeps the stored value.
        mainCheckedId = radioButtonBlack.id
        accentCheckedId = radioButtonYellowPurple.id
        themeIndex = Settings.getInstance().getAppTheme()
        applyTheme(themeIndex, true)

        isCancelable = true
    }

    /**
     * Picks resource ids in two stages. First, the when on themeIndex sets the accent colours (the
     * OK/Cancel text and the tint of the three base buttons) and, if applyCheck is true, checks
     * the base and accent buttons matching the index. Then the range test sets the base-dependent
     * background, title text, base-button text and three accent-button tints. Here themeIndex is
     * the parameter, which hides the field of the same name.
     */
    private fun applyTheme(themeIndex: Int, applyCheck: Boolean) {
        // These defaults hold for any branch that does not override them, so the pink indices 5,
        // 11 and 17 keep the pink button text and tint set here.
        var buttonTextColorId = R.color.pink
        var radioButtonTextColorId = R.color.menu_text_color_selector_light
        var radioButtonColorId = R.color.check_radio_state_list_pink
        var backgroundColorId = R.drawable.dialog_background_light
        var textColorId = R.color.black
        var radioButtonPurpleColorId = R.color.check_radio_state_list_purple
        var radioButtonWhiteColorId = R.color.check_radio_state_list_black
        var radioButtonDestructiveColorId = R.color.check_radio_state_list_yellow
        when (themeIndex) {
            3 -> {
                if (applyCheck) {
                    radioGroupMain.check(radioButtonDark.id)
                    radioGroupTop.check(radioButtonGreen.id)
                }
                buttonTextColorId = R.color.green
                radioButtonColorId = R.color.check_radio_state_list_green
            }
            1 -> {
                if (applyCheck) {
                    radioGroupMain.check(radioButtonDark.id)
                    radioGroupTop.check(radioButtonBlue.id)
                }
                buttonTextColorId = R.color.blue
                radioButtonColorId = R.color.check_radio_state_list_blue
            }
            4 -> {
                if (applyCheck) {
                    radioGroupMain.check(radioButtonDark.id)
                    radioGroupTop.check(radioButtonYellowPurple.id)
                }
                buttonTextColorId = R.color.orange
                radioButtonColorId = R.color.check_radio_state_list_orange
            }
            2 -> {
                if (applyCheck) {
                    radioGroupMain.check(radioButtonDark.id)
                    radioGroupTop.check(radioButtonWhiteBlack.id)
                }
                buttonTextColorId = R.color.white
                radioButtonColorId = R.color.check_radio_state_list_white
            }
            5 -> {
                if (applyCheck) {
                    radioGroupMain.check(radioButtonDark.id)
                    radioGroupTop.check(radioButtonPink.id)
                }
            }
            0 -> {
                if (applyCheck) {
                    radioGroupMain.check(radioButtonDark.id)
                    radioGroupTop.check(radioButtonOrange.id)
                }
                buttonTextColorId = R.color.attido_yellow
                radioButtonColorId = R.color.check_radio_state_list_yellow
            }
            9 -> {
                if (applyCheck) {
                    radioGroupMain.check(radioButtonLight.id)
                    radioGroupTop.check(radioButtonGreen.id)
                }
                buttonTextColorId = R.color.green
                radioButtonColorId = R.color.check_radio_state_list_green
            }
            7 -> {
                if (applyCheck) {
                    radioGroupMain.check(radioButtonLight.id)
                    radioGroupTop.check(radioButtonBlue.id)
                }
                buttonTextColorId = R.color.blue
                radioButtonColorId = R.color.check_radio_state_list_blue
            }
            8 -> {
                if (applyCheck) {
                    radioGroupMain.check(radioButtonLight.id)
                    radioGroupTop.check(radioButtonYellowPurple.id)
                }
                buttonTextColorId = R.color.purple
                radioButtonColorId = R.color.check_radio_state_list_purple
            }
            6 -> {
                if (applyCheck) {
                    radioGroupMain.check(radioButtonLight.id)
                    radioGroupTop.check(radioButtonWhiteBlack.id)
                }
                buttonTextColorId = R.color.black
                radioButtonColorId = R.color.check_radio_state_list_black
            }
            11 -> {
                if (applyCheck) {
                    radioGroupMain.check(radioButtonLight.id)
                    radioGroupTop.check(radioButtonPink.id)
                }
            }
            10 -> {
                if (applyCheck) {
                    radioGroupMain.check(radioButtonLight.id)
                    radioGroupTop.check(radioButtonOrange.id)
                }
                buttonTextColorId = R.color.orange
                radioButtonColorId = R.color.check_radio_state_list_orange
            }
            15 -> {
                if (applyCheck) {
                    radioGroupMain.check(radioButtonBlack.id)
                    radioGroupTop.check(radioButtonGreen.id)
                }
                buttonTextColorId = R.color.green
                radioButtonColorId = R.color.check_radio_state_list_green
            }
            13 -> {
                if (applyCheck) {
                    radioGroupMain.check(radioButtonBlack.id)
                    radioGroupTop.check(radioButtonBlue.id)
                }
                buttonTextColorId = R.color.blue
                radioButtonColorId = R.color.check_radio_state_list_blue
            }
            12 -> {
                if (applyCheck) {
                    radioGroupMain.check(radioButtonBlack.id)
                    radioGroupTop.check(radioButtonYellowPurple.id)
                }
                buttonTextColorId = R.color.attido_yellow
                radioButtonColorId = R.color.check_radio_state_list_yellow
            }
            14 -> {
                if (applyCheck) {
                    radioGroupMain.check(radioButtonBlack.id)
                    radioGroupTop.check(radioButtonWhiteBlack.id)
                }
                buttonTextColorId = R.color.white
                radioButtonColorId = R.color.check_radio_state_list_white
            }
            17 -> {
                if (applyCheck) {
                    radioGroupMain.check(radioButtonBlack.id)
                    radioGroupTop.check(radioButtonPink.id)
                }
            }
            16 -> {
                if (applyCheck) {
                    radioGroupMain.check(radioButtonBlack.id)
                    radioGroupTop.check(radioButtonOrange.id)
                }
                buttonTextColorId = R.color.orange
                radioButtonColorId = R.color.check_radio_state_list_orange
            }
            else -> {
                buttonTextColorId = R.color.attido_yellow
                radioButtonColorId = R.color.check_radio_state_list_yellow
            }
        }
        // Theme indices 0-5 are dark, 6-11 light, the rest black
        if (themeIndex in 0..5) {
            // Dark base: white titles on the dark background. The yellow/purple button is tinted
            // orange, the white/black button is tinted white, and the orange button keeps the
            // yellow default.
            radioButtonTextColorId = R.color.menu_text_color_selector_dark
            backgroundColorId = R.drawable.dialog_background_dark
            textColorId = R.color.white
            radioButtonPurpleColorId = R.color.check_radio_state_list_orange
            radioButtonWhiteColorId = R.color.check_radio_state_list_white
        } else if (themeIndex in 6..11) {
            // The light base keeps the light background, black titles and the purple and black
            // defaults, and only the orange button's tint changes. Example: index 8 ends with
            // purple OK/Cancel text and purple base-button tint.
            radioButtonDestructiveColorId = R.color.check_radio_state_list_orange
        } else {
            // Example: index 14 (black with white/black) gets white OK/Cancel text and white
            // base-button tint from its branch. Here it gets the black background, white titles,
            // yellow tint on the yellow/purple button, white on the white/black button and orange
            // on the orange button.
            radioButtonTextColorId = R.color.menu_text_color_selector_dark
            backgroundColorId = R.drawable.dialog_background_black
            textColorId = R.color.white
            radioButtonPurpleColorId = R.color.check_radio_state_list_yellow
            radioButtonWhiteColorId = R.color.check_radio_state_list_white
            radioButtonDestructiveColorId = R.color.check_radio_state_list_orange
        }
        // Applies the collected ids. One accent colour goes on both OK and Cancel and on all three
        // base buttons, and one text selector goes on the three base buttons.
        rootLayout.setBackgroundResource(backgroundColorId)
        titleMain.setTextColor(resources.getColor(textColorId))
        titleAccent.setTextColor(resources.getColor(textColorId))
        radioButtonBlack.setTextColor(resources.getColorStateList(radioButtonTextColorId))
        radioButtonDark.setTextColor(resources.getColorStateList(radioButtonTextColorId))
        radioButtonLight.setTextColor(resources.getColorStateList(radioButtonTextColorId))
        radioButtonBlack.buttonTintList = resources.getColorStateList(radioButtonColorId)
        radioButtonDark.buttonTintList = resources.getColorStateList(radioButtonColorId)
        radioButtonLight.buttonTintList = resources.getColorStateList(radioButtonColorId)
        radioButtonYellowPurple.buttonTintList =
                resources.getColorStateList(radioButtonPurpleColorId)
        radioButtonWhiteBlack.buttonTintList =
                resources.getColorStateList(radioButtonWhiteColorId)
        radioButtonOrange.buttonTintList =
                resources.getColorStateList(radioButtonDestructiveColorId)
        okButton.setTextColor(resources.getColor(buttonTextColorId))
        cancelButton.setTextColor(resources.getColor(buttonTextColorId))
    }

    companion object
}
