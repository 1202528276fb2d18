/*
 * Builds and posts Android notifications for passes: beacon and relevance alerts with a big
 * picture, pass-change alerts, an ongoing progress notification with a custom layout, and plain
 * message notifications. Beacon and relevance calls put the pass into a Bundle, wrap it in a
 * dismiss broadcast, and then go through postPassNotification, the overridable buildNotification
 * and NotificationService.postNotification. Progress goes from setProgress to showProgress, and
 * once progress equals its maximum the ongoing notification is replaced by a message posted with
 * id 4. Messages with id 4 are merged into one inbox-style stacked notification. Stacked
 * notifications live in a companion-level map that all instances share and that is written to a
 * private file after each change.
 */
package com.garvarix.passwallet.notification.local

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import app.canvas.AndroidBitmap
import app.crypto.EncryptionEngine
import errors.ErrorLog
import uk.co.obvetia.ravlib.platform.ui.AppContext
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.dataobjects.Pass
import com.garvarix.passwallet.notification.NotificationActionReceiver
import com.garvarix.passwallet.notification.NotificationService
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.sdk.datatype.Beacon2
import com.garvarix.passwallet.ui.main.MainActivity
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * iconResId is the small icon for progress, message and pass-change notifications; pass header and
 * beacon notifications pass their own icon into postPassNotification instead.
 */
open class PassNotificationBase(private val iconResId: Int) {

	/**
	 * Captured once at construction and reused for every PendingIntent this instance creates.
	 */
	private val context: Context = AppContext.getContext()
	/**
	 * The ongoing progress notification, built lazily on the first showProgress call and then
	 * reused so later calls only swap its content view.
	 */
	private var notification : Notification? = null
	private val defaultIcon: Bitmap

	private var progressMax: Int = 0
	private var progress: Int = 0
	/**
	 * Id under which the progress notification is posted, cancelled and given its cancel-button
	 * broadcast.
	 */
	private var notificationId = 0
	private var cancellable :Boolean = false

	/**
	 * The channel is created before anything can be posted, because every builder here targets the
	 * "PassWallet" channel; ensureMap makes the shared stacked map usable from the start.
	 */
	init {
		defaultIcon = BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher)
		createNotificationChannel()
		ensureMap()
	}


	/**
	 * The bundle travels with the dismiss broadcast so the receiver knows which pass and beacon
	 * UUID were dismissed. The notification id is also the PendingIntent request code, so each id
	 * gets its own dismiss intent.
	 */
	private fun showPassHeaderiBeaconNotification(
		pass: SdkPass?,
		id: Int,
		title: String?,
		beaconUuid: String?,
		major: Int,
		minor: Int
	) {
		if (pass == null) {
			ErrorLog.log(
				"PassNotificationBase - showPassHeaderiBeaconNotificationJellyBeanPlus",
				"Unable to show notification for null pass",
				TAG
			)
			return
		}

		val bundle = Bundle()
		bundle.putParcelable("pass", pass)
		bundle.putString("beacon", beaconUuid)
		postPassNotification(
			R.drawable.status_ibeacon,
			createBroadcastIntent(
				this.context,
				"com.garvarix.passwallet.IBEACON_NOTIFICATION_DISMISSED", bundle, id
			),
			NotificationService.EReason.EPassBeacon,
			pass,
			id,
			false,
			title
		)
	}

	/**
	 * Returns without posting when the pass has no logo image. Otherwise it uses the decrypted
	 * icon as the large icon, scales the logo to the notification height for the big picture, and
	 * then attaches the open and dismiss intents. scaleBitmap recycles pass.logoImage, so that
	 * bitmap must not be drawn again after this call.
	 */
	private fun postPassNotification(
		iconResId: Int,
		dismissIntent: PendingIntent?,
		reason: NotificationService.EReason,
		pass: SdkPass,
		id: Int,
		noTicker: Boolean,
		text: String?
	) {
		val context = AppContext.getContext()
		val colorBitmap = loadImage(pass.iconPath)
		// A null text becomes an empty content line rather than a missing one.
		val title = text ?: ""
		val displayName = pass.displayName ?: ""
		val frontGraphic: Bitmap? = pass.logoImage
		if (frontGraphic == null) {
			ErrorLog.log(
				"PassNotificationBase - showPassHeaderiBeaconNotificationJellyBeanPlus",
				"Unable to show notification for pass $displayName as has no front graphic",
				TAG
			)
			return
		}

		val builder = NotificationCompat.Builder(context, "PassWallet")
			.setContentTitle(displayName).setContentText(title)
			.setSmallIcon(iconResId)
			.setWhen(System.currentTimeMillis())

		if (colorBitmap != null && colorBitmap.nativeBitmap != null) {
			builder.setLargeIcon(colorBitmap.nativeBitmap as Bitmap)
		}

		// getDimension returns pixels as a float; toInt truncates, so 96.7 becomes 96.
		val maxVal = context.resources.getDimension(R.dimen.notification_max_height).toInt()
		val scaledFrontGraphic = scaleBitmap(frontGraphic, maxVal)

		var notification = buildNotification(builder, displayName, title, scaledFrontGraphic)

		if (!noTicker)
			notification.tickerText = null

		val mNotificationPendingIntent: PendingIntent?
		mNotificationPendingIntent = createContentIntent(this.context, pass, id)
		notification.contentIntent = mNotificationPendingIntent
		notification.deleteIntent = dismissIntent

		NotificationService.postNotification(id, notification, false, reason)
	}

	/**
	 * Every exception from reading the beacon or posting is printed and swallowed, so a failing
	 * beacon never reaches the caller.
	 */
	fun showBeaconNotification(aPass: SdkPass, beacon: Beacon2, notificationId: Int) {
		try {
			val firstLine = beacon.relevantText
			val proximityUuid: String = beacon.proximityUUID
			val major: Int = beacon.major
			val minor: Int = beacon.minor
			showPassHeaderiBeaconNotification(aPass, notificationId, firstLine, proximityUuid, major, minor)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * Completion is checked first. Before setProgress is ever called, progress and progressMax are
	 * both 0, so the first call takes this branch. That branch dismisses the ongoing notification
	 * and posts id 4, which adds title as ticker, detailTitle as line title and info as body to
	 * the stacked notification.
	 */
	fun showProgress(title: String?, detailTitle: String, info: String? = null) {
		if (progress == progressMax) {
			NotificationService.cancelAndDismiss(notificationId, true)
			postNotification(title, detailTitle, info, 4)
			return
		}

		// The title and ongoing flag are set only here. A title passed on later calls is ignored
		// until the notification is reset to null.
		if (notification == null) {
			val builder: NotificationCompat.Builder = NotificationCompat.Builder(
				AppContext.getContext(),
				"PassWallet"
			)
				.setSmallIcon(iconResId)
				.setContentTitle(title)
				.setOngoing(true)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
			notification = builder.build()
		}

		if (notification == null)
			return

		// A fresh RemoteViews is built on every call. With progressMax 10 and progress 3, for
		// example, the bar shows 3 of 10.
		val notificationLayout =
			RemoteViews(AppContext.getContext().packageName, R.layout.notification_progress)
		notificationLayout.setProgressBar(R.id.progress_bar, progressMax, progress, false)
		notificationLayout.setTextViewText(R.id.title, detailTitle)
		notificationLayout.setImageViewBitmap(R.id.progress_image, defaultIcon)

		// FLAG_CANCEL_CURRENT discards any earlier cancel PendingIntent for this id, so the button
		// always carries the newest intent.
		if (cancellable) {
			notificationLayout.setViewVisibility(R.id.cancel, View.VISIBLE)


			val cancelIntent = NotificationActionReceiver.Companion.createCancelIntent(
				AppContext.getContext(),
				notificationId
			)

			notificationLayout.setOnClickPendingIntent(
				R.id.cancel,
				PendingIntent.getBroadcast(
					this.context,
					notificationId,
					cancelIntent,
					PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
				)
			)
		}

		notificationLayout.setViewVisibility(R.id.progress_bar, View.VISIBLE)
		notification!!.contentView = notificationLayout
		// The fixed request code 1 means every progress notification shares one open-app
		// PendingIntent.
		val intent = MainActivity.createIntent(this.context, null)
		notification!!.contentIntent = PendingIntent.getActivity(
			this.context,
			1,
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
		)
		NotificationService.notifyNotification(notificationId, notification!!, true)

		if (progress == progressMax)
			notification = null
	}

	/**
	 * Stores the values before redrawing, because showProgress reads the fields. The title is
	 * null, so a notification first built from here has no title.
	 */
	fun setProgress(aDetailTitle: String, progress: Int, max: Int) {
		this.progress = progress
		this.progressMax = max
		this.showProgress(null, aDetailTitle)
	}

	/**
	 * Overridable hook that picks the expanded style. By default the pass name becomes the big
	 * title and the text becomes the summary under the picture.
	 */
	open fun buildNotification(
		builder: NotificationCompat.Builder,
		headerTitle: String?,
		headerSummary: String?,
		frontGraphic: Bitmap?
	): Notification {
		return buildBigPictureNotification(headerTitle, headerSummary, builder, frontGraphic)
	}

	fun hideNotification(id: Int) {
		NotificationService.cancelAndDismiss(id, false)
	}

	/**
	 * Calls cancelAndDismiss for the same id twice, first with true via showNotification and then
	 * with false via hideNotification.
	 */
	fun flashNotification(id: Int) {
		this.showNotification(id)
		this.hideNotification(
			id
		)
	}

	fun showNotification(id: Int) {
		NotificationService.cancelAndDismiss(id, true)
	}

	/**
	 * CLEAR_TOP brings an existing MainActivity forward instead of stacking a new one. Because of
	 * FLAG_UPDATE_CURRENT, a later call with the same id replaces the extras of the earlier
	 * PendingIntent.
	 */
	fun createContentIntent(context: Context, pass: SdkPass, notificationId: Int): PendingIntent {
		val intent = MainActivity.createIntent(context, pass.typeCode)
		intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
		return PendingIntent.getActivity(
			context,
			notificationId,
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
		)
	}

	/**
	 * The explicit component routes the broadcast only to NotificationActionReceiver.
	 * PendingIntents that share a request code and action are matched, and FLAG_UPDATE_CURRENT
	 * makes the latest bundle win.
	 */
	fun createBroadcastIntent(
		context: Context,
		action: String,
		bundle: Bundle,
		notificationId: Int
	): PendingIntent {
		val intent = Intent(context, NotificationActionReceiver::class.java)
		intent.action = action
		intent.putExtras(bundle)
		return PendingIntent.getBroadcast(
			context,
			notificationId,
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
		)
	}

	/**
	 * Sets the style on the caller's builder and builds it. Null titles leave the style's defaults
	 * in place.
	 */
	fun buildBigPictureNotification(
		bigContentTitle: String?,
		summaryText: String?,
		builder: NotificationCompat.Builder,
		bigPicture: Bitmap?
	): Notification {
		val style = NotificationCompat.BigPictureStyle()
			.bigPicture(bigPicture)
		if (bigContentTitle != null)
			style.setBigContentTitle(bigContentTitle)
		if (summaryText != null)
			style.setSummaryText(summaryText)
		builder.setStyle(style)
		return builder.build()
	}

	/**
	 * Follows the same pattern as the big picture builder, but with expandable text instead of an
	 * image.
	 */
	fun buildBigTextNotification(
		builder: NotificationCompat.Builder,
		bigContentTitle: String?,
		bigText: String?
	): Notification {
		val style = NotificationCompat.BigTextStyle()
		if (bigContentTitle != null)
			style.setBigContentTitle(bigContentTitle)
		if (bigText != null)
			style.bigText(bigText)
		builder.setStyle(style)
		return builder.build()
	}

	/**
	 * A null or empty path returns null without asking EncryptionEngine for a bitmap.
	 */
	fun loadImage(path: String?): AndroidBitmap? {
		return when {
			path == null || path.isEmpty() -> null
			else -> EncryptionEngine.getBitmap(path)
		}
	}

	// Draws the image onto a canvas of the given height and recycles the source bitmap
	fun scaleBitmap(image: Bitmap, maxHeight: Int): Bitmap {
		// The new bitmap keeps the source width and takes maxHeight as its height.
		val scaled = AndroidBitmap(image.width, maxHeight)
		scaled.setBitmapPixels(image, 0, 0)
		// Recycling happens only after the pixels are copied; from then on the caller's bitmap
		// cannot be drawn.
		image.recycle()
		return scaled.nativeBitmap as Bitmap
	}

	/**
	 * Recreates the shared map if it is null, so the lookup has a map to read.
	 */
	private fun getStackedNotification(aId: Int): StackedNotification? {
		if (stackedNotifications == null)
			ensureMap()
		return stackedNotifications?.get(aId)
	}

	/**
	 * Persists the whole map after each insert, so the file follows every change.
	 */
	private fun putStackedNotification(el: StackedNotification) {
		stackedNotifications?.put(el.notId, el)
		saveNotifications()
	}


	/**
	 * Serializable so the whole map can be written with ObjectOutputStream. Holds what is needed
	 * to rebuild one stacked notification.
	 */
	class StackedNotification(val notId: Int) : Serializable {
		var tickerText: String? = null
		var whenTime: Long = 0
		var iconResId: Int = 0
		var expandedTitle: String = ""
		var summaryText: CharSequence = ""

		/**
		 * The fixed serialVersionUID keeps files written earlier readable after the class changes
		 * in compatible ways.
		 */
		class Data(val title: String, val body: String) : Serializable {
			companion object {
				private const val serialVersionUID: Long = 612946754791049705
			}
		}

		val lines: ArrayList<Data>

		/**
		 * An index outside the list returns a single space instead of throwing; for example, index
		 * 0 on an empty list gives " ".
		 */
		fun getLineBody(i: Int): String {
			return if (i < 0 || i >= lines.size) " " else lines[i].body
		}

		fun getLineTitle(i: Int): String {
			return if (i < 0 || i >= lines.size) " " else lines[i].title
		}

		fun addLine(aTitle: String, aBody: String?) {
			lines.add(0, Data(aTitle, aBody ?: ""))
		}

		init {
			lines = ArrayList()
		}
	}

	fun setCancellable(value: Boolean) {
		cancellable = value
	}

	/**
	 * For id 4, title becomes the ticker, aDetailTitle the line title and message the line body of
	 * the stacked notification. Any other id gets a single message notification that replaces the
	 * one already posted under that id.
	 */
	fun postNotification(title: String?, aDetailTitle: String, message: String?, id: Int) {
		// Id 4 collects messages into one stacked notification
		if (id == 4) {
			var expandable = getStackedNotification(id)
			expandable = addStackedNotification(
				title,
				aDetailTitle,
				message,
				id,
				iconResId,
				expandable
			)
			putStackedNotification(expandable)
		} else {
			buildMessageNotification(title, aDetailTitle, message, id, iconResId, true)
		}
	}

	fun showPassChangeNotification(
		aDetailTitle: String,
		aDetailText: String,
		aPass: Pass,
		notificationLink: String?
	) {
		Log.i("FCMIntentService", "showPassChangeNotification: $aDetailTitle $aDetailText")
		// The id combines the pass hash with the text hash, and Int overflow wraps. A pass hash of
		// 100 and a text hash of 5 give id 105.
		val notificationId = aPass.computeHash() + aDetailText.hashCode()
		// Skips posting while the same change for the same pass is still showing.
		if (NotificationService.findActiveNotification(notificationId) != null) {
			return
		}
		val `when` = System.currentTimeMillis()
		val largeImage = EncryptionEngine.getBitmap(aPass.generatedUpdatePath)
		val builder: NotificationCompat.Builder = NotificationCompat.Builder(
			AppContext.getContext(),
			"PassWallet"
		)
			.setContentTitle(aDetailTitle)
			.setContentText(aDetailText)
			.setSmallIcon(iconResId)
			.setWhen(`when`)
			.setAutoCancel(true)
			.setPriority(NotificationCompat.PRIORITY_DEFAULT)
		if (largeImage != null && largeImage.nativeBitmap != null) builder.setLargeIcon(largeImage.nativeBitmap as Bitmap)
		// Called only for its effect on the builder's style; the Notification it returns is
		// discarded and the builder is built again below.
		buildNotification(builder, aDetailTitle, aDetailText, null)
		val notification = builder.build()
		val intent: Intent = MainActivity.createIntent(
			this.context,
			aPass.computeHash(),
			notificationLink = notificationLink
		)
		intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
		// The request code is the pass hash, so all changes to one pass share this PendingIntent,
		// and FLAG_UPDATE_CURRENT gives it the newest notificationLink.
		notification.contentIntent = PendingIntent.getActivity(
			this.context,
			aPass.computeHash(), intent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
		)
		NotificationService.notifyNotification(notificationId, notification, false)
	}

	/**
	 * showDropDown is passed on as locationBased. Exceptions are logged with the pass name, or
	 * "null", and are not rethrown.
	 */
	fun showPassHeaderNotification(
		pass: SdkPass?,
		notificationId: Int,
		noTicker: Boolean,
		showDropDown: Boolean,
		text: String?
	) {
		try {
			showPassMostRelevantNotification(
				pass,
				notificationId,
				noTicker,
				showDropDown,
				text
			)
		} catch (e: Exception) {
			e.printStackTrace()
			ErrorLog.log(
				"PassNotificationBase - showPassHeaderNotification",
				"showPassHeaderNotification error for pass " + (if (pass == null) "null" else pass.displayName) +
						" exception " + e.message,
				TAG
			)
		}
	}

	/**
	 * A null pass returns silently. locationBased picks the geofence or time status icon and is
	 * also put in the bundle for the dismiss receiver.
	 */
	private fun showPassMostRelevantNotification(
		pass: SdkPass?,
		notificationId: Int,
		noTicker: Boolean,
		locationBased: Boolean,
		text: String?
	) {
		if (pass == null) return
		val iconResId = if (locationBased) R.drawable.status_geofence else R.drawable.status_time
		val bundle = Bundle()
		bundle.putParcelable("pass", pass)
		bundle.putBoolean("locationBased", locationBased)
		val intent = this.createBroadcastIntent(
			this.context,
			"com.garvarix.passwallet.NOTIFICATION_DISMISSED", bundle, notificationId
		)
		this.postPassNotification(
			iconResId,
			intent,
			NotificationService.EReason.EPassMostRelevant,
			pass,
			notificationId,
			noTicker,
			text
		)
	}

	/**
	 * Members here are shared by every instance, and stackedNotifications especially.
	 */
	companion object {

		private const val TAG = "PassNotificationBase"

		/**
		 * The channel id must match the "PassWallet" id used by each builder. Creating a channel
		 * again with an existing id does not reset its importance, so calling this from every
		 * constructor is harmless.
		 */
		fun createNotificationChannel() {
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				val name = "PassWallet"
				val descriptionText = "PassWallet"
				val importance = NotificationManager.IMPORTANCE_HIGH
				val channel = NotificationChannel("PassWallet", name, importance).apply {
					description = descriptionText
					enableVibration(false)
				}
				// Register the channel with the system
				val notificationManager: NotificationManager? =
					AppContext.getContext().getSystemService(NotificationManager::class.java)
				notificationManager?.createNotificationChannel(channel)
			}
		}

		/**
		 * Maps notification id to its stacked notification. It stays null until ensureMap or
		 * setNotifications assigns it.
		 */
		private var stackedNotifications: HashMap<Int, StackedNotification>? = null
		fun getNotifications(): HashMap<Int, StackedNotification>? {
			return stackedNotifications
		}

		fun setNotifications(notifications: HashMap<Int, StackedNotification>) {
			stackedNotifications = notifications
		}

		private fun ensureMap() {
			if (PassNotificationBase.getNotifications() == null)
				PassNotificationBase.setNotifications(HashMap())
		}

		/**
		 * An id of -1 is ignored. Any other id is removed and the map is saved, even when the id
		 * was not present.
		 */
		fun removeStacked(notificationId: Int) {
			if (notificationId != -1) {
				if (PassNotificationBase.getNotifications() == null)
					PassNotificationBase.ensureMap()
				PassNotificationBase.getNotifications()?.remove(notificationId)
				PassNotificationBase.saveNotifications()
			}
		}

		/**
		 * Empties the shared map and saves it, so the file is emptied as well.
		 */
		fun clearAll(context: Context) {
			PassNotificationBase.ensureMap()
			PassNotificationBase.getNotifications()?.clear()
			PassNotificationBase.saveNotifications()
		}

		/**
		 * Writes the Int 1 before the map, so a reader must take them in that order. Mode 0
		 * overwrites the file. Failures are only printed, so memory and file can differ
		 * afterwards.
		 */
		private fun saveNotifications() {
			if (PassNotificationBase.getNotifications() != null) {
				try {
					val fos = AppContext.getContext().openFileOutput("NotiBase.dat", 0)
					val oos = ObjectOutputStream(fos)
					oos.writeObject(1)
					oos.writeObject(PassNotificationBase.getNotifications())
					oos.flush()
					oos.close()
				} catch (e: Exception) {
					e.printStackTrace()
				}
			}
		}

		/**
		 * Reposts every stored stacked notification. Because addTicker is true, no ticker is set.
		 */
		fun rebuildAll() {
			ensureMap()
			getNotifications()?.values?.forEach {
				buildStackedNotification(it, true).apply {
					NotificationService.notifyNotification(it.notId, this, false)
				}
			}
		}

		@Suppress("DEPRECATION")
		fun buildStackedNotification(
			aSn: StackedNotification,
			addTicker: Boolean
		): Notification {
			val app = AppContext.getContext()
			val res = app.resources
			val builder = NotificationCompat.Builder(AppContext.getContext(), "PassWallet")
				.setContentTitle(aSn.getLineTitle(0))
				.setWhen(aSn.whenTime)
				.setContentText(aSn.getLineBody(0))
				.setAutoCancel(true)
				.setLargeIcon(BitmapFactory.decodeResource(res, aSn.iconResId))
			if (!addTicker) {
				builder.setTicker(aSn.tickerText)
			}
			if (aSn.lines.size > 1) {
				builder.setNumber(aSn.lines.size)
			}
			builder.setSmallIcon(R.drawable.status_bar_icon)
			val result = applyInboxStyle(builder, aSn)
			result.deleteIntent = PendingIntent.getBroadcast(
				app,
				aSn.notId,
				NotificationActionReceiver.Companion.createDismissedIntent(app, aSn.notId),
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
			)
			return result
		}

		/**
		 * Fills the custom layout with the icon and text. The body view is made visible only for a
		 * non-empty description. When show is true, the old notification with this id is cancelled
		 * before the new one is posted.
		 */
		private fun buildMessageNotification(
			title: String?,
			text: String?,
			description: String?,
			id: Int,
			iconResId: Int,
			show: Boolean
		): Notification {
			val now = System.currentTimeMillis()
			val builder = NotificationCompat.Builder(AppContext.getContext(), "PassWallet")
				.setSmallIcon(iconResId)
				.setContentTitle(title)
				.setWhen(now)
				.setShowWhen(true)

			var notification = builder.build()
			val customNotification: RemoteViews = RemoteViews(
				AppContext.getContext().packageName,
				R.layout.notification_message
			)
			customNotification.setImageViewResource(R.id.image, iconResId)
			customNotification.setTextViewText(R.id.title, text)
			notification.contentView = customNotification
			val ctx = AppContext.getContext()
			// Request code 0 is shared by every message and stacked notification, so they all open
			// the same PendingIntent.
			notification.contentIntent = PendingIntent.getActivity(
				ctx,
				0,
				MainActivity.createIntent(ctx, null),
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
			)

			if (description != null && !description.isEmpty()) {
				customNotification.setViewVisibility(R.id.body, View.VISIBLE)
				customNotification.setTextViewText(R.id.body, description)
			}

			if (show) {
				NotificationService.cancelAndDismiss(id, false)
				NotificationService.notifyNotification(id, notification, false)
			}
			return notification
		}


		/**
		 * Creates a stacked notification with the app name and launcher icon when none exists,
		 * then adds the message and reposts it at once. A second message, for example, makes two
		 * lines, which switches it to inbox style with the number 2.
		 */
		fun addStackedNotification(
			ticker: String?,
			aDetailTitle: String,
			body: String?,
			notificationId: Int,
			iconResId: Int,
			expandable: StackedNotification?
		): StackedNotification {
			val now = System.currentTimeMillis()
			val pkgName =
				AppContext.getContext().resources.getString(R.string.app_name)
			val el = expandable ?: StackedNotification(notificationId).also {
				it.expandedTitle = pkgName
				it.iconResId = R.drawable.ic_launcher
			}
			el.tickerText = ticker
			el.whenTime = now
			el.addLine(aDetailTitle, body)
			el.summaryText = " "
			val notification = buildStackedNotification(el, false)
			val ctx = AppContext.getContext()
			notification.contentIntent = PendingIntent.getActivity(
				ctx,
				0,
				MainActivity.createIntent(ctx, null),
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
			)
			NotificationService.notifyNotification(notificationId, notification, false)
			return el
		}

		/**
		 * With fewer than two lines the notification is built plain. Otherwise each line becomes a
		 * bold title followed by its body, newest first.
		 */
		fun applyInboxStyle(
			builder: NotificationCompat.Builder,
			aSn: StackedNotification
		): Notification {
			if (aSn.lines.size < 2) {
				return builder.build()
			} else {
				val style = NotificationCompat.InboxStyle()
				style.setBigContentTitle(aSn.expandedTitle)
				style.setSummaryText(aSn.summaryText)
				for (i in 0 until aSn.lines.size) {
					val aTitle = aSn.getLineTitle(i)
					val llTitle = if (aTitle == null) "" else aSn.getLineTitle(i)
					val llBody = if (aSn.getLineBody(i) == null) "" else aSn.getLineBody(i)
					val line =
						Html.fromHtml("<b>$llTitle</b> $llBody")
					style.addLine(line)
				}
				builder.setStyle(style)
				return builder.build()
			}
		}
	}
}
