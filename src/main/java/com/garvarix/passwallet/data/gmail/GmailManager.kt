/*
 * Signs a user into Google with read-only Gmail access, then searches the mailbox for messages
 * carrying pkpass or pkpasses attachments and saves them into a cache folder that is handed to the
 * pass repository as a scan. Sign-in starts an activity whose result must come back through
 * handleSignInResult, which builds the Gmail service on an io thread and reports success or
 * failure to the sign-in callback. Only after that does loadNewMessages have a service to use: it
 * runs downloadAttachments in the background, which lists matching messages page by page and walks
 * each message's part tree recursively to write attachments. The per-account last import time in
 * Settings bounds the search, and syncRunning stops overlapping syncs.
 */
package com.garvarix.passwallet.data.gmail

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log
import android.widget.Toast
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.ui.main.menu.MenuEvent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.HttpRequest
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.HttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.gmail.Gmail
import com.google.api.services.gmail.model.Message
import com.google.api.services.gmail.model.MessagePart
import com.google.api.services.gmail.model.MessagePartBody
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import bus.RxBus
import app.logging.CrashReporter
import scan.ScanData
import app.canvas.ZipExtractor
import java.io.File
import java.io.FileOutputStream
import java.io.UnsupportedEncodingException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class GmailManager(val context: Context) {
    companion object {
        /**
         * Reassigned by every constructor call, so it holds the most recently created manager.
         */
        lateinit var instance: GmailManager
            private set

        /**
         * Shared by all instances and used by initService whenever a Gmail service is built.
         */
        var transport: HttpTransport = AndroidHttp.newCompatibleTransport()
    }

    /**
     * Receives true once the service is built, and false on sign-in failure or signOut.
     */
    private var signInCallback: ((Boolean) -> Unit)? = null
    var gmail: Gmail? = null
    var accountEmail: String? = null
    private var syncRunning = false

    init {
        instance = this
    }

    @SuppressLint("SimpleDateFormat")
    fun downloadAttachments(): String? {
        // With no signed-in service there is nothing to fetch; in loadNewMessages this null ends
        // in the error handler, because an RxJava 2 callable cannot emit null.
        val service = gmail ?: return null
        // Get the messages.
        val calendar: Calendar = Calendar.getInstance()
        // Zero means this account has never been imported.
        val last = Settings.getInstance().getLastImportGmailTime(accountEmail)
        if (last == 0L) {
            // A first import looks back three years from now.
            calendar.add(Calendar.YEAR, -3)
        } else {
            calendar.timeInMillis = last
        }
        val date: Date = calendar.time
        // The search only matches whole days, so messages from earlier on the day of the last
        // import come back again; the internalDate check below filters them out.
        val query = "has:attachment {filename:pkpass filename:pkpasses} after:${
            SimpleDateFormat(
                "yyyy/MM/dd"
            ).format(date)
        }"
        var result = service.users().messages().list("me").setQ(query).execute()
        val messages = mutableListOf<Message>()
        var pageToken: String? = null
        // Follows nextPageToken until the server stops returning one; a first page with no
        // messages leaves the list empty.
        while (result.messages != null) {
            messages.addAll(result.messages)
            if (result.nextPageToken != null) {
                pageToken = result.nextPageToken
                result =
                    service.users().messages().list("me").setQ(query).setPageToken(pageToken)
                        .execute()
            } else {
                break
            }
        }

        // Save the pkpass attachments in each message
        val messagesService = service.users().messages()
        val outDir =
            File(context.cacheDir, "gmail").apply { mkdir() }

        // Progress is reported as an opened event, then one count per message (index out of
        // total), then a closing value event with the same 71 used in each count.
        RxBus.post(MenuEvent.OpenedEvent)
        var syncFailed = false
        messages.forEachIndexed { index, currMessage ->
            RxBus.post(
                MenuEvent.LabelledCount(
                    index,
                    messages.size,
                    71
                )
            )
            try {
                val fullMessage = messagesService.get("me", currMessage.id).execute()
                // Messages with no payload or no parts have nothing to save and are skipped
                // without marking the sync as failed.
                if (fullMessage.payload == null || fullMessage.payload.parts == null)
                    return@forEachIndexed
                // internalDate is epoch milliseconds; anything at or before the last import was
                // already saved.
                val created = fullMessage.internalDate?.toLong()
                if (created != null && created <= last)
                    return@forEachIndexed

                val parts = fullMessage.payload.parts
                saveAttachmentParts(service, fullMessage, outDir, parts)
            } catch (ex: Exception) {
                // One failed message does not stop the loop, but it keeps the stored timestamp
                // unchanged so the next sync covers the same range again.
                syncFailed = true
                ex.printStackTrace()
                CrashReporter.recordException2(ex)
            }
        }

        RxBus.post(MenuEvent.ValueEvent(71))
        if (!syncFailed) {
            // The stored time is the moment the sync finished, not the date of the newest message.
            Settings.getInstance().setLastImportGmailTime(System.currentTimeMillis(), accountEmail)
        }

        // The directory URI is returned even when no attachment was written.
        return outDir.toURI().toString()
    }

    @SuppressLint("CheckResult")
    fun loadNewMessages(scanData: ScanData) {
        // Only one download may run at a time; a second request just shows a toast.
        if (syncRunning) {
            Toast.makeText(
                context,
                context.getString(R.string.sync_already_running),
                Toast.LENGTH_SHORT
            ).show()
            return;
        }
        syncRunning = true
        Observable.fromCallable { downloadAttachments() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Runs on the main thread once the files are written, passing the folder to the
                // repository as a scan result; syncRunning is cleared on both success and error.
                scanData.setUri(it!!)
                val repository = PassWalletApplication.instance.passRepository
                repository?.onScanResult(scanData)

                syncRunning = false
            }, {
                CrashReporter.recordException2(it)
                syncRunning = false
            })
    }

    fun launchSignInIntent(currentContext: Activity) {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope("https://www.googleapis.com/auth/gmail.readonly"))
            .build()

        val client: GoogleSignInClient = GoogleSignIn.getClient(currentContext, gso)

        // The calling activity receives the result under request code 7247 and must pass its data
        // to handleSignInResult.
        currentContext.startActivityForResult(client.signInIntent, 7247)
    }

    /** Builds the Gmail service in the background and reports the result to the sign-in callback.  */
    @SuppressLint("CheckResult")
    private fun getAndUseAuthTokenAsync(requestInitializer: HttpRequestInitializer) {
        // Building the service runs on an io thread, and the callback is invoked on the main
        // thread with initService's result.
        Observable.fromCallable {
            initService(requestInitializer)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                signInCallback?.invoke(it)
            }
    }

    fun signOutClient(currentContext: Context) {
        // Uses the same options as launchSignInIntent so the client matches the one that signed
        // in.
        val gso: GoogleSignInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(Scope("https://www.googleapis.com/auth/gmail.readonly"))
                .build()
        val client = GoogleSignIn.getClient(currentContext, gso)
        client.signOut()
    }

    private fun configureRequest(httpCredential: HttpRequestInitializer, request: HttpRequest) {
        // Let the wrapped initializer set up the request.
        httpCredential.initialize(request)

        // Set 10 second timeouts.
        request.setConnectTimeout(10_000)
        // The wrapped credential runs first so its setup is kept, and these timeouts are then
        // applied to every request.
        request.setReadTimeout(10_000)
    }

    /** Creates the Gmail service; returns false if that fails.  */
    private fun initService(requestInitializer: HttpRequestInitializer): Boolean {
        try {
            // Create a new authorized GmailClient service.
            val httpTransport: HttpTransport = transport
            val service = Gmail.Builder(
                httpTransport, GsonFactory(),
                requestInitializer
            ).build()
            // Stored for downloadAttachments; any exception while building leaves the previous
            // value untouched and yields false.
            gmail = service;
            return true
        } catch (userRecoverableException: Exception) {
            userRecoverableException.printStackTrace()
        }
        return false
    }

    private fun writeAttachment(
        attachPart: MessagePartBody,
        saveDir: File,
        filename: String
    ) {
        try {
            val attachData = attachPart.data
            // Undecodable data is skipped without writing a file.
            val file = decodeBase64Url(attachData) ?: return

            val fileInside = File(saveDir, filename)
            // The filename comes from the email, so a name that resolves outside saveDir, for
            // example one containing "../", is not written.
            if (!fileInside.canonicalPath.startsWith(saveDir.canonicalPath + File.separator)) {
                return
            }
            val stream = FileOutputStream(fileInside)
            stream.write(file)
            stream.close()
            if (filename.endsWith(".pkpasses")) {
                // A pkpasses bundle is written as-is and then extracted into the same folder
                // beside it.
                ZipExtractor().extract(fileInside.absolutePath, saveDir.absolutePath);
            }
        } catch (e: Exception) {
            CrashReporter.recordException2(e)
            e.printStackTrace()
        }
    }

    private fun decodeBase64Url(base64String: String): ByteArray? {
        return try {
            // Gmail returns URL-safe base64, so "-" and "_" are mapped back to "+" and "/" before
            // decoding; for example "a-_b" becomes "a+/b".
            Base64.decode(
                base64String.replace("-", "+")
                    .replace("_", "/")
                    .toByteArray(charset("UTF-8")), Base64.NO_PADDING
            )
        } catch (e: UnsupportedEncodingException) {
            null
        }
    }

    private fun saveAttachmentPart(
        service: Gmail,
        currMessage: Message,
        saveDir: File,
        part: MessagePart
    ) {
        if (part.filename != null && part.filename.isNotEmpty()) {
            // The extension match ignores case, so "TICKET.PKPASS" is fetched too.
            if (part.filename.endsWith(".pkpass", true)
                || part.filename.endsWith(".pkpasses", true)
            ) {
                // Attachment bytes are not inline in the message, so each one is fetched
                // separately by its id.
                val attachId: String = part.body.attachmentId
                val attachPart = service.users().messages().attachments()
                    .get("me", currMessage.id, attachId).execute()

                // Prefixing the current milliseconds keeps same-named attachments from different
                // messages apart, since they all share one folder.
                writeAttachment(
                    attachPart,
                    saveDir,
                    System.currentTimeMillis().toString() + "_" + part.filename
                )
                return
            }
        }
        // Parts that are not pass attachments may contain nested parts.
        if (part.parts != null && part.parts.isNotEmpty()) {
            saveAttachmentParts(service, currMessage, saveDir, part.parts)
        }
    }

    private fun saveAttachmentParts(
        service: Gmail,
        currMessage: Message,
        saveDir: File,
        parts: MutableList<MessagePart>
    ) {
        // Parts are handled in order, each one recursing through its own subparts.
        parts.forEach { part ->
            saveAttachmentPart(service, currMessage, saveDir, part)
        }
    }

    fun startSignIn(context: Activity) {
        launchSignInIntent(context)
    }

    fun handleSignInResult(context: Activity, completedTask: Intent?) {
        val task =
            GoogleSignIn.getSignedInAccountFromIntent(completedTask)
        // On success the account becomes an OAuth2 credential with the same read-only scope, and
        // the email is stored so the last import time is tracked per account.
        task
            .addOnSuccessListener { googleAccount ->
                val credential: GoogleAccountCredential =
                    GoogleAccountCredential.usingOAuth2(
                        context,
                        listOf("https://www.googleapis.com/auth/gmail.readonly")
                    )
                credential.setSelectedAccount(googleAccount.account)
                accountEmail = googleAccount.email
                // The credential is wrapped so that every Gmail request also gets the timeouts
                // from configureRequest.
                getAndUseAuthTokenAsync(requestInitializer(credential))
            }
            .addOnFailureListener { exception ->
                signInCallback?.invoke(false)
                Log.e("GMAIL", "Unable to sign in.", exception)
            }
    }

    private fun requestInitializer(oldCredentials: HttpRequestInitializer): HttpRequestInitializer {
        // Returns a new initializer that delegates to the given one and then applies the timeouts.
        return HttpRequestInitializer { request ->
            configureRequest(
                oldCredentials, request
            )
        }
    }

    /**
     * Passing null stops further sign-in results from being reported.
     */
    fun setSignInCallback(callback: ((Boolean) -> Unit)?) {
        signInCallback = callback
    }

    fun signOut() {
        signOutClient(context)
        // The callback is told false right away; it does not wait for the Google sign-out to
        // finish.
        signInCallback?.invoke(false)
    }
}
