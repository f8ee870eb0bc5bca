/*
 * Exposes device actions and app file stores to an agent as plain calls that return strings:
 * flashlight, vibration, intents for alarms, apps, calendar and contacts, notifications, SMS,
 * skill folders, memory files and exports. An activity must call attach first. It stores the
 * application context that nearly every method needs, plus a weak reference to the activity, which
 * only the share and open dialogs need. Until attach runs, most calls answer with an error string
 * instead of throwing. Caller paths go through resolveFile, which keeps them inside filesDir or
 * cacheDir, and contentUri turns them into provider URIs that other apps can read. Skills, memory
 * and exports each live in their own subfolder of filesDir, and exports are also copied into
 * Downloads by copyToDownloads.
 */
package team.ruslan.app

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Telephony
import android.telephony.SmsManager
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Мост между агентом и Android-устройством.
 *
 * Активити регистрируется здесь в [attach]/[detach]; действия, которым нужен экран,
 * переключаются в UI-поток. Всё наружу отдаётся строками.
 */
object DeviceBridge {

    @Volatile private var appContext: Context? = null
    /**
     * Held weakly so a destroyed activity can still be collected. hasUi, shareFile and openFile
     * treat a cleared reference the same as having no screen.
     */
    @Volatile private var activityRef: WeakReference<Activity>? = null

    /** Разрешённые имена файлов памяти. */
    val ALLOWED_MEMORY_FILES = setOf("USER.md", "MEMORY.md")

    /** Папка экспортов: внутри filesDir и внутри «Загрузок». */
    const val EXPORTS_FOLDER = "Ruslan"

    /** Персональные скиллы агента внутри filesDir. */
    const val SKILLS_FOLDER = "skills"

    /** Папка памяти агента (USER.md/MEMORY.md) внутри filesDir. */
    const val MEMORY_FOLDER = "memory"

    /**
     * Shared formatter for memory listings, export listings and SMS timestamps: day.month.year
     * hours:minutes, in the device's default locale.
     */
    private val DATE_FMT = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())

    /**
     * This is the only place appContext is set, so it must run before any other call. The
     * application context is kept instead of the activity so that calls made later do not hold the
     * activity itself.
     */
    @JvmStatic
    fun attach(activity: Activity) {
        appContext = activity.applicationContext
        activityRef = WeakReference(activity)
    }

    /** Сбрасываем ссылку только если уходит та активити, что её повесила. */
    @JvmStatic
    fun detach(activity: Activity) {
        // Identity comparison: if a new activity attached before the old one's detach arrives, the
        // old detach leaves the new reference in place.
        if (activityRef?.get() === activity) activityRef = null
    }

    /** Есть ли живой экран — без него «Поделиться» работать не может. */
    @JvmStatic
    fun hasUi(): Boolean = activityRef?.get() != null

    /**
     * Builds a one-line status such as "android 34, вспышка=есть, экран=открыт, filesDir=…". A
     * failure while probing cameras counts as "no flash" rather than an error.
     */
    @JvmStatic
    fun state(): String {
        val ctx = appContext ?: return "ошибка: приложение не готово"
        val torch = runCatching { torchCameraId(ctx) != null }.getOrDefault(false)
        return "android ${Build.VERSION.SDK_INT}" +
            ", вспышка=${if (torch) "есть" else "нет"}" +
            ", экран=${if (hasUi()) "открыт" else "закрыт"}" +
            ", filesDir=${ctx.filesDir.absolutePath}"
    }

    // --- вспышка -------------------------------------------------------------------

    @JvmStatic
    fun torch(on: Boolean): String {
        val ctx = appContext ?: return "ошибка: приложение не готово"
        return try {
            val manager = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // The flash camera is looked up on every call; the id is not cached between calls.
            val id = torchCameraId(ctx)
                ?: return "ошибка: на устройстве нет вспышки"
            // Any exception from the camera service is caught below and returned as «ошибка:
            // ClassName: message» after being logged.
            manager.setTorchMode(id, on)
            AppLog.i("вспышка -> " + (if (on) "вкл" else "выкл") + " (камера $id)")
            if (on) "вспышка включена" else "вспышка выключена"
        } catch (e: Throwable) {
            AppLog.e("вспышка не переключилась", e)
            "ошибка: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /** Вибрация; длительность зажимается в 20..5000 мс. */
    @JvmStatic
    fun vibrate(milliseconds: Long): String {
        val ctx = appContext ?: return "ошибка: приложение не готово"
        return try {
            // The safe cast yields null instead of throwing when the service is absent, which
            // produces the dedicated message.
            val vibrator = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                ?: return "ошибка: вибромотор недоступен"
            // Out-of-range durations are clamped, not rejected: 0 becomes 20 ms and 10000 becomes
            // 5000 ms. The returned text reports the clamped value.
            val ms = milliseconds.coerceIn(20L, 5000L)
            vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
            "вибрация ${ms}мс"
        } catch (e: Throwable) {
            "ошибка: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    // --- отправка файлов -----------------------------------------------------------

    @JvmStatic
    fun shareFile(path: String): String {
        // The path-only overload needs a live activity because the chooser must be started from a
        // screen. Without one, the caller gets a message meant to be relayed to the user.
        val activity = activityRef?.get()
            ?: return "ошибка: нет открытого экрана — попроси пользователя разблокировать телефон и открыть приложение"
        return shareFile(activity, path)
    }

    /**
     * The file is resolved before the UI is touched, so a missing or disallowed path returns an
     * error at once. The chooser is posted with runOnUiThread and its failures are only logged, so
     * the returned text means "requested", not "shown".
     */
    @JvmStatic
    fun shareFile(activity: Activity, path: String): String {
        val file = resolveFile(activity, path)
            ?: return "ошибка: файл не найден: $path"
        // Other apps cannot open a path inside private storage, so the file is handed over as a
        // provider content URI.
        val uri = contentUri(activity, file)
        activity.runOnUiThread {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mimeOf(file.name)
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, file.name)
                // Lets the receiving app read this one URI without holding any storage permission
                // of its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                activity.startActivity(Intent.createChooser(intent, "Отправить ${file.name}"))
            } catch (e: Throwable) {
                AppLog.e("диалог «Поделиться» не открылся", e)
            }
        }
        // Runs right after posting, possibly before the dialog has appeared.
        AppLog.i("диалог «Поделиться» для ${file.name} (${file.length()} байт)")
        return "открыл системный диалог «Поделиться» для ${file.name} " +
            "— пользователю осталось выбрать приложение"
    }

    /** Копирует файл прямо в «Загрузки» (без подпапки). */
    @JvmStatic
    fun saveToDownloads(path: String): String {
        val ctx = appContext ?: return "ошибка: приложение не готово"
        val file = resolveFile(ctx, path) ?: return "ошибка: файл не найден: $path"
        return try {
            // Below Android 10 the public Downloads folder is written directly as a file, with
            // overwrite. From Android 10 on, the copy goes through MediaStore.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val dest = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.name)
                file.copyTo(dest, overwrite = true)
                "сохранил ${file.name} в ${dest.absolutePath}"
            } else {
                val resolver = ctx.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, file.name)
                    put(MediaStore.Downloads.SIZE, file.length())
                    put(MediaStore.Downloads.MIME_TYPE, mimeOf(file.name))
                }
                // Unlike copyToDownloads, this does not first remove an existing entry with the
                // same name.
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: return "ошибка: MediaStore не принял файл"
                // The stream from openOutputStream is asserted non-null at the copy. Both streams
                // are closed by use even if the copy throws.
                resolver.openOutputStream(uri).use { out ->
                    FileInputStream(file).use { it.copyTo(out!!) }
                }
                AppLog.i("файл в Загрузках: ${file.name}")
                "сохранил ${file.name} в «Загрузки» (${file.length()} байт)"
            }
        } catch (e: Throwable) {
            AppLog.e("не сохранился в Загрузки", e)
            "ошибка: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /** «Открыть через…» — ACTION_VIEW, а не ACTION_SEND. */
    @JvmStatic
    fun openFile(path: String): String {
        val activity = activityRef?.get()
            ?: return "ошибка: нет открытого экрана"
        val file = resolveFile(activity, path)
            ?: return "ошибка: файл не найден: $path"
        val uri = contentUri(activity, file)
        // Same flow as shareFile, but setDataAndType with ACTION_VIEW makes the chooser list apps
        // that can display this MIME type rather than send targets.
        activity.runOnUiThread {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeOf(file.name))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                activity.startActivity(Intent.createChooser(intent, "Открыть ${file.name}"))
            } catch (e: Throwable) {
                AppLog.e("нет приложения для открытия", e)
            }
        }
        // Returns as soon as the chooser is posted; a missing viewer app only shows up in the log.
        return "открыл выбор приложения для ${file.name}"
    }

    // --- действия устройства через намерения ---------------------------------------
    //
    // Универсальный примитив + несколько готовых обёрток. Все действия идут через
    // системный Intent и запускают штатные окна ОС.

    /**
     * Запустить любое намерение по имени action. extras — простые String-карты;
     * числа и bool конвертируются по формату ("123", "true"). uri — данные намерения (опц.).
     */
    @JvmStatic
    fun fireIntent(action: String, uri: String = "", extras: Map<String, String> = emptyMap()): String {
        val ctx = appContext ?: return "ошибка: приложение не готово"
        return try {
            val intent = Intent(action)
            // An empty uri leaves the intent without data, which is how openSettings and the alarm
            // helpers call it.
            if (uri.isNotEmpty()) intent.data = Uri.parse(uri)
            // Each extra is typed by trying the narrowest parse first. "7" becomes Int 7;
            // "5000000000" overflows Int and becomes Long; "false" becomes Boolean (strict, so
            // "False" stays a String); anything else stays a String.
            for ((k, v) in extras) when {
                v.toIntOrNull() != null -> intent.putExtra(k, v.toIntOrNull())
                v.toLongOrNull() != null -> intent.putExtra(k, v.toLongOrNull())
                v.toBooleanStrictOrNull() != null -> intent.putExtra(k, v.toBooleanStrictOrNull())
                else -> intent.putExtra(k, v)
            }
            // Needed because the activity is started from the application context, not from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // If nothing handles the action, the resulting exception is caught and returned as an
            // error string.
            ctx.startActivity(intent)
            AppLog.i("intent -> $action uri=$uri extras=${extras.keys}")
            "запустил: $action"
        } catch (e: Throwable) {
            AppLog.e("не запустил intent $action", e)
            "ошибка: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /**
     * Hour and minutes travel as strings and come out of fireIntent as Int extras; hour 7 arrives
     * as Int 7. The skip-UI extra's "false" becomes Boolean false.
     */
    @JvmStatic
    fun setAlarm(hour: Int, minutes: Int, message: String): String =
        fireIntent(android.provider.AlarmClock.ACTION_SET_ALARM, extras = mapOf(
            android.provider.AlarmClock.EXTRA_HOUR to hour.toString(),
            android.provider.AlarmClock.EXTRA_MINUTES to minutes.toString(),
            android.provider.AlarmClock.EXTRA_MESSAGE to message,
            android.provider.AlarmClock.EXTRA_SKIP_UI to "false",
        ))

    /**
     * lengthSeconds becomes an Int extra through fireIntent's parsing. The skip-UI extra is
     * converted the same way as in setAlarm.
     */
    @JvmStatic
    fun setTimer(lengthSeconds: Int, message: String): String =
        fireIntent(android.provider.AlarmClock.ACTION_SET_TIMER, extras = mapOf(
            android.provider.AlarmClock.EXTRA_LENGTH to lengthSeconds.toString(),
            android.provider.AlarmClock.EXTRA_MESSAGE to message,
            android.provider.AlarmClock.EXTRA_SKIP_UI to "false",
        ))

    /** Запустить другое приложение по package name. */
    @JvmStatic
    fun openApp(packageName: String): String {
        val ctx = appContext ?: return "ошибка: приложение не готово"
        return try {
            // getLaunchIntentForPackage returns null when the package has no launchable entry for
            // this app, which gives the "not found" message.
            val intent = ctx.packageManager.getLaunchIntentForPackage(packageName)
                ?: return "ошибка: приложение $packageName не найдено"
            // Same reason as in fireIntent: the start comes from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
            AppLog.i("openApp -> $packageName")
            "запустил $packageName"
        } catch (e: Throwable) {
            AppLog.e("не запустил $packageName", e)
            "ошибка: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /** Открыть системное окно настроек по action. */
    @JvmStatic
    fun openSettings(action: String): String = fireIntent(action)

    /** Короткая заметка через уведомление (без диалога). */
    @JvmStatic
    fun notify(title: String, message: String, channelId: String = "ruslan"): String {
        val ctx = appContext ?: return "ошибка: приложение не готово"
        return try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            // The channel is registered on every call. Calling createNotificationChannel again
            // with an existing id does not add a second channel.
            val channel = android.app.NotificationChannel(channelId, "Ruslan", android.app.NotificationManager.IMPORTANCE_HIGH)
            nm.createNotificationChannel(channel)
            // setAutoCancel removes the notification when the user taps it.
            val n = android.app.Notification.Builder(ctx, channelId)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setAutoCancel(true)
                .build()
            // The id is the current time in milliseconds truncated to Int, so notifications posted
            // at different moments get different ids and do not replace one another.
            nm.notify(System.currentTimeMillis().toInt(), n)
            AppLog.i("notify: $title")
            "напомнил: $title — $message"
        } catch (e: Throwable) {
            AppLog.e("notify не сработал", e)
            "ошибка: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    // --- скиллы агента -------------------------------------------------------------
    //
    // Папка filesDir/skills/<slug>/SKILL.md.

    @JvmStatic
    fun skillsDir(): String {
        // Creates the folder as a side effect. Returns an empty string, not error text, when the
        // bridge is not attached.
        val ctx = appContext ?: return ""
        return File(ctx.filesDir, SKILLS_FOLDER).apply { mkdirs() }.absolutePath
    }

    /** Список скиллов одним вызовом. Строки: `slug|описание`. */
    @JvmStatic
    fun listSkills(): String {
        // Returns an empty string both when not attached and when no skill folder exists yet.
        val ctx = appContext ?: return ""
        val root = File(ctx.filesDir, SKILLS_FOLDER)
        if (!root.isDirectory) return ""
        // listFiles returns null if the folder cannot be read, which also ends as an empty string.
        return root.listFiles()
            ?.mapNotNull { dir ->
                val md = File(dir, "SKILL.md")
                // Only subfolders that contain SKILL.md are listed; loose files have no SKILL.md
                // child and drop out. A line looks like "moy-skill|<first description line>".
                if (!md.isFile) null else dir.name to firstDescription(md)
            }
            ?.sortedBy { it.first }
            ?.joinToString("\n") { "${it.first}|${it.second}" }
            .orEmpty()
    }

    @JvmStatic
    fun readSkill(name: String): String {
        val ctx = appContext ?: return "ошибка: приложение не готово"
        // Only the last path segment of the name is used, so "a/b" looks up skills/b/SKILL.md. The
        // error message includes the exact path that was checked.
        val file = File(File(File(ctx.filesDir, SKILLS_FOLDER), File(name.trim()).name), "SKILL.md")
        return if (file.isFile) file.readText() else "ошибка: скилл не найден: ${file.absolutePath}"
    }

    /**
     * Создаёт папку скилла и подставляет frontmatter-каркас — чтобы агент заполнял готовое,
     * а не угадывал формат. Возвращает АБСОЛЮТНЫЙ путь файла.
     */
    @JvmStatic
    fun newSkill(name: String, whenToUse: String): String {
        val ctx = appContext ?: return "ошибка: приложение не готово"
        // The slug, not the raw name, becomes the folder name, so "Мой Скилл!" is stored under
        // skills/moy-skill.
        val slug = skillSlug(name)
        if (slug.isEmpty()) return "ошибка: имя скила должно содержать буквы или цифры"
        val dir = File(File(ctx.filesDir, SKILLS_FOLDER), slug)
        val file = File(dir, "SKILL.md")
        // An existing skill is never overwritten.
        if (file.exists()) return "ошибка: такой скилл уже есть: ${file.absolutePath}"
        dir.mkdirs()
        file.writeText(skillTemplate(slug, whenToUse.trim()), Charsets.UTF_8)
        AppLog.i("создал скилл $slug (${file.length()} байт)")
        // On success the bare absolute path is returned. Errors start with «ошибка:», so the
        // caller tells them apart by that prefix.
        return file.absolutePath
    }

    /**
     * Only the first line of whenToUse is used, both in the frontmatter description and under
     * «Когда применять». Placeholders fill both when it is empty. firstDescription skips the
     * frontmatter and headings, so a listed skill shows this same line.
     */
    private fun skillTemplate(slug: String, whenToUse: String): String {
        val desc = whenToUse.lineSequence().firstOrNull()?.trim().orEmpty()
        return buildString {
            append("---\n")
            append("name: $slug\n")
            append("description: ")
            append(if (desc.isEmpty()) "когда применять — опиши одной строкой" else desc)
            append("\n---\n\n")
            append("# $slug\n\n")
            append("## Когда применять\n")
            append(if (desc.isEmpty()) "Опиши ситуацию, в которой этот скилл нужен." else desc)
            append("\n\n## Как делать\n")
            append("1. Первый шаг.\n2. Второй шаг.\n\n")
            append("## Проверка\n- Что считать готовым.\n")
        }
    }

    /** Русский → латиница, затем всё, кроме [a-z0-9], схлопывается в дефисы. */
    private fun skillSlug(raw: String): String {
        // Covers lowercase Cyrillic only; the hard and soft signs map to nothing.
        val translit = mapOf(
            'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e", 'ё' to "e",
            'ж' to "zh", 'з' to "z", 'и' to "i", 'й' to "y", 'к' to "k", 'л' to "l", 'м' to "m",
            'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u",
            'ф' to "f", 'х' to "h", 'ц' to "ts", 'ч' to "ch", 'ш' to "sh", 'щ' to "sch",
            'ъ' to "", 'ы' to "y", 'ь' to "", 'э' to "e", 'ю' to "yu", 'я' to "ya",
        )
        val sb = StringBuilder()
        // Lowercasing before the lookup lets capitals hit the table. Characters without a mapping
        // are kept as they are and then stripped by the regex below.
        for (c in raw.trim().lowercase(Locale.ROOT)) sb.append(translit[c] ?: c)
        // Example: "Мой Скилл!" becomes "moy skill!", then "moy-skill-", and after trimming
        // "moy-skill". "!!!" becomes empty, which newSkill rejects.
        return sb.toString().lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .take(48)
    }

    /** Удаляет папку скилла целиком. */
    @JvmStatic
    fun deleteSkill(name: String): String {
        val ctx = appContext ?: return "ошибка: приложение не готово"
        // Only the last path segment is kept, so "x/y" targets skills/y.
        val base = File(name.trim()).name
        // Пустое имя, «.» и «..» указали бы на саму папку skills или выше неё.
        if (base.isEmpty() || base == "." || base == "..") return "ошибка: скилл не найден"
        val dir = File(File(ctx.filesDir, SKILLS_FOLDER), base)
        if (!dir.isDirectory) return "ошибка: скилл не найден"
        // Removes SKILL.md and anything else inside the skill folder.
        dir.deleteRecursively()
        return "удалил скилл ${dir.name}"
    }

    /** Удаляет файл или папку по пути — только внутри папки skills. */
    @JvmStatic
    @Throws(IOException::class)
    fun deleteSkillPath(path: String): String {
        val ctx = appContext ?: return "ошибка: приложение не готово"
        // The root is canonicalized so it can be compared with the canonicalized target below.
        val root = File(ctx.filesDir, SKILLS_FOLDER).canonicalFile
        // Canonicalization resolves ".." and symlinks; if it throws, the path is reported as
        // unreadable instead of the exception propagating.
        val file = runCatching { File(path).canonicalFile }.getOrNull()
            ?: return "ошибка: непонятный путь"
        // A missing path is reported as already deleted, before the containment check runs.
        if (!file.exists()) return "ошибка: уже удалено"
        // Requiring the separator after the root rejects the skills folder itself and sibling
        // names such as "skills2".
        if (!file.path.startsWith(root.path + File.separator)) return "ошибка: это не внутри папки skills"
        // Folders go through deleteRecursively and files through delete; a false result from
        // either becomes the error text.
        val deleted = if (file.isDirectory) file.deleteRecursively() else file.delete()
        return (if (deleted) "удалил " else "ошибка: не удалось удалить ") + file.name
    }

    /** Первая содержательная строка SKILL.md — для списка, чтобы модель не читала файл целиком. */
    private fun firstDescription(md: File): String {
        // With the generated template, the first line left after the filters is the "when to use"
        // text, cut to 90 characters. Read failures give an empty description rather than breaking
        // the whole list.
        return try {
            md.readLines()
                .firstOrNull {
                    it.isNotBlank() && !it.startsWith("---") && !it.startsWith("#") &&
                        !it.startsWith("name:") && !it.startsWith("description:")
                }
                ?.take(90)
                .orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }

    // --- память агента (USER.md / MEMORY.md) ---------------------------------------

    /**
     * Читает файл памяти целиком. Только allowlist ([USER.md, MEMORY.md]) — произвольный
     * путь прочитать нельзя. Возвращает "" для несуществующего файла.
     */
    @JvmStatic
    fun readMemory(name: String): String {
        val ctx = appContext ?: return "ошибка: приложение не готово"
        return try {
            // Only the last path segment is checked, so "memory/USER.md" is accepted as USER.md.
            // The set lookup is case-sensitive, so "user.md" is refused.
            val base = File(name.trim()).name
            if (base.isEmpty()) return "ошибка: пустое имя"
            if (base !in ALLOWED_MEMORY_FILES)
                return "ошибка: файл не разрешён: $base (разрешены: ${ALLOWED_MEMORY_FILES.joinToString(", ")})"
            val file = File(File(ctx.filesDir, MEMORY_FOLDER), base)
            // A missing file yields an empty string, not an error. The log line is attached to
            // readText, so it is written only when a file was actually read.
            if (!file.isFile) "" else file.readText(Charsets.UTF_8)
                .also { AppLog.i("readMemory: ${file.name} (${file.length()} байт)") }
        } catch (e: Throwable) {
            AppLog.e("readMemory не сработал", e)
            "ошибка: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /** Пишет файл памяти через временный файл (tmp → rename). Только allowlist. */
    @JvmStatic
    fun writeMemory(name: String, content: String): String {
        val ctx = appContext ?: return "ошибка: приложение не готово"
        return try {
            val base = File(name.trim()).name
            if (base.isEmpty()) return "ошибка: пустое имя"
            if (base !in ALLOWED_MEMORY_FILES)
                return "ошибка: файл не разрешён: $base (разрешены: ${ALLOWED_MEMORY_FILES.joinToString(", ")})"
            val dir = File(ctx.filesDir, MEMORY_FOLDER)
            // Creates memory/ on first write; a failed mkdirs is reported instead of failing later
            // on the write.
            if (!dir.isDirectory && !dir.mkdirs())
                return "ошибка: не удалось создать папку memory/"
            val target = File(dir, base)
            // The temporary file sits in the same folder as the target, so the rename below stays
            // inside one directory.
            val tmp = File(dir, "$base.tmp")
            // The full content is written before the target is touched, so an exception here
            // leaves the old file unchanged.
            tmp.writeText(content, Charsets.UTF_8)
            // Сначала убираем старый файл, затем переименовываем tmp на его место.
            if (target.exists() && !target.delete()) {
                // The temporary copy is removed so a failed replace leaves no stray .tmp file.
                tmp.delete()
                return "ошибка: не удалось заменить $base"
            }
            // renameTo reports failure as false rather than throwing, so it is checked and the
            // temp file is cleaned up.
            if (!tmp.renameTo(target)) {
                tmp.delete()
                return "ошибка: не удалось сохранить $base"
            }
            AppLog.i("writeMemory: ${target.name} (${target.length()} байт)")
            "сохранил $base (${target.length()} байт)"
        } catch (e: Throwable) {
            AppLog.e("writeMemory не сработал", e)
            "ошибка: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /** Список файлов памяти: `имя|байты|дата`. */
    @JvmStatic
    fun listMemory(): String {
        val ctx = appContext ?: return ""
        val dir = File(ctx.filesDir, MEMORY_FOLDER)
        if (!dir.isDirectory) return ""
        // Walks the allowlist rather than the directory, so leftover .tmp or other files are never
        // listed. The order is USER.md then MEMORY.md, as the set was built.
        return ALLOWED_MEMORY_FILES
            .mapNotNull { name ->
                val f = File(dir, name)
                if (!f.isFile) null
                else "$name|${f.length()}|${DATE_FMT.format(f.lastModified())}"
            }
            .joinToString("\n")
    }

    // --- доступ к локальным данным устройства --------------------------------------

    /** Последние входящие SMS через content://sms/inbox. Нужно READ_SMS. */
    @JvmStatic
    fun readSms(limit: Int): String {
        val ctx = appContext ?: return "ошибка: приложение не готово"
        return try {
            val uri = Uri.parse("content://sms/inbox")
            // The row cap travels inside the sort-order argument: limit 5 gives "date DESC LIMIT
            // 5", so the newest messages come first.
            val cursor = ctx.contentResolver.query(
                uri,
                arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE),
                null,
                null,
                "${Telephony.Sms.DATE} DESC LIMIT $limit",
            ) ?: return "ошибка: нет доступа к SMS (READ_SMS)"
            val sb = StringBuilder()
            cursor.use { c ->
                val addrIdx = c.getColumnIndex(Telephony.Sms.ADDRESS)
                val bodyIdx = c.getColumnIndex(Telephony.Sms.BODY)
                val dateIdx = c.getColumnIndex(Telephony.Sms.DATE)
                while (c.moveToNext()) {
                    val addr = if (addrIdx >= 0) c.getString(addrIdx) else "?"
                    val body = if (bodyIdx >= 0) c.getString(bodyIdx) else ""
                    // The date column holds epoch milliseconds, which are formatted with DATE_FMT.
                    val date = if (dateIdx >= 0) DATE_FMT.format(Date(c.getLong(dateIdx))) else "?"
                    sb.append("[$date] $addr: $body\n")
                }
            }
            // An empty result is turned into an explicit message; otherwise the trailing newline
            // is trimmed.
            if (sb.isEmpty()) "входящих SMS не найдено" else sb.toString().trimEnd()
        } catch (e: Throwable) {
            AppLog.e("readSms не сработал", e)
            "ошибка: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /** Отправляет SMS напрямую через SmsManager.getDefault(). */
    @JvmStatic
    fun sendSms(phone: String, message: String): String {
        // Only the attach state is checked here; SmsManager does not use the stored context.
        appContext ?: return "ошибка: приложение не готово"
        return try {
            val mgr = SmsManager.getDefault()
            // Длинное сообщение бьём на части.
            val parts = mgr.divideMessage(message)
            if (parts.size > 1) {
                // No sent or delivery intents are passed, so the success text means the message
                // was handed to SmsManager, not that it was delivered.
                mgr.sendMultipartTextMessage(phone, null, parts, null, null)
            } else {
                mgr.sendTextMessage(phone, null, message, null, null)
            }
            AppLog.i("sendSms -> $phone (${parts.size} частей)")
            "SMS отправлено на $phone"
        } catch (e: Throwable) {
            AppLog.e("sendSms не сработал", e)
            "ошибка: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /**
     * Создаёт событие в календаре через ACTION_INSERT — открывает системный экран
     * создания события с предзаполненными полями.
     */
    @JvmStatic
    fun addCalendarEvent(title: String, description: String, startMs: Long, endMs: Long): String {
        // startMs and endMs are epoch milliseconds. The event is saved only if the user confirms
        // in the calendar screen that opens.
        val ctx = appContext ?: return "ошибка: приложение не готово"
        return try {
            val intent = Intent(Intent.ACTION_INSERT).apply {
                data = CalendarContract.Events.CONTENT_URI
                putExtra(CalendarContract.Events.TITLE, title)
                putExtra(CalendarContract.Events.DESCRIPTION, description)
                putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMs)
                putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMs)
                // The device's default time zone id is attached to the event.
                putExtra(CalendarContract.Events.CALENDAR_TIME_ZONE, TimeZone.getDefault().id)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
            AppLog.i("addCalendarEvent -> $title")
            "открыл окно создания события: $title"
        } catch (e: Throwable) {
            AppLog.e("addCalendarEvent не сработал", e)
            "ошибка: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /** Открывает системную форму добавления контакта (ACTION_INSERT на CONTACTS). */
    @JvmStatic
    fun addContact(name: String, phone: String, email: String): String {
        val ctx = appContext ?: return "ошибка: приложение не готово"
        return try {
            val intent = Intent(Intent.ACTION_INSERT).apply {
                type = ContactsContract.Contacts.CONTENT_TYPE
                putExtra(ContactsContract.Intents.Insert.NAME, name)
                // An empty phone or email is left out rather than prefilled as a blank field.
                if (phone.isNotEmpty()) putExtra(ContactsContract.Intents.Insert.PHONE, phone)
                if (email.isNotEmpty()) putExtra(ContactsContract.Intents.Insert.EMAIL, email)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
            AppLog.i("addContact -> $name")
            "открыл окно добавления контакта: $name"
        } catch (e: Throwable) {
            AppLog.e("addContact не сработал", e)
            "ошибка: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /**
     * Папка экспорта ВНУТРИ песочницы приложения — сюда файл пишется с гарантированным
     * правом записи; см. [exportFile], там файл затем копируется в «Загрузки».
     */
    @JvmStatic
    fun exportsDir(): String {
        // Same folder exportFile writes into; it is created on demand.
        val ctx = appContext ?: return ""
        return File(ctx.filesDir, EXPORTS_FOLDER).apply { mkdirs() }.absolutePath
    }

    /**
     * Экспортирует файл: копия в папку экспортов приложения и в «Загрузки»/Ruslan.
     * Возвращает оба пути.
     */
    @JvmStatic
    fun exportFile(path: String): String {
        val ctx = appContext ?: return "ошибка: приложение не готово"
        // Goes through resolveFile, so only files under filesDir or cacheDir can be exported.
        val file = resolveFile(ctx, path) ?: return "ошибка: файл не найден: $path"
        return try {
            val inAppDir = File(ctx.filesDir, EXPORTS_FOLDER).apply { mkdirs() }
            val appDest = File(inAppDir, file.name)
            // Skips the copy when the path already points into the exports folder (for example
            // "Ruslan/a.png"), which avoids copying a file onto itself. file is canonical, so
            // appDest is compared in its canonical form too.
            if (file.path != appDest.canonicalPath) file.copyTo(appDest, overwrite = true)
            // The Downloads copy is made from the in-app copy. A failed MediaStore insert comes
            // back here as text and is shown as the location.
            val where = copyToDownloads(ctx, appDest)
            AppLog.i("экспорт ${file.name}: ${appDest.length()} байт -> $where")
            "готово\nв приложении: ${appDest.absolutePath}\nв «Загрузках»: $where"
        } catch (e: Throwable) {
            AppLog.e("экспорт не сложился", e)
            "ошибка: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /**
     * Список уже сохранённых экспортов (внутренняя папка приложения), новые сверху —
     * строки `имя|байты|дата`, по одной на строку.
     */
    @JvmStatic
    fun listExports(): String {
        val ctx = appContext ?: return ""
        val dir = File(ctx.filesDir, EXPORTS_FOLDER)
        if (!dir.isDirectory) return ""
        // A null result from listFiles, or an empty folder, ends as an empty string. Lines are
        // sorted newest first by modification time.
        return dir.listFiles()
            ?.filter { it.isFile }
            ?.sortedByDescending { it.lastModified() }
            ?.joinToString("\n") { "${it.name}|${it.length()}|${DATE_FMT.format(it.lastModified())}" }
            .orEmpty()
    }

    /** Удаляет один файл из папки экспортов — только ровно один, без масок/рекурсии. */
    @JvmStatic
    fun deleteExport(name: String): String {
        val ctx = appContext ?: return "ошибка: приложение не готово"
        // Only the last path segment is kept, so nothing outside the exports folder can be named.
        val base = File(name.trim()).name
        if (base.isEmpty()) return "ошибка: пустое имя"
        val target = File(File(ctx.filesDir, EXPORTS_FOLDER), base)
        if (!target.isFile) return "ошибка: нет такого файла: $base"
        // The size is read before deleting, because length() of a file that no longer exists
        // returns 0.
        val size = target.length()
        return if (target.delete()) "удалил $base ($size байт)" else "ошибка: не удалился"
    }

    /** Копирует файл в «Загрузки»/Ruslan и возвращает, куда он попал. */
    private fun copyToDownloads(ctx: Context, file: File): String {
        // Environment.DIRECTORY_DOWNLOADS is "Download", so folder is "Download/Ruslan". It serves
        // both as the MediaStore RELATIVE_PATH and as the returned location.
        val folder = "${Environment.DIRECTORY_DOWNLOADS}/$EXPORTS_FOLDER"
        // Before Android 10 the public folder is written directly as a file and the absolute path
        // is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), EXPORTS_FOLDER)
                .apply { mkdirs() }
            val dest = File(dir, file.name)
            file.copyTo(dest, overwrite = true)
            return dest.absolutePath
        }
        // Android 10+: читать «Загрузки» через File больше нельзя — scoped storage.
        // Удаляем прошлую версию того же имени ТОЛЬКО внутри нашей папки, иначе
        // MediaStore насоздаёт «photo (1).png», «photo (2).png» на каждое повторное
        // сохранение.
        val resolver = ctx.contentResolver
        try {
            // Looks for a previous entry with the same RELATIVE_PATH and display name. Only the
            // first match is deleted. MediaStore stores RELATIVE_PATH with a trailing slash.
            resolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Downloads._ID),
                "${MediaStore.Downloads.RELATIVE_PATH}=? AND ${MediaStore.Downloads.DISPLAY_NAME}=?",
                arrayOf("$folder/", file.name),
                null,
            )?.use { c ->
                if (c.moveToFirst()) {
                    // Column 0 is _ID, the only column in the projection.
                    val id = c.getLong(0)
                    resolver.delete(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id), null)
                }
            }
        } catch (_: Throwable) {
            // Нечего удалять — не беда.
        }
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, file.name)
            put(MediaStore.Downloads.SIZE, file.length())
            put(MediaStore.Downloads.MIME_TYPE, mimeOf(file.name))
            // RELATIVE_PATH puts the entry in the Ruslan subfolder of Downloads instead of its top
            // level.
            put(MediaStore.Downloads.RELATIVE_PATH, folder)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: return "не записалось в «Загрузки»"
        // The stream is asserted non-null, then the file is copied in, with both streams closed by
        // use.
        resolver.openOutputStream(uri)!!.use { out ->
            file.inputStream().use { it.copyTo(out) }
        }
        // Returns the relative form, such as "Download/Ruslan/a.png", not an absolute path.
        return "${folder}/${file.name}"
    }

    // --- ядро ----------------------------------------------------------------------

    /** Камера со вспышкой — на части устройств отсутствует. */
    private fun torchCameraId(ctx: Context): String? {
        // Takes the first camera whose characteristics report an available flash, or null if there
        // is none.
        val manager = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        return manager.cameraIdList.firstOrNull { id ->
            runCatching {
                val chars = manager.getCameraCharacteristics(id)
                chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }.getOrDefault(false)
        }
    }

    /** Файлы принимаем только из приватной папки приложения и кэша — агент не должен
     *  уметь «отправить» систему или чужие данные, даже если его об этом попросили. */
    private fun resolveFile(ctx: Context, rawPath: String): File? {
        // The path is trimmed, so stray spaces around it do not make it unresolvable.
        val candidate = File(rawPath.trim())
        val allowedRoot = ctx.filesDir.canonicalFile
        // Относительный путь трактуем как внутренний: он отсчитывается от папки приложения.
        val resolved = if (candidate.isAbsolute) candidate else File(allowedRoot, rawPath.trim())
        return try {
            // canonicalFile resolves ".." and symlinks, so "../x" resolves outside filesDir and
            // falls through to null.
            val file = resolved.canonicalFile
            when {
                // Folders and missing paths are rejected before containment is checked.
                !file.isFile -> null
                file.path == allowedRoot.path ||
                    file.path.startsWith(allowedRoot.path + File.separator) -> file
                // Files under the app's cache directory are the second accepted root.
                file.path.startsWith(ctx.cacheDir.canonicalFile.path) -> file
                else -> null
            }
        } catch (_: Throwable) {
            // Canonicalization or stat errors are treated as "file not found".
            null
        }
    }

    /** FileProvider нужен, чтобы другое приложение могло прочитать наш приватный файл:
     *  с API 24 file:// запрещён политикой VmPolicy. */
    private fun contentUri(ctx: Context, file: File): Uri {
        // filesDir is canonicalized so it compares cleanly with the canonical paths that
        // resolveFile returns.
        val root = ctx.filesDir.canonicalFile
        val name = if (file.path.startsWith(root.path + File.separator)) {
            "f/" + file.path.substring(root.path.length + 1)
        } else {
            "c/" + file.relativeTo(ctx.cacheDir.canonicalFile).path
        }
        return Uri.parse("content://$SHARE_AUTHORITY/$name")
    }

    /** Authority FileProvider. */
    const val SHARE_AUTHORITY = "team.ruslan.app.share"

    /**
     * The extension is lowercased before the lookup, so "report.PDF" maps to application/pdf. A
     * name without a dot gives an empty extension, and unknown types fall back to
     * application/octet-stream.
     */
    private fun mimeOf(name: String): String =
        MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase(Locale.ROOT))
            ?: "application/octet-stream"
}
