/*
 * Drives a screen where the user builds or edits a pass card: tappable text fields, a back field,
 * logo and strip images, front and back photos, colors and a barcode. Each field edit goes through
 * a dialog whose result comes back in onActivityResult. That result is written into fieldData by
 * storeFieldData, then generatePreview hands images, colors, fieldData and passFolder to
 * importPassRepository and shows the rendered bitmap. When sdkPass is set, loadPass fills the
 * screen from that pass during onViewCreated. The Create action validates the primary and logo
 * text, then createAndImportPass deletes any previous pass and imports the new one, with errors
 * routed through the ValidationHandlerRegistry set up in init.
 */
package com.garvarix.passwallet.ui.camera.constructor

import app.dialog2.ConfirmDialogFragment
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import barcode.BarcodeEncoder
import color.ColorHelper
import app.color.DominantColor
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.PassbookController
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.custom.EditDataView
import com.garvarix.passwallet.custom.PreviewEditableView
import com.garvarix.passwallet.custom.TextBoxView
import com.garvarix.passwallet.data.pass.model.generate.BasePass
import com.garvarix.passwallet.data.pass.model.generate.CustomPass
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.ui.camera.scan.ScanFragment as ConstructorScanFragment
import com.garvarix.passwallet.ui.camera.scan.SafHelper
import com.garvarix.passwallet.ui.camera.scan.ScanResult
import com.garvarix.passwallet.ui.main.dialog.ConstructorEditDialogFragment
import com.garvarix.passwallet.ui.main.menu.BottomConstructorMenu
import com.garvarix.passwallet.ui.main.menu.MenuEvent
import com.garvarix.passwallet.ui.main.menu.ProgressView
import com.garvarix.passwallet.utils.addFragment
import com.garvarix.passwallet.utils.allGranted
import com.garvarix.passwallet.utils.animateHide
import com.garvarix.passwallet.utils.animateShow
import com.garvarix.passwallet.utils.checkPermissions
import com.garvarix.passwallet.utils.dpToPx
import com.garvarix.passwallet.utils.ViewUtils
import com.garvarix.passwallet.utils.resolveThemeAttributeData
import com.garvarix.passwallet.utils.isDisplayed
import com.garvarix.passwallet.utils.screenHeight
import com.garvarix.passwallet.utils.screenWidth
import com.garvarix.passwallet.utils.setSize
import com.garvarix.passwallet.utils.setVisible
import com.garvarix.passwallet.utils.shouldShowRationale
import com.garvarix.passwallet.utils.storagePermissions
import com.garvarix.passwallet.utils.validator.DataValidationError
import com.garvarix.passwallet.utils.validator.ValidationException
import com.garvarix.passwallet.utils.validator.ValidationHandlerRegistry
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import app.logging.CrashReporter
import dialog.ColorPickerDialog
import dialog.EditBackFieldDialogFragment
import app.crypto.EncryptionEngine
import bus.RxBus
import app.text.LocalFile
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import kotterknife.bindView
import app.canvas.ZipExtractor
import storage.PassStorage
import toast.SafeToast
import app.validation.ErrorHandler
import app.validation.PassValidator
import app.validation.ValidationMessages
import java.util.concurrent.atomic.AtomicReference

/**
 * Colors the card starts with. onViewCreated restores them each time the view is created, before
 * loadPass can replace them with an existing pass's colors.
 */
private const val DEFAULT_FOREGROUND_COLOR = Color.BLACK
private const val DEFAULT_BACKGROUND_COLOR = Color.WHITE

/**
 * Request codes for permission prompts. onRequestPermissionsResult sends both camera codes through
 * the same grant check, then branches on which of the two it was.
 */
private const val REQUEST_CAMERA_PERMISSIONS = 1
private const val REQUEST_CAMERA_PERMISSIONS_FOR_BARCODE = 2
private const val REQUEST_STORAGE_PERMISSIONS_FOR_IMPORT = 3
/**
 * Request codes read by onActivityResult: LOAD_CARD_IMAGES for returned photos, EDIT_FIELD and
 * LOAD_BACK_FIELD for the edit dialogs that target this fragment, and SCAN_BARCODE for results
 * read through ConstructorScanFragment.getResult.
 */
private const val LOAD_CARD_IMAGES = 1
private const val EDIT_FIELD = 2
private const val LOAD_BACK_FIELD = 4
private const val SCAN_BARCODE = 457

// Width to height ratio of the card
private const val CARD_ASPECT_RATIO = 0.6804734f

/**
 * Holds all editing state in memory: images as Bitmaps, colors as ints and text in fieldData.
 * Instances come from newInstance, which sets sdkPass and barcodeEncoder directly on fields.
 */
class GeneralConstructorFragment : Fragment() {

    /**
     * Encoder for the card's barcode. It is set by newInstance, by loadPass from the pass's
     * barcode message, or by a successful scan, and it is passed to every preview render and to
     * creation.
     */
    internal var barcodeEncoder: BarcodeEncoder? = null
    /**
     * Pass being edited, or null when building a new card. loadPass reads it, and
     * createAndImportPass deletes it from passRepository before importing the replacement.
     */
    internal var sdkPass: SdkPass? = null
    /**
     * Created in onCreateView. The listeners, the picker callback and the permission result all
     * call openPicker on it, so none of them may run before the view exists.
     */
    internal lateinit var safHelper: SafHelper
    /**
     * Images chosen for the card. Logo and strip go into previews and creation. Front and back
     * photos go only into creation, and tapping their previews clears them.
     */
    private var stripImage: Bitmap? = null
    private var logoImage: Bitmap? = null
    private var frontImage: Bitmap? = null
    private var backImage: Bitmap? = null

    /**
     * Card width and height from computeCardSize, set in onViewCreated. loadImageScaled reads it,
     * so no photo may be loaded before then.
     */
    private lateinit var sizeBitmap: Pair<Int, Int>

    /**
     * Launcher for the system image picker, registered in onCreate. Its callback reads pickLogo to
     * decide whether the picked image becomes the logo or the strip.
     */
    internal lateinit var registerActivity: ActivityResultLauncher<Intent>

    private lateinit var requestManager: RequestManager
    private lateinit var resourceProvider: ValidationMessages

    private var hasLogoImage: Boolean = false
    private var hasStripImage: Boolean = false
    /**
     * Folder returned by the latest preview or barcode-preview render. Each later render and
     * createAndImportPass receive the latest value back.
     */
    internal var passFolder: String? = null

    /**
     * Views are looked up lazily by id through bindView, so they can be used only once the
     * fragment has a view, from onViewCreated onwards.
     */
    val frontImageView: PreviewEditableView by bindView(R.id.id_front)
    val backImageView: PreviewEditableView by bindView(R.id.id_back)
    val viewCard: View by bindView(R.id.general_constructor)
    internal val previewImageView: ImageView by bindView(R.id.preview)
    val logoImageView: ImageView by bindView(R.id.logo_card)
    internal val logoText: EditDataView by bindView(R.id.logo_text_card)
    val logoButton: ImageButton by bindView(R.id.constructor_logo_btn)
    private val logoFrame: FrameLayout by bindView(R.id.fl_logo)
    val stripImageView: ImageView by bindView(R.id.strip)
    val stripButton: ImageButton by bindView(R.id.constructor_strip_btn)
    val stripFrame: FrameLayout by bindView(R.id.fl_strip)
    val stripSize: FrameLayout by bindView(R.id.strip_size)
    val headerFirst: EditDataView by bindView(R.id.header_first)
    val headerSecond: EditDataView by bindView(R.id.header_second)
    val secondaryFirst: EditDataView by bindView(R.id.secondary_first)
    val secondarySecond: EditDataView by bindView(R.id.secondary_second)
    val auxiliaryFirst: EditDataView by bindView(R.id.auxiliary_first)
    val auxiliarySecond: EditDataView by bindView(R.id.auxiliary_second)
    internal val primary: EditDataView by bindView(R.id.primary)
    val bottomMenuView: BottomConstructorMenu by bindView(R.id.card_buttons)
    val progressView: ProgressView by bindView(R.id.progress_create_pass)
    val attachButton: Button by bindView(R.id.attach_photo)
    val editBackFieldButton: Button by bindView(R.id.edit_backfield)
    val backFieldView: TextBoxView by bindView(R.id.back_field)
    internal val barcodeButton: ImageButton by bindView(R.id.btn_barcode)
    val topConstraint: ConstraintLayout by bindView(R.id.bg_card)

    // Pass field name -> ("key" -> view id, "data" -> label and value)
    internal val fieldData: MutableMap<String, Map<String, Map<String, String>>> = LinkedHashMap()
    /**
     * Card colors shared by the previews, creation, the color picker and applyTextColors. loadPass
     * replaces them with the pass's foreground, background and label colors.
     */
    internal var backgroundColor: Int = DEFAULT_BACKGROUND_COLOR
    internal var foregroundColor: Int = DEFAULT_FOREGROUND_COLOR
    internal var accentColor: Int = Color.parseColor("#7C6E24")
    /**
     * Holds the preview, barcode-preview, Create-validation and creation subscriptions. onDestroy
     * clears it.
     */
    val disposables = CompositeDisposable()
    /**
     * Routes errors from validation and creation. Input errors become an alert listing them, and
     * any other Exception becomes a corrupt-pass toast.
     */
    private val validator = ValidationHandlerRegistry()
    /**
     * Says which image the next pick replaces: true for the logo, false for the strip. It is set
     * just before the picker opens because the launcher callback is shared by both.
     */
    private var pickLogo = true

    /**
     * Runs at construction, before the fragment has a context. The handlers only reach getString,
     * activity and showErrorAlert later, when an error is actually handled.
     */
    init {
        validator.onInputError { e ->
            val errorMessage = buildErrorMessage(e.errors)
            showErrorAlert(getString(R.string.constructor_error_dialog_title), errorMessage, e.errors)
        }
        validator.addHandler(object : ErrorHandler<Exception> {
            override val type: Class<Exception> = Exception::class.java

            override fun handle(e: Throwable) {
                activity?.let { act ->
                    SafeToast.makeText(act, R.string.err_corrupt_pkpass, Toast.LENGTH_LONG).apply { show() }
                }
            }
        })
        // Prepares PassStorage for the import folder. onViewCreated repeats this call every time
        // the view is created.
        initPassbook()
    }

    /**
     * Fits a card of CARD_ASPECT_RATIO into the screen width less 32dp of margin, and shrinks it
     * when it comes out taller than maxHeight. Example at density 3 on a 1080 px wide screen:
     * width 1080 − 96 = 984 and height 984 / 0.6804734 ≈ 1446. With maxHeight 1200, the height
     * becomes 1200 − 15 = 1185 and the width 1185 × 0.6804734 ≈ 806. The result is (width, height)
     * in pixels.
     */
    fun computeCardSize(context: Context, maxHeight: Int): Pair<Int, Int> {
        var width = context.screenWidth() - context.dpToPx(32)
        var cardHeight = (width / CARD_ASPECT_RATIO).toInt()

        if (cardHeight > maxHeight) {
            // Taking off 5dp keeps the shrunk card just below maxHeight rather than flush with it.
            cardHeight = (maxHeight - context.dpToPx(5)).toInt()
            width = cardHeight * CARD_ASPECT_RATIO
        }

        return Pair(width.toInt(), cardHeight)
    }

    /**
     * Renders the whole card off the main thread through importPassRepository.createPreview and
     * shows the bitmap in previewImageView. The logo bitmap fills two parameters. Nothing happens
     * when the repository is null. On error, the throwable goes to CrashReporter and the preview
     * and passFolder are left as they were.
     */
    internal fun generatePreview() {
        val logo = logoImage
        val strip = stripImage

        PassWalletApplication.instance.importPassRepository
            ?.createPreview(
                barcodeEncoder,
                logo,
                logo,
                strip,
                backgroundColor,
                accentColor,
                foregroundColor,
                fieldData,
                passFolder
            )
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { pair, throwable ->
                if (throwable == null) {
                    previewImageView.setImageBitmap(pair.first)
                    // Keeps the folder the repository used, so the next render and
                    // createAndImportPass get it back.
                    passFolder = pair.second
                    Log.v("PASS FIOLDER", "pass: " + passFolder)
                } else {
                    CrashReporter.report(throwable)
                }
            }?.addTo(disposables)
    }

    /**
     * Both photo previews start hidden. Tapping one discards that photo and shows attachButton
     * again, but only if the other preview is not displayed either.
     */
    fun setupImageClicks() {
        frontImageView.setVisible(false)
        backImageView.setVisible(false)
        frontImageView.setOnClickListener {
            ViewUtils.fadeOut(frontImageView)
            frontImage = null
            frontImageView.setVisible(false)
            attachButton.setVisible(!backImageView.isDisplayed())
        }
        backImageView.setOnClickListener {
            ViewUtils.fadeOut(backImageView)
            backImage = null
            backImageView.setVisible(false)
            attachButton.setVisible(!frontImageView.isDisplayed())
        }
    }

    /**
     * Wires every tap on the card. Text fields open the edit dialog only when canEdit allows it.
     * Photo, logo, strip and barcode taps first go through checkPermissions with a request code,
     * and onRequestPermissionsResult handles the answer. The bottom menu drives preview, creation
     * and the color picker.
     */
    fun setListeners() {
        logoText.setOnClickListener {
            if (logoText.canEdit()) showFieldEditDialog(logoText)
        }

        headerFirst.setOnClickListener {
            if (headerFirst.canEdit()) showFieldEditDialog(headerFirst)
        }

        headerSecond.setOnClickListener {
            if (headerSecond.canEdit()) showFieldEditDialog(headerSecond)
        }

        primary.setOnClickListener {
            if (primary.canEdit()) showFieldEditDialog(primary)
        }

        secondaryFirst.setOnClickListener {
            if (secondaryFirst.canEdit()) showFieldEditDialog(secondaryFirst)
        }

        secondarySecond.setOnClickListener {
            if (secondarySecond.canEdit()) showFieldEditDialog(secondarySecond)
        }

        auxiliaryFirst.setOnClickListener {
            if (auxiliaryFirst.canEdit()) showFieldEditDialog(auxiliaryFirst)
        }

        auxiliarySecond.setOnClickListener {
            if (auxiliarySecond.canEdit()) showFieldEditDialog(auxiliarySecond)
        }

        attachButton.setOnClickListener {
            checkPermissions(
                arrayOf(Manifest.permission.CAMERA),
                REQUEST_CAMERA_PERMISSIONS,
                GeneralConstructorFragmentSetListenersClosure9x1(this)
            )
        }

        editBackFieldButton.setOnClickListener {
            showBackFieldDialog()
        }

        logoButton.setOnClickListener {
            // Set before the permission check so the shared picker callback treats the pick as the
            // logo.
            pickLogo = true
            checkPermissions(
                storagePermissions(),
                REQUEST_STORAGE_PERMISSIONS_FOR_IMPORT,
                GeneralConstructorFragmentSetListenersClosure11x1(this)
            )
        }

        stripButton.setOnClickListener {
            // Set to false so the same picker callback treats the pick as the strip.
            pickLogo = false
            checkPermissions(
                storagePermissions(),
                REQUEST_STORAGE_PERMISSIONS_FOR_IMPORT,
                GeneralConstructorFragmentSetListenersClosure12x1(this)
            )
        }

        bottomMenuView.actionCallback = { action, view ->
            when (action) {
                // Preview toggles. Selecting it clears the old bitmap, renders a new one, fades it
                // in and disables editing. Deselecting it fades the preview out and re-enables
                // editing.
                BottomConstructorMenu.Action.Preview -> {
                    view.isSelected = !view.isSelected

                    if (view.isSelected) {
                        // Cleared first so the previous render does not show while the new one is
                        // being made.
                        previewImageView.setImageBitmap(null)
                        generatePreview()
                        ViewUtils.fadeIn(previewImageView)
                    } else {
                        ViewUtils.fadeOut(previewImageView)
                    }

                    setControlsEnabled(!view.isSelected)
                }
                // Create validates the primary value and label and the logo text. Logo text counts
                // as hidden when it is not displayed, as after a wide logo. The Single has no
                // scheduler, so validation runs during subscribe, on the main thread.
                BottomConstructorMenu.Action.Create -> {
                    validateInputs(
                        primary.value, primary.label,
                        logoText.value,
                        !logoText.isDisplayed()
                    ).subscribe(
                        GeneralConstructorFragmentSetListenersDisposableClosure13x1(this),
                        GeneralConstructorFragmentSetListenersDisposableClosure13x2(this)
                    ).also {
                        disposables.add(it)
                    }
                }
                BottomConstructorMenu.Action.Picker -> {
                    context?.let {
                        // The picker opens on the current background and shows the foreground and
                        // label colors. PickerChangeListener receives the choice.
                        val dialog = ColorPickerDialog.Builder(it)
                            .backgroundColor(backgroundColor)
                            .foregroundColor(foregroundColor)
                            .labelColor(accentColor)
                            .initialColor(backgroundColor)
                            .showAlphaSlider(false)
                            .showPresets(true)
                            .positiveText(it.getString(R.string.constructor_dialog_option_select))
                            .negativeText(it.getString(R.string.option_cancel))
                            .showPreview(true)
                            .showHexInput(false)
                            .accentColor(it.theme.resolveThemeAttributeData(R.attr.colorAccent))
                            .cancelable(false)
                            .listener(PickerChangeListener(this))
                            .build()
                        // The dialog is shown only while a fragmentManager is attached; otherwise
                        // it is built and dropped.
                        fragmentManager?.let { manager ->
                            dialog.show(manager, "ConstructorEditDialogFragment")
                        }
                    }
                }
                else -> {}
            }
        }

        // After a grant under REQUEST_CAMERA_PERMISSIONS_FOR_BARCODE, onRequestPermissionsResult
        // invokes this same closure.
        barcodeButton.setOnClickListener {
            checkPermissions(
                arrayOf(Manifest.permission.CAMERA),
                REQUEST_CAMERA_PERMISSIONS_FOR_BARCODE,
                GeneralConstructorFragmentSetListenersClosure14x1(this)
            )
        }
    }

    /**
     * Opens the back-field editor with the stored label and value, or with the view's own text
     * when nothing is stored, keyed by backFieldView's id. The dialog is not cancelable and
     * targets this fragment, so its result comes back to onActivityResult as LOAD_BACK_FIELD.
     * Nothing happens while fragmentManager is null.
     */
    fun showBackFieldDialog() {
        fragmentManager?.let {
            val data = getBackFieldData()
            val map = mapOf("key" to backFieldView.id.toString(), "data" to data) as Map<String, Map<String, String>>
            val dialog = EditBackFieldDialogFragment.newInstance(map)
            dialog.setTargetFragment(this, LOAD_BACK_FIELD)
            dialog.isCancelable = false
            dialog.show(it, "EditBackFieldDialogFragment")
        }
    }

    /**
     * Same flow for a front field. The dialog gets the field's id and current text, plus a flag
     * that is true only for logoText, and its result returns through onActivityResult as
     * EDIT_FIELD.
     */
    fun showFieldEditDialog(view: EditDataView) {
        fragmentManager?.let {
            val data = getFieldData(view)
            val map = mapOf("key" to view.id.toString(), "data" to data) as Map<String, Map<String, String>>
            val dialog = ConstructorEditDialogFragment.newInstance(map, view.id == logoText.id)
            dialog.setTargetFragment(this, EDIT_FIELD)
            dialog.isCancelable = false
            dialog.show(it, "ConstructorEditDialogFragment")
        }
    }

    /**
     * Switches the card between editing and preview mode. Add buttons appear only when enabled and
     * their content is absent: attachButton needs both photos hidden, editBackFieldButton needs
     * the back field hidden, and the logo and strip buttons need no image yet. Text fields only
     * stop taking clicks and keep their content.
     */
    internal fun setControlsEnabled(isEnabled: Boolean) {
        if (isEnabled) {
            viewCard.animateShow(300L)
            barcodeButton.animateShow(300L)
        } else {
            viewCard.animateHide(300L)
            barcodeButton.animateHide(300L)
        }
        barcodeButton.isClickable = isEnabled

        attachButton.setVisible(isEnabled && !frontImageView.isDisplayed() && !backImageView.isDisplayed())
        editBackFieldButton.setVisible(isEnabled && !backFieldView.isDisplayed())

        frontImageView.isClickable = isEnabled
        backImageView.isClickable = isEnabled
        backFieldView.isClickable = isEnabled
        frontImageView.setBadgeVisible(isEnabled)
        backImageView.setBadgeVisible(isEnabled)
        backFieldView.setEditMode(isEnabled)

        logoButton.setVisible(isEnabled && logoImage == null)
        logoImageView.setVisible(isEnabled && logoImage != null)

        logoText.isClickable = isEnabled
        headerFirst.isClickable = isEnabled
        headerSecond.isClickable = isEnabled
        stripButton.setVisible(isEnabled && stripImage == null)
        stripFrame.setVisible(isEnabled)

        secondaryFirst.isClickable = isEnabled
        auxiliaryFirst.isClickable = isEnabled
        auxiliarySecond.isClickable = isEnabled
        primary.isClickable = isEnabled
    }

    /**
     * Looks for the field in fieldData by comparing each entry's stored "key" with the view id as
     * a string, and returns that entry's label and value. When fieldData is empty or has no entry
     * for the view, it returns the text the view currently shows.
     */
    fun getFieldData(view: EditDataView): Map<String, String> {
        val iterator = fieldData.iterator()
        val data: Map<String, String> = mapOf("label" to view.label, "value" to view.value)

        if (fieldData.isNotEmpty()) {
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (item.value["key"] as String == view.id.toString()) {
                    return mapOf(
                        "label" to item.value["data"]?.get("label") as String,
                        "value" to item.value["data"]?.get("value") as String
                    )
                }
            }
        }

        return data
    }

    /**
     * Same lookup as getFieldData, done for backFieldView.
     */
    fun getBackFieldData(): Map<String, String> {
        val iterator = fieldData.iterator()
        val data: Map<String, String> = mapOf("label" to backFieldView.label, "value" to backFieldView.value)

        if (fieldData.isNotEmpty()) {
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (item.value["key"] as String == backFieldView.id.toString()) {
                    return mapOf(
                        "label" to item.value["data"]?.get("label") as String,
                        "value" to item.value["data"]?.get("value") as String
                    )
                }
            }
        }

        return data
    }

    /**
     * Wraps a label and value in the same key/data shape the edit dialogs return, keyed by the
     * view id, and stores it through storeFieldData. A null label or value fails the non-empty
     * checks there, so it counts as empty.
     */
    fun storeFieldValue(view: View, label: String?, value: String?) {
        val data = mapOf("label" to label, "value" to value)
        val mapId = mapOf("key" to view.id.toString(), "data" to data) as Map<String, Map<String, String>>
        storeFieldData(mapId)
    }

    /**
     * Maps the view id in map["key"] to a pass field name and keeps fieldData in step, storing an
     * entry only while its label or value is non-empty. Example: an existing HEADER_FIRST edited
     * to label "" and value "" is removed, and a new field with both empty is never added. A map
     * without "data" leaves fieldData unchanged. An id matching none of the views files the entry
     * under the empty name.
     */
    fun storeFieldData(map: Map<String, Map<String, String>>) {
        val key = map["key"] as String
        // This mapping decides which pass field the text ends up in. Since fieldData is a
        // LinkedHashMap, its order is the order in which fields were first stored; overwriting an
        // entry keeps its place.
        val item = when (key) {
            logoText.id.toString() -> {
                CustomPass.TypeField.LOGO_TEXT.label
            }
            headerFirst.id.toString() -> {
                CustomPass.TypeField.HEADER_FIRST.label
            }
            headerSecond.id.toString() -> {
                CustomPass.TypeField.HEADER_SECOND.label
            }
            primary.id.toString() -> {
                CustomPass.TypeField.PRIMARY_TEXT.label
            }
            secondaryFirst.id.toString() -> {
                CustomPass.TypeField.SECONDARY_FIRST.label
            }
            secondarySecond.id.toString() -> {
                CustomPass.TypeField.SECONDARY_SECOND.label
            }
            auxiliaryFirst.id.toString() -> {
                CustomPass.TypeField.AUXILIARY_FIRST.label
            }
            auxiliarySecond.id.toString() -> {
                CustomPass.TypeField.AUXILIARY_SECOND.label
            }
            backFieldView.id.toString() -> {
                CustomPass.TypeField.BACK_FIELD.label
            }
            else -> ""
        }
        val data = map["data"]

        if (fieldData.containsKey(item)) {
            if (data != null) {
                if (data["label"]?.isNotEmpty() == true || data["value"]?.isNotEmpty() == true) {
                    fieldData[item] = map
                } else {
                    fieldData.remove(item)
                }
            }
        } else {
            if (data != null && (data["label"]?.isNotEmpty() == true || data["value"]?.isNotEmpty() == true)) {
                fieldData[item] = map
            }
        }
    }

    /**
     * Unpacks the pkpass archive into the folder that contains it. The path and parent folder are
     * read first because release is called on LocalFile before extraction starts.
     */
    fun extractPassArchive(pkFile: String) {
        val pkpassFile = LocalFile(pkFile)
        val zipExtractor = ZipExtractor()
        val filePath = pkpassFile.absolutePath2
        val destDir = pkpassFile.parentPath
        pkpassFile.release()

        zipExtractor.extract(filePath, destDir)
    }

    /**
     * Copies an existing pass into the editor, and only when sdkPass is set. It extracts the
     * archive, takes the colors, loads logo, strip and barcode, fills each front field and the
     * back field, and loads the front and back photos, storing every text field in fieldData.
     * Images are decoded through EncryptionEngine on the calling thread. onViewCreated calls it
     * after the sizes and requestManager exist.
     */
    fun loadPass() {
        sdkPass?.let {
            val cardPass = CustomPass.fromPass(it)
            // Extraction runs before any image path of the pass is read below.
            extractPassArchive(it.pass.passFolderPath + "pkpass.pass")
            foregroundColor = it.pass.foregroundColor
            backgroundColor = it.pass.backgroundColor
            accentColor = it.pass.labelColor

            it.pass.getLogoImagePath(false)?.let { path ->
                val image = EncryptionEngine.getBitmap(path)?.nativeBitmap as? Bitmap
                logoImage = image
                if (image != null) {
                    logoImageView.setVisible(true)
                    logoImageView.setImageBitmap(image)
                    // Sizing reads topConstraint.width, so it is posted to run after the pending
                    // layout. The bitmap is already shown by the line above.
                    logoImageView.post { loadLogoImage(image, logoImageView) }
                    logoButton.visibility = View.GONE
                    hasLogoImage = true

                    logoImageView.setOnClickListener {
                        pickLogo = true
                        safHelper.openPicker(registerActivity)
                    }

                    // Logo text shows only for logos less than 2.5 times as wide as tall. A
                    // 200×100 logo (ratio 2.0) keeps it; a 300×100 logo (ratio 3.0) hides it and
                    // removes LOGO_TEXT from fieldData.
                    logoText.setVisible((image.width.toFloat() / image.height) < 2.5f)

                    if (!logoText.isDisplayed()) {
                        logoText.setValueText(null)
                        fieldData.remove(CustomPass.TypeField.LOGO_TEXT.label)
                    }
                }
            }

            it.pass.getStripImagePath(false)?.let { path ->
                val image = EncryptionEngine.getBitmap(path)?.nativeBitmap as? Bitmap
                stripImage = image
                if (image != null) {
                    loadImageInto(image, stripImageView)
                    applyStripColor(image)
                }
            }

            // A barcode in the pass replaces any encoder given to newInstance. The format string
            // is turned into the id BarcodeEncoder takes.
            if (it.pass.barcodeMessage != null) {
                val encodedValue = it.pass.barcodeMessage
                val formatOf = BasePass.formatIdByString(it.pass.barcode.format)

                barcodeEncoder = BarcodeEncoder(encodedValue, formatOf)
            }

            logoText.setValueText(it.pass.logoText)
            // Logo text is stored with an empty label, so storeFieldData skips it when the pass
            // has no logo text either.
            storeFieldValue(logoText, "", it.pass.logoText)
            // Only fields present in the pass are revealed and stored; the rest keep their layout
            // state.
            applyPassField(cardPass, headerFirst, CustomPass.TypeField.HEADER_FIRST.label)
            applyPassField(cardPass, headerSecond, CustomPass.TypeField.HEADER_SECOND.label)
            applyPassField(cardPass, primary, CustomPass.TypeField.PRIMARY_TEXT.label)
            applyPassField(cardPass, auxiliaryFirst, CustomPass.TypeField.AUXILIARY_FIRST.label)
            applyPassField(cardPass, auxiliarySecond, CustomPass.TypeField.AUXILIARY_SECOND.label)
            applyPassField(cardPass, secondaryFirst, CustomPass.TypeField.SECONDARY_FIRST.label)
            applyPassField(cardPass, secondarySecond, CustomPass.TypeField.SECONDARY_SECOND.label)

            val backField = cardPass.fieldByKey(CustomPass.TypeField.BACK_FIELD.label)
            val label = backField?.label
            backFieldView.setLabelText(label)
            backFieldView.setValueText(backField?.value)

            // The back field counts as present when its label or value is non-blank. Otherwise the
            // add button shows instead.
            if (backField != null && (!label.isNullOrBlank() || !backField.value.isNullOrBlank())) {
                backFieldView.setVisible(true)
                editBackFieldButton.setVisible(false)
                backFieldView.setOnClickListener {
                    showBackFieldDialog()
                }
                storeFieldValue(backFieldView, label, backField.value)
            } else {
                backFieldView.setVisible(false)
                editBackFieldButton.setVisible(true)
            }

            // Photos go through loadImageScaled, which needs sizeBitmap to be set already.
            if (it.pass.backBitmapPath != null) {
                val image = EncryptionEngine.getBitmap(it.pass.backBitmapPath)?.nativeBitmap as? Bitmap
                backImage = image
                if (image != null) {
                    backImageView.setVisible(true)
                    loadImageScaled(image, backImageView.imageView)
                    ViewUtils.fadeIn(backImageView)
                }
            }

            if (it.pass.frontBitmapPath != null) {
                val image = EncryptionEngine.getBitmap(it.pass.frontBitmapPath)?.nativeBitmap as? Bitmap
                frontImage = image
                if (image != null) {
                    frontImageView.setVisible(true)
                    loadImageScaled(image, frontImageView.imageView)
                    ViewUtils.fadeIn(frontImageView)
                }
            }
        }
    }

    /**
     * Shows the view with a slide, fills it from the pass field under key and records it in
     * fieldData. Nothing happens when the pass has no such field.
     */
    fun applyPassField(pass: CustomPass, view: EditDataView, key: String) {
        val field = pass.fieldByKey(key)
        if (field != null) {
            view.slideAnimate(SlideDirection.UP, SlideType.SHOW)
            view.setValueText(field.value)
            view.setLabelText(field.label)
            storeFieldValue(view, field.label, field.value)
        }
    }

    /**
     * Applies value and label colors to every field view and recolors the card background. The
     * icon tint is chosen by ColorHelper.pickForeground between a light and a dark candidate,
     * judged against the background, but primary always gets the light tint. logoText gets no
     * label color and backFieldView gets no tint.
     */
    internal fun applyTextColors(valueColor: Int, labelColor: Int, background: Int) {
        val darkColor = Color.parseColor("#454C5E")
        val drawableColor = ColorHelper.pickForeground(background, Color.parseColor("#f9fafc"), darkColor)
        val lightColor = Color.parseColor("#f9fafc")

        headerFirst.setValueTextColor(valueColor)
        headerFirst.setLabelTextColor(labelColor)
        headerFirst.setTextViewDrawableColor(drawableColor)
        headerSecond.setValueTextColor(valueColor)
        headerSecond.setLabelTextColor(labelColor)
        headerSecond.setTextViewDrawableColor(drawableColor)
        secondaryFirst.setValueTextColor(valueColor)
        secondaryFirst.setLabelTextColor(labelColor)
        secondaryFirst.setTextViewDrawableColor(drawableColor)
        secondarySecond.setValueTextColor(valueColor)
        secondarySecond.setLabelTextColor(labelColor)
        secondarySecond.setTextViewDrawableColor(drawableColor)
        auxiliaryFirst.setValueTextColor(valueColor)
        auxiliaryFirst.setLabelTextColor(labelColor)
        auxiliaryFirst.setTextViewDrawableColor(drawableColor)
        auxiliarySecond.setValueTextColor(valueColor)
        auxiliarySecond.setLabelTextColor(labelColor)
        auxiliarySecond.setTextViewDrawableColor(drawableColor)
        logoText.setValueTextColor(valueColor)
        logoText.setTextViewDrawableColor(drawableColor)
        backFieldView.setValueTextColor(valueColor)
        backFieldView.setLabelTextColor(labelColor)
        primary.setTextViewDrawableColor(lightColor)

        // Only ColorDrawable and GradientDrawable backgrounds are recolored; any other kind keeps
        // its color.
        val cardBackground = viewCard.background
        if (cardBackground is ColorDrawable) {
            cardBackground.color = background
        } else if (cardBackground is GradientDrawable) {
            cardBackground.setColor(background)
        }
    }

    fun initPassbook() {
        PassStorage.initPassbook(PassbookController.getInstance().getImportFolder(6, true))
    }

    /**
     * Adds ConstructorPassFragment, passing this fragment and LOAD_CARD_IMAGES, the code
     * onActivityResult uses for returned photos.
     */
    internal fun openPassPicker() {
        addFragment(ConstructorPassFragment.newInstance(), this, LOAD_CARD_IMAGES, true)
    }

    /**
     * Posts a value event on RxBus and closes the hosting activity. The imported pass itself is
     * not read here.
     */
    internal fun onPassImported(importedPass: SdkPass) {
        RxBus.post(MenuEvent.ValueEvent(6))

        activity?.finish()
    }

    /**
     * Posts the same value event as on success, then lets the validator pick the handler for the
     * error.
     */
    internal fun onCreatePassError(error: Throwable) {
        RxBus.post(MenuEvent.ValueEvent(6))
        validator.handle(error)
    }

    internal fun onValidationError(error: Throwable) {
        validator.handle(error)
    }

    /**
     * Wraps PassValidator in a Single. An empty error list is emitted as success; otherwise it
     * fails with ValidationException.InputData carrying the list, which the onInputError handler
     * from init turns into an alert. It runs on whatever thread subscribes.
     */
    internal fun validateInputs(
        primaryValue: String,
        primaryLabel: String,
        logoValue: String,
        logoTextHidden: Boolean
    ): Single<List<DataValidationError>> = Single.create<List<DataValidationError>> { emitter ->
        val errors = PassValidator.validate(primaryValue, primaryLabel, logoValue, logoTextHidden)

        if (errors.isEmpty()) {
            emitter.onSuccess(errors)
        } else {
            emitter.onError(ValidationException.InputData(errors))
        }
    }

    /**
     * Shows the error text in a dialog. The field highlights are applied only when OK is pressed.
     * Nothing is shown when the fragment has no context.
     */
    internal fun showErrorAlert(title: String, message: String, errors: List<DataValidationError>) {
        context?.let {
            ConfirmDialogFragment.Builder(it)
                .setTitle(title)
                .setContent(message)
                .setPositiveText(android.R.string.ok)
                .setPositiveListener { dialog ->
                    dialog.dismiss()
                    applyErrorsToFields(errors)
                }.show(
                    childFragmentManager
                )
        }
    }

    /**
     * Marks the primary value, primary label or logo value as in error for each matching entry.
     * Other error kinds are ignored.
     */
    internal fun applyErrorsToFields(errorList: List<DataValidationError>) {
        errorList.forEach { error ->
            when (error) {
                DataValidationError.INVALID_PRIMARY_VALUE_MIN_LENGTH -> {
                    primary.showValueError()
                }
                DataValidationError.INVALID_PRIMARY_LABEL_MIN_LENGTH -> {
                    primary.showLabelError()
                }
                DataValidationError.INVALID_LOGO_VALUE_MIN_LENGTH -> {
                    logoText.showValueError()
                }
                else -> {}
            }
        }
    }

    /**
     * Turns known errors into localized messages and drops unknown ones. A single message is
     * returned as it is. Two or more each get a bullet and are joined with newlines, e.g. "• A\n•
     * B". An empty list gives an empty string.
     */
    internal fun buildErrorMessage(errorList: List<DataValidationError>): String {
        var items: List<String> = errorList.mapNotNull {
            when (it) {
                DataValidationError.INVALID_PRIMARY_VALUE_MIN_LENGTH ->
                    resourceProvider.getPrimaryValueMinLengthError()
                DataValidationError.INVALID_PRIMARY_LABEL_MIN_LENGTH ->
                    resourceProvider.getPrimaryLabelMinLengthError()
                DataValidationError.INVALID_LOGO_VALUE_MIN_LENGTH ->
                    resourceProvider.getLogoValueMinLengthError()
                else -> null
            }
        }

        if (items.size > 1) {
            items = items.map {
                "\u2022 $it"
            }
        }
        return items.joinToString("\n")
    }

    /**
     * Asks for confirmation before creating. Only the positive button starts createAndImportPass.
     */
    internal fun showConfirmDialog() {
        context?.let {
            ConfirmDialogFragment.Builder(it)
                .setContent(R.string.constructor_dialog_create)
                .setPositiveText(R.string.constructor_dialog_option_add)
                .setNegativeText(R.string.option_cancel)
                .setPositiveListener { dialog ->
                    dialog.dismiss()
                    createAndImportPass()
                }.setNegativeListener { dialog ->
                    dialog.dismiss()
                }.show(
                    childFragmentManager
                )
        }
    }

    /**
     * Builds and imports the pass. When editing, the old pass is captured as a CustomPass and
     * deleted from passRepository straight away, before validation runs. Validation and the
     * repository call run on the io scheduler, and results reach the two closures on the main
     * thread. The default pass icon is decoded from resources on the calling thread.
     */
    internal fun createAndImportPass() {
        // Lets the flatMap lambda read the old pass. It stays null when building a new card.
        val previousPass = AtomicReference<CustomPass?>()
        sdkPass?.let { pass ->
            previousPass.set(CustomPass.fromPass(pass))
            PassWalletApplication.instance.passRepository?.deletePass(pass)
        }

        val logo = logoImage
        val strip = stripImage
        val icon = BitmapFactory.decodeResource(resources, R.drawable.default_pass_icon)
        val front = frontImage
        val back = backImage
        val validationUpdate = validateInputs(primary.value, primary.label, logoText.value, !logoText.isDisplayed())
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())

        validationUpdate
            .flatMap { _ ->
                RxBus.post(MenuEvent.OpenedEvent)
                RxBus.post(MenuEvent.CountEvent(6))

                PassWalletApplication.instance.importPassRepository?.createAndImportPass(
                    barcodeEncoder,
                    icon,
                    logo,
                    logo,
                    strip,
                    strip,
                    front,
                    back,
                    backgroundColor,
                    accentColor,
                    foregroundColor,
                    passFolder,
                    fieldData,
                    previousPass.get()
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                GeneralConstructorFragmentCreateAndImportPassDisposableClosure2(this),
                GeneralConstructorFragmentCreateAndImportPassDisposableClosure3(this)
            )
            .also {
                disposables.add(it)
            }
    }

    /**
     * Sizes the view before loading. A square bitmap gets a side of bitmap width − 64dp, e.g. 600
     * px at density 3 gives 408. Any other shape gets Settings' screen width less 64dp, at the
     * bitmap's height. Glide then renders at the view's current width and height.
     */
    internal fun loadBarcodePreview(bitmap: Bitmap, view: ImageView) {
        val margin = 64
        if (bitmap.width == bitmap.height) {
            val size = bitmap.width - view.context.dpToPx(margin).toInt()
            view.setSize(size, size)
        } else {
            val width = Settings.getInstance().screenWidth
            view.setSize(width - view.context.dpToPx(margin).toInt(), bitmap.height)
        }
        requestManager.load(bitmap)
            .override(view.width, view.height)
            .centerCrop()
            .apply(RequestOptions.bitmapTransform(RoundedCorners(1)))
            .into(view)
    }

    /**
     * Frames a photo at card width and half the card height. Glide renders it at card width by a
     * third of the card height times 0.63084114, with 40 px rounded corners. Example: a 984×1446
     * card gives a 984×723 frame and a 984×304 render.
     */
    fun loadImageScaled(bitmap: Bitmap, container: ImageView) {
        container.setSize(sizeBitmap.first, sizeBitmap.second / 2)
        requestManager.load(bitmap)
            .override(sizeBitmap.first, ((sizeBitmap.second / 3) * 0.63084114f).toInt())
            .centerCrop()
            .apply(RequestOptions.bitmapTransform(RoundedCorners(40)))
            .into(container)
    }

    /**
     * Loads the bitmap center-cropped; a null bitmap leaves the view untouched.
     */
    fun loadImageInto(bitmap: Bitmap?, container: ImageView) {
        if (bitmap != null) {
            requestManager.asBitmap().centerCrop().load(bitmap).into(container)
        }
    }

    /**
     * The logo width is a third of topConstraint's width for logos less than 2.5 times as wide as
     * tall, and half of it otherwise; the height is kept. Example: with topConstraint 984 px wide,
     * that gives 328 or 492.
     */
    fun loadLogoImage(bitmap: Bitmap, container: ImageView) {
        if ((bitmap.width.toFloat() / bitmap.height) < 2.5f) {
            container.setSize(topConstraint.width / 3, container.height)
        } else {
            container.setSize(topConstraint.width / 2, container.height)
        }
        requestManager.asBitmap()
            .centerCrop()
            .apply(RequestOptions.bitmapTransform(RoundedCorners(1)))
            .load(bitmap)
            .into(container)
    }

    /**
     * Computes the strip's dominant color on the computation scheduler and tints the primary value
     * and label with ColorHelper's blend of it. On failure the trace is printed and nothing is
     * tinted.
     */
    @SuppressLint("CheckResult")
    fun applyStripColor(image: Bitmap) {
        Single.fromCallable {
            DominantColor.dominantColor(image)
        }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { color, throwable ->
                if (throwable != null) {
                    throwable.printStackTrace()
                }

                color?.let {
                    primary.setValueTextColor(ColorHelper.blend(it))
                    primary.setLabelTextColor(ColorHelper.blend(it))
                }
            }
    }

    /**
     * Renders the barcode with the current card state through createBarcodePreview and shows it in
     * barcodeButton via loadBarcodePreview. Like generatePreview, it stores the returned folder
     * and reports errors, and does nothing when the repository is null.
     */
    fun updateBarcodePreview(encoder: BarcodeEncoder) {
        val logo = logoImage
        val strip = stripImage

        PassWalletApplication.instance.importPassRepository
            ?.createBarcodePreview(
                encoder,
                logo,
                logo,
                strip,
                backgroundColor,
                accentColor,
                foregroundColor,
                fieldData,
                passFolder
            )
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { pair, throwable ->
                if (throwable == null) {
                    loadBarcodePreview(pair.first, barcodeButton)
                    passFolder = pair.second
                } else {
                    CrashReporter.report(throwable)
                }
            }?.addTo(disposables)
    }

    /**
     * Receives results from the photo picker, both edit dialogs and the scanner. Each branch
     * ignores a result that is not OK or has no data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            LOAD_CARD_IMAGES -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    data.extras?.let { extras ->
                        val front = extras.getParcelable<Bitmap>(ConstructorPassFragment.frontStringKey)
                        // Photos are replaced even when absent from the result, so a missing front
                        // clears an earlier front photo.
                        frontImage = front
                        if (front != null) {
                            frontImageView.setVisible(true)
                            loadImageScaled(front, frontImageView.imageView)
                            ViewUtils.fadeIn(frontImageView)
                        }

                        val back = extras.getParcelable<Bitmap>(ConstructorPassFragment.backStringKey)
                        backImage = back
                        if (back != null) {
                            backImageView.setVisible(true)
                            loadImageScaled(back, backImageView.imageView)
                            ViewUtils.fadeIn(backImageView)
                        }

                        attachButton.setVisible(!frontImageView.isDisplayed() || !backImageView.isDisplayed())
                    }
                }
            }
            EDIT_FIELD -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    data.extras?.let { extras ->
                        val mapValues = extras.getSerializable("KEY_DATA") as Map<String, Map<String, String>>
                        val key = mapValues["key"] as String
                        mapValues["data"]?.get("label") as String
                        val value = mapValues["data"]?.get("value") as String
                        // Blank logo text is set as null rather than kept as whitespace.
                        if (key == logoText.id.toString()) {
                            if (!value.isBlank()) {
                                logoText.setValueText(value)
                            } else {
                                logoText.setValueText(null)
                            }
                        } else if (key == headerFirst.id.toString()) {
                            headerFirst.setValueText(mapValues["data"]?.get("value"))
                            headerFirst.setLabelText(mapValues["data"]?.get("label"))
                            // Filling the first header with both label and value reveals the
                            // second header when it is GONE. The secondary and auxiliary pairs
                            // below do the same, but check for INVISIBLE.
                            if (headerSecond.visibility == View.GONE && headerFirst.value.isNotEmpty() && headerFirst.label.isNotEmpty()) {
                                headerSecond.slideAnimate(SlideDirection.UP, SlideType.SHOW)
                            }
                        } else if (key == headerSecond.id.toString()) {
                            headerSecond.setValueText(mapValues["data"]?.get("value"))
                            headerSecond.setLabelText(mapValues["data"]?.get("label"))
                        } else if (key == primary.id.toString()) {
                            primary.setValueText(mapValues["data"]?.get("value"))
                            primary.setLabelText(mapValues["data"]?.get("label"))
                        } else if (key == secondaryFirst.id.toString()) {
                            secondaryFirst.setValueText(mapValues["data"]?.get("value"))
                            secondaryFirst.setLabelText(mapValues["data"]?.get("label"))
                            if (secondarySecond.visibility == View.INVISIBLE && secondaryFirst.value.isNotEmpty() && secondaryFirst.label.isNotEmpty()) {
                                secondarySecond.slideAnimate(SlideDirection.UP, SlideType.SHOW)
                            }
                        } else if (key == secondarySecond.id.toString()) {
                            secondarySecond.setValueText(mapValues["data"]?.get("value"))
                            secondarySecond.setLabelText(mapValues["data"]?.get("label"))
                        } else if (key == auxiliaryFirst.id.toString()) {
                            auxiliaryFirst.setValueText(mapValues["data"]?.get("value"))
                            auxiliaryFirst.setLabelText(mapValues["data"]?.get("label"))
                            if (auxiliarySecond.visibility == View.INVISIBLE && auxiliaryFirst.value.isNotEmpty() && auxiliaryFirst.label.isNotEmpty()) {
                                auxiliarySecond.slideAnimate(SlideDirection.UP, SlideType.SHOW)
                            }
                        } else if (key == auxiliarySecond.id.toString()) {
                            auxiliarySecond.setValueText(mapValues["data"]?.get("value"))
                            auxiliarySecond.setLabelText(mapValues["data"]?.get("label"))
                        }

                        // Stored and re-rendered after the view update so fieldData and the
                        // preview match the edit.
                        storeFieldData(mapValues)

                        generatePreview()
                    }
                }
            }
            LOAD_BACK_FIELD -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    data.extras?.let { extras ->
                        val mapValues = extras.getSerializable("KEY_DATA") as Map<String, Map<String, String>>
                        mapValues["key"] as String
                        val label = mapValues["data"]?.get("label") as String
                        val value = mapValues["data"]?.get("value") as String

                        backFieldView.setValueText(value)
                        backFieldView.setLabelText(label)

                        // Unlike loadPass, visibility here depends on the value alone, so a back
                        // field with only a label is hidden and the add button shown.
                        if (!value.isBlank()) {
                            backFieldView.setVisible(true)
                            editBackFieldButton.setVisible(false)
                            backFieldView.setOnClickListener {
                                showBackFieldDialog()
                            }
                        } else {
                            backFieldView.setVisible(false)
                            editBackFieldButton.setVisible(true)
                        }

                        storeFieldData(mapValues)

                        generatePreview()
                    }
                }
            }
            SCAN_BARCODE -> {
                // A cancelled or empty scan returns without touching the current barcode.
                if (resultCode != Activity.RESULT_OK || data == null) {
                    return
                }
                // Success installs a new encoder and refreshes the barcode preview. Missing
                // scanning services show a toast. Any other result is ignored.
                when (val result = ConstructorScanFragment.getResult(data)) {
                    is ScanResult.Success -> {
                        val encoder = BarcodeEncoder(result.value, result.format)
                        barcodeEncoder = encoder
                        updateBarcodePreview(encoder)

                        Log.d(
                            "devcpp",
                            "Scan Result value -> ${result.value} format: ${result.format}"
                        )
                    }

                    is ScanResult.NoGoogleApi,
                    is ScanResult.NoVisionApi,
                    is ScanResult.NoVisionApiLowStorage -> {
                        val message = getString(R.string.unable_to_scan_pass)
                        activity?.let {
                            SafeToast.makeText(it, message, Toast.LENGTH_LONG).apply { show() }
                        }
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * The launcher is registered here because the Activity Result API needs registration before
     * the fragment is started. Logo and strip picks share it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerActivity = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.data?.let { uri ->
                    if (pickLogo) {
                        // The bitmap is loaded through CropImageFragment.loadBitmap. A missing
                        // context or failed load leaves logoImage null, and the view updates below
                        // are skipped.
                        logoImage = context?.contentResolver?.let { CropImageFragment.loadBitmap(it, uri) }

                        // The preview is rendered before the views change. Wide logos hide the
                        // logo text here in the same way as in loadPass.
                        generatePreview()

                        logoImage?.let {
                            logoImageView.setVisible(true)
                            loadLogoImage(it, logoImageView)
                            logoButton.visibility = View.GONE
                            hasLogoImage = true

                            logoImageView.setOnClickListener {
                                pickLogo = true
                                safHelper.openPicker(registerActivity)
                            }

                            logoText.setVisible((it.width.toFloat() / it.height) < 2.5f)

                            if (!logoText.isDisplayed()) {
                                logoText.setValueText(null)
                                fieldData.remove(CustomPass.TypeField.LOGO_TEXT.label)
                            }
                        }
                    } else {
                        // On a strip pick the button is hidden and the frame becomes the new tap
                        // target even if loading fails. A loaded strip also tints the primary
                        // field.
                        stripImage = context?.contentResolver?.let { CropImageFragment.loadBitmap(it, uri) }
                        hasStripImage = true

                        stripButton.visibility = View.GONE
                        stripFrame.setOnClickListener {
                            pickLogo = false
                            safHelper.openPicker(registerActivity)
                        }

                        stripImage?.let {
                            loadImageInto(it, stripImageView)
                            applyStripColor(it)
                        }
                        generatePreview()
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Made along with the view so the listeners set up in onViewCreated can use it.
        safHelper = SafHelper()
        return inflater.inflate(R.layout.fragment_general_constructor, container, false)
    }

    /**
     * Order matters here. Sizes, requestManager and resourceProvider are set before setListeners
     * and loadPass, which use them. Colors are reset to defaults so loadPass can replace them, and
     * applyTextColors runs after loadPass so whichever colors are current get applied. Returns
     * early without a context.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = context ?: return

        initPassbook()

        accentColor = context.theme.resolveThemeAttributeData(R.attr.colorAccent)
        backgroundColor = DEFAULT_BACKGROUND_COLOR
        foregroundColor = DEFAULT_FOREGROUND_COLOR
        // Height left for the card: screen height minus the bottom menu, the advert area and 24dp.
        val sizes = computeCardSize(
            context,
            (context.screenHeight()
                - resources.getDimensionPixelSize(R.dimen.bottom_menu_height)
                - resources.getDimensionPixelSize(R.dimen.advert_height_dip)
                - context.dpToPx(24)).toInt()
        )

        // The preview starts transparent; the Preview action fades it in.
        previewImageView.alpha = 0f
        requestManager = Glide.with(this)
        resourceProvider = ValidationMessages(context)

        // The strip area is 40% as tall as the card is wide: a 984 px wide card gives a strip area
        // 393 px tall.
        stripSize.setSize(sizes.first, (sizes.first.toDouble() * 0.4).toInt())
        // The card view is 3dp shorter than the preview's full height.
        viewCard.setSize(sizes.first, sizes.second - context.dpToPx(3).toInt())
        previewImageView.setSize(sizes.first, sizes.second)

        sizeBitmap = sizes

        setListeners()
        setupImageClicks()
        loadPass()
        applyTextColors(foregroundColor, accentColor, backgroundColor)

        // An encoder from newInstance or loadPass is rendered straight away.
        barcodeEncoder?.let {
            updateBarcodePreview(it)
        }
    }

    override fun onStart() {
        super.onStart()
        // progressView listens only while the fragment is started; onStop unsubscribes it.
        progressView.subscribe()
    }

    override fun onStop() {
        super.onStop()
        progressView.unsubscribe()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes of any pending preview, validation or creation subscriptions still held in
        // disposables.
        disposables.clear()
    }

    /**
     * On a grant, continues the action that asked. Storage opens the picker for whichever image
     * pickLogo names. Camera opens the photo picker or runs the barcode closure, depending on the
     * request code.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            REQUEST_STORAGE_PERMISSIONS_FOR_IMPORT -> {
                val analyticsControl = Settings.getInstance().isStoragePermissionHelp

                if (allGranted(grantResults)) {
                    safHelper.openPicker(registerActivity)
                } else if (!shouldShowRationale(storagePermissions()) && !analyticsControl) {
                    Settings.getInstance().isStoragePermissionHelp = true
                }
            }
            REQUEST_CAMERA_PERMISSIONS, REQUEST_CAMERA_PERMISSIONS_FOR_BARCODE -> {
                val analyticsControl = Settings.getInstance().isCameraPermissionHelp

                if (allGranted(grantResults)) {
                    if (requestCode == REQUEST_CAMERA_PERMISSIONS) openPassPicker()
                    else GeneralConstructorFragmentSetListenersClosure14x1(this).invoke()
                } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) && !analyticsControl) {
                    Settings.getInstance().isCameraPermissionHelp = true
                }
            }
        }
    }

    companion object {
        /**
         * Values are set on fields, not in the arguments bundle. A barcode is preset only when
         * barcodeData is non-null; otherwise barcodeFormat is ignored.
         */
        fun newInstance(barcodeData: String?, barcodeFormat: Int, pass: SdkPass?): GeneralConstructorFragment {
            val fragment = GeneralConstructorFragment()
            pass?.run {
                fragment.sdkPass = this
            }
            barcodeData?.run {
                fragment.barcodeEncoder = BarcodeEncoder(barcodeData, barcodeFormat)
            }

            return fragment
        }
    }
}
