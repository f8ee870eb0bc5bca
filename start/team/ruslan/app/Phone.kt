/*
 * The phone's own parts for the start (README), where Robolectric's shadows stand in for them: a
 * camera with a flash, the SMS service and an inbox (an in-memory SQLite table behind a provider for
 * authority "sms"), the system's download manager (fetches each enqueued URL into its destination and
 * announces ACTION_DOWNLOAD_COMPLETE), and a clock that starts at this machine's time.
 */
package team.ruslan.app

import android.app.Application
import android.app.DownloadManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.SystemClock
import android.telephony.SmsManager
import com.android.internal.telephony.ISms
import java.io.File
import java.lang.reflect.Proxy
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowServiceManager

object Phone {
    private val INBOX = Uri.parse("content://sms/inbox")
    private val served = mutableSetOf<Long>()

    fun setUp(app: Application) {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", camera)
        // The SMS service: SmsManager only needs it to answer; ShadowSmsManager records what is sent.
        val binder = Binder()
        ShadowServiceManager.addBinderService("isms", ISms::class.java, Proxy.newProxyInstance(
            ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            when (method.returnType) {
                IBinder::class.java -> binder
                Int::class.javaPrimitiveType -> 0
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        } as ISms)
        Robolectric.buildContentProvider(SmsInbox::class.java).create("sms")
    }

    /** An SMS arrives in the inbox. */
    fun receiveSms(app: Application, from: String, text: String) {
        app.contentResolver.insert(INBOX, ContentValues().apply {
            put("address", from); put("body", text); put("date", System.currentTimeMillis())
        })
    }

    /** What the app sent by SMS since the last look, or null. */
    @Suppress("DEPRECATION")
    fun sentSms(): String? {
        val sms = shadowOf(SmsManager.getDefault())
        sms.lastSentTextMessageParams?.let {
            sms.clearLastSentTextMessageParams()
            return "${it.destinationAddress}: ${it.text}"
        }
        sms.lastSentMultipartTextMessageParams?.let {
            sms.clearLastSentMultipartTextMessageParams()
            return "${it.destinationAddress}: ${it.parts.joinToString("")}"
        }
        return null
    }

    /** The system's part of each new download: fetch it, mark it done or failed, announce it. */
    fun serveDownloads(app: Application) {
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        for (id in 0..manager.requestCount.toLong()) {
            if (id in served) continue
            val request = shadowOf(manager.getRequest(id) ?: continue)
            served.add(id)
            val file = File(request.destination.path!!)
            val fetched = runCatching {
                file.parentFile?.mkdirs()
                URL(request.uri.toString()).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            }
            request.status = if (fetched.isSuccess) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
            request.totalSize = file.length()
            request.bytesSoFar = file.length()
            println("[система] загрузка ${request.uri}: " +
                fetched.fold({ "${file.length()} байт в $file" }, { "ошибка ${it.javaClass.simpleName}: ${it.message}" }))
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        }
    }
}

/** content://sms: the inbox, newest first when asked ("date DESC LIMIT n" included). */
class SmsInbox : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, read INTEGER DEFAULT 0)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
        db.query("inbox", projection, selection, args, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("inbox", null, values))

    override fun getType(uri: Uri) = "vnd.android-dir/mms-sms"
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
