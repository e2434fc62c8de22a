/*
 * Lets the user pick an APK file or an installed app, reads it on a background thread, and
 * extracts and hashes its signer certificates. It tries apksig first, then falls back to scanning
 * the stream as a signed JAR and then as a bundle of split APKs. The certificate hashes are sent
 * to the server to look up a brand, and the outcome is stored as a new Verification with a fresh
 * last-update time. A shared Timer polls that time every second to rebuild the list, and it also
 * refreshes and downloads statistics. Each list row has a menu to send correction or verification
 * requests, or to export the certificates as a zip through an activity result.
 */
package app.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.App
import app.R
import app.ads.RvAdapterWithAds
import app.io.CounterInputStream
import app.kit.Apps
import app.kit.Hash
import app.kit.TmpFiles
import app.server.RequestForCorrection
import app.server.RequestForVerification
import app.server.Server
import app.utils.DateTime
import app.utils.DikSaf
import app.utils.IO
import app.utils.Ssaf
import app.verification.Verification
import com.android.apksig.ApkVerifier
import com.android.apksig.apk.ApkUtils
import com.android.apksig.internal.util.FileChannelDataSource
import com.android.apksig.util.DataSource
import d.apps.AppInfo
import d.ass.Response
import d.fad7.fragments.RecyclerViewFragment
import d.nairud.Bytes
import d.nairud.Nairud
import d.res.DickToast
import d.res.Menus
import d.res.Ru
import d.res.Views
import d.res.intents.Intents
import garbage.dgtv.Dgtv
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Timer
import java.util.TimerTask
import java.util.TreeMap
import java.util.jar.JarInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import unnamed.DataRangeSource
import unnamed.FileDataSource
import unnamed.LongCounter
import unnamed.SliceableDataSource
import unnamed.SplitCoroutine
import java.util.Objects
import java.util.Arrays

/**
 * Shared state is the two counter views that StatisticsTask reads and one Timer. Being a
 * java.util.Timer, it runs all three tasks one after another on a single thread, so a slow
 * statistics download delays the database poll.
 */
class FragmentOfVerifying : RecyclerViewFragment() {
    /**
     * Stays null until onViewCreated, so StatisticsTask skips its updates while these are null.
     */
    internal var dgtvRequests: Dgtv? = null
        private set
    internal var dgtvVerifiedApps: Dgtv? = null
        private set
    /**
     * Created with the fragment and cancelled in onDestroy; a cancelled Timer cannot schedule
     * again, so it serves exactly one fragment lifetime.
     */
    private val timer = Timer()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scheduling starts in onCreate, before any view exists, so every task has to tolerate a
        // null recyclerView or null counter views. The database poll starts at once and repeats
        // every second, statistics start 200 ms later each second, and the download repeats every
        // 30 seconds.
        timer.schedule(timerTaskOfMainDb, 0L, 1000L)
        timer.schedule(timerTaskOfStatistics, 200L, 1000L)
        timer.schedule(timerTaskOfDownloadingStatistics, 0L, 30_000L)
    }

    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }

    override fun getLayoutResourceId() = R.layout.fragment__of_verifying

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dgtvRequests = view.findViewById(R.id.dgtv__requests)
        dgtvVerifiedApps = view.findViewById(R.id.dgtv__verified_apps)
        setEmptyText(R.string.text__no_files)
        // Both buttons share one listener, which branches on the view id.
        val ids = intArrayOf(
                R.id.button__verify_a_live_app, R.id.button__verify_a_file
        )
        val count = ids.size
        for (i in 0 until count) {
            view.findViewById<View>(ids[i]).setOnClickListener(onClickListenerOfViews)
        }
    }

    /**
     * Property initializers run in the constructor, so this listener already exists when
     * onViewCreated attaches it, even though it is declared further down.
     */
    private val onClickListenerOfViews = View.OnClickListener { view -> handleViewClick(view) }

    private fun handleViewClick(view: View) {
        when (view.id) {
            // The enum ordinal serves as the request code so that Request.fromCode can map the
            // result back in onActivityResult.
            R.id.button__verify_a_file ->
                startActivityForResult(DikSaf.make_intent_to_pick_any_file(), Request.PICK_A_FILE_TO_VERIFY.ordinal)
            R.id.button__verify_a_live_app ->
                startActivityForResult(FragmentOfApps.makePickerIntent(activity, R.string.text__pick_an_app_to_verify), Request.PICK_AN_APP_TO_VERIFY.ordinal)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val context = requireContext()
        try {
            // Codes outside the enum map to UNKNOWN and fall into the empty else branch.
            when (Request.fromCode(requestCode)) {
                Request.PICK_A_FILE_TO_VERIFY -> {
                    if (resultCode == Activity.RESULT_OK) {
                        Intents.takeAllPersistableUriPermissions(context, data)
                        // The picked document URI arrives as the intent data; a null intent with
                        // RESULT_OK throws here and ends in the catch below.
                        val uri = data!!.data
                        val name = Ssaf.getOpenableUriDisplayName(context, uri)
                        verify(uri, null, name, Verification.Source.APK_FILE)
                    }
                }
                Request.PICK_AN_APP_TO_VERIFY -> {
                    if (resultCode == Activity.RESULT_OK) {
                        // The picker returns the chosen AppInfo as a serializable extra under this
                        // fixed key.
                        val appInfo = data!!.getSerializableExtra("0c06c9e0-adc5332d-6e29444c-3ecc585a.FragmentOfApps.app") as AppInfo
                        val apks = Apps.make_apk_uri_list(context, appInfo.package_name)
                        // Picks the smallest of the app's APKs. For example, with a 40 MB base and
                        // a 2 MB split, the split URI wins. If the list is empty the URI stays
                        // null, and the background thread then fails on uri!! and shows the error
                        // toast.
                        var uriOfLeastApk: Uri? = null
                        var sizeOfLeastApk = Long.MAX_VALUE
                        for (uri in apks) {
                            val size = Ssaf.getSize(context, uri)
                            if (size < sizeOfLeastApk) {
                                sizeOfLeastApk = size
                                uriOfLeastApk = uri
                            }
                        }
                        // %,d groups digits, so a label "Maps", package p, code 1234 and name
                        // "1.2" display as "Maps [p] #1,234 (1.2)".
                        verify(uriOfLeastApk, appInfo.package_name, String.format("%s [%s] #%,d (%s)",
                                appInfo.label,
                                appInfo.package_name,
                                appInfo.version_code,
                                appInfo.version_name),
                                Verification.Source.INSTALLED_APP)
                    }
                }
                Request.PICK_A_FILE_TO_COPY_X509_CERTIFICATES_TO -> {
                    if (resultCode == Activity.RESULT_OK) {
                        Intents.takeAllPersistableUriPermissions(context, data)
                        // The verification to export was put into the fragment arguments by the
                        // row menu just before it launched the document picker, because the result
                        // intent carries only the target URI.
                        val verification = Verification.try_from_nairud(
                            Nairud.decode(
                                arguments!!.getByteArray(EXTRA_VERIFICATION)!!,
                                App.NO_LIMIT_DECODE_OPTIONS
                            )
                        )
                        // The zip is built fully in memory before the output stream is opened, so
                        // a compression failure leaves the target document unwritten.
                        val dataToBeWritten: ByteArray = compressX509Certificates(verification)
                        BufferedOutputStream(context.contentResolver.openOutputStream(data!!.data!!)).use { out ->
                            out.write(dataToBeWritten)
                            out.flush()
                        }
                        DickToast.toast_with(context, android.R.string.ok)
                    }
                }
                else -> {}
            }
        } catch (th: Throwable) {
            // Any failure in the three branches is logged and reported with a generic error toast.
            Log.e(LOG_TAG, th.message, th)
            DickToast.toast_with(context, R.string.msg__unknown_error_try_again)
        }
    }

    /**
     * Shows a non-cancelable loading dialog on the UI thread, then does all the work on a plain
     * thread. The dialog is dismissed only by verifyInBackground when it finishes.
     */
    private fun verify(uri: Uri?, packageName: String?, displayName: String?, source: Verification.Source) {
        try {
            val activity: FragmentActivity? = activity
            val dialog = AlertDialog.Builder(activity!!).setCancelable(false)
                .setMessage(R.string.text__loading).show()
            Thread { verifyInBackground(activity, uri, dialog, packageName, displayName, source) }.start()
        } catch (th: Throwable) {
            Log.e(LOG_TAG, th.message, th)
            DickToast.toast_with(context, R.string.msg__unknown_error_try_again)
        }
    }

    /**
     * Runs off the UI thread. It builds a sliceable data source, parses the certificates with
     * fallbacks, asks the server for a brand and appends the result to the stored verifications.
     * UI work goes through runOnUiThread.
     */
    private fun verifyInBackground(
        activity: Activity,
        uri: Uri?,
        dialog: AlertDialog,
        packageName: String?,
        displayName: String?,
        source: Verification.Source
    ) {
        try {
            // The temporary files that a content-URI data source relies on live only inside this
            // block and are closed at its end.
            TmpFiles().use { tmpFiles ->
                var fileToClose: RandomAccessFile? = null
                // A file URI is read in place with a RandomAccessFile covering bytes 0 to length,
                // with a counter sized to the length. If setup throws, the file is closed before
                // the exception is rethrown.
                val dataSource: SliceableDataSource = if ("file" == uri!!.scheme) {
                    val file = File(uri.path)
                    val randomAccessFile = RandomAccessFile(file, "r")
                    fileToClose = randomAccessFile
                    try {
                        val length = randomAccessFile.length()
                        FileDataSource(file, randomAccessFile, 0L, length, LongCounter(length))
                    } catch (th: Throwable) {
                        randomAccessFile.close()
                        throw th
                    }
                } else {
                    // Opens a data source over the content URI, backed by the temporary files
                    runBlocking(block = SplitCoroutine(activity, uri, tmpFiles, null) as suspend CoroutineScope.() -> SliceableDataSource)
                }
                // Progress is the counter's bytes read over the source length. For example, 5 MB
                // read of 20 MB gives 25.0. Both source kinds must be DataRangeSource for these
                // casts to succeed.
                val monitorOfLoading = startMonitor(dialog, activity.getString(R.string.text__loading), ProgressIndicator {
                    ((dataSource as DataRangeSource).counter.count.get() * 100.0 / (dataSource as DataRangeSource).length).toFloat()
                })
                var result: ParsingResult? = try {
                    parse_and_hash_certificates_using_apk_verifier(dataSource)
                } finally {
                    // In finally so the monitor stops and the file is closed even when parsing throws.
                    monitorOfLoading.interrupt()
                    fileToClose?.close()
                }

                // Null or empty certificates both trigger the fallback; apksig returns null when
                // it cannot verify.
                val parsedCertificates = result?.certificates
                if (parsedCertificates == null || parsedCertificates.isEmpty()) {
                    // Falls back to reading the stream: first as a signed JAR, then as a bundle of split APKs
                    val size = Ssaf.getSize(activity, uri)
                    for (i in 0 until 2) {
                        // Each pass reopens the URI because the previous pass consumed its stream.
                        CounterInputStream(activity.contentResolver.openInputStream(uri)).use { input ->
                            val offset = i * size
                            // Pass 0 fills 0 to 50% and pass 1 fills 50 to 100%. For example, with
                            // size 10 MB and pass 1 at 4 MB read, (4 + 10) * 100 / 20 gives 70%.
                            // Math.min caps the count at size, and an unknown size (zero or less)
                            // shows 0.
                            val monitorOfRetrying = startMonitor(dialog, activity.getString(R.string.text__retrying), ProgressIndicator {
                                if (size <= 0L) 0.0f
                                else (Math.min(input.count(), size) + offset) * 100.0f / (size * 2L)
                            })
                            result = try {
                                when (i) {
                                    0 -> parse_and_hash_certificates_using_jar_input_stream(input)
                                    1 -> parse_and_hash_certificates_of_split_apks(input)
                                    else -> null
                                }
                            } finally {
                                monitorOfRetrying.interrupt()
                            }
                        }
                        // Stops only once a package name is found. A pass-0 result without one is
                        // overwritten by the pass-1 result, which may be null.
                        if (result?.package_name != null) break
                    }
                }

                var expectedBrand: String? = null
                var brand: String? = null
                val packageNameOfResult = result?.package_name
                val certificates = result?.certificates
                // A brand lookup happens only when certificates were found; otherwise both brands
                // stay null and the verification is still stored.
                if (certificates != null && certificates.isNotEmpty()) {
                    // The server receives the map keys, which are SHA3-512 hashes of the
                    // DER-encoded certificates, not the certificates themselves.
                    val signatures = ArrayList<Nairud>(certificates.size)
                    for (bytes in certificates.keys) {
                        signatures.add(Nairud.from(bytes.data))
                    }
                    val response = runBlocking(EmptyCoroutineContext) {
                        Server.find_brand_from_signatures(signatures, packageNameOfResult)
                    }
                    // An OK reply is either a map with "expected-brand" and "brand" entries, or a
                    // bare string taken as the brand. Any other code throws, so nothing is stored
                    // and the error toast appears.
                    when (response.code) {
                        Response.Code.OK -> {
                            val data = response.data
                            if (data is Nairud.Map) {
                                val asMap = data.as_map
                                val keyOfExpectedBrand = Bytes("expected-brand")
                                val keyOfBrand = Bytes("brand")
                                expectedBrand = App.nairud_to_str(asMap[keyOfExpectedBrand])
                                brand = App.nairud_to_str(asMap[keyOfBrand])
                            } else if (data is Nairud.String) {
                                brand = data.as_str
                            }
                        }
                        else -> throw RuntimeException("Server returned: " + response.code)
                    }
                }

                // The new entry is appended to the full stored list and written back. Bumping the
                // last-update time makes timerTaskOfMainDb reload the list within about a second.
                val verifications = Verification.load_from_db(activity)
                val newId = Verification.new_id(activity)
                // Name precedence: the package name of the picked app, then the package name
                // parsed from the file, then the display name.
                val name = if (TextUtils.isEmpty(packageName)) {
                    if (!TextUtils.isEmpty(packageNameOfResult)) packageNameOfResult else displayName
                } else packageName
                verifications.add(Verification(newId, name, displayName, uri, source, expectedBrand, brand,
                        System.currentTimeMillis(), result?.certificates))
                Verification.store_to_db(activity, verifications)
                Verification.store_last_update(activity, System.currentTimeMillis())
            }
        } catch (th: Throwable) {
            Log.e(LOG_TAG, th.message, th)
            activity.runOnUiThread { DickToast.toast_with(activity, R.string.msg__unknown_error_try_again) }
        }
        // Outside the try, so the dialog is dismissed after both success and failure.
        activity.runOnUiThread { dialog.dismiss() }
    }

    /**
     * Returns the started thread so that callers can stop it with interrupt() once their parsing
     * step ends.
     */
    private fun startMonitor(dialog: AlertDialog, msg: String, indicator: ProgressIndicator): Thread {
        val thread = ProgressMonitorThread(this, dialog, msg, indicator)
        thread.start()
        return thread
    }

    /**
     * Reloads the list only when the stored last-update time has moved past the one last seen; the
     * first run, with lastUpdate null, always loads.
     */
    private val timerTaskOfMainDb: TimerTask = object : TimerTask() {
        private var lastUpdate: Long? = null;

        override fun run() {
            try {
                val context = context
                val newLastUpdate = Verification.load_last_update(context)
                if (lastUpdate == null || newLastUpdate > (lastUpdate as Long)) {
                    val rv = recyclerView
                    // Returning before lastUpdate is assigned means the next tick tries again once
                    // the view exists.
                    if (rv == null) return

                    val newData = Verification.load_from_db(context)

                    // Adapter changes must happen on the UI thread. The first successful load
                    // creates and installs the adapter, and later loads only swap its data.
                    rv.post(Runnable {
                        val adapter: RecyclerView.Adapter<*>? = recyclerView!!.adapter
                        if (adapter is AdapterOfVerifications) {
                            adapter.changeData(newData)
                        } else {
                            val newAdapter = AdapterOfVerifications(context!!, this@FragmentOfVerifying, rv)
                            newAdapter.changeData(newData)
                            setAdapter(newAdapter)
                        }
                    })

                    // Recorded right after posting, so the same update time is not loaded twice.
                    lastUpdate = newLastUpdate
                }
            } catch (th: Throwable) {
                Log.e(LOG_TAG, th.message, th)
            }
        }
    }

    private val timerTaskOfStatistics: TimerTask = StatisticsTask(this)

    private val timerTaskOfDownloadingStatistics: TimerTask = DownloadStatisticsTask(this)

    /**
     * Request codes are ordinals: UNKNOWN is 0, and the three real requests are 1 to 3.
     */
    enum class Request {
        UNKNOWN,
        PICK_A_FILE_TO_VERIFY,
        PICK_AN_APP_TO_VERIFY,
        PICK_A_FILE_TO_COPY_X509_CERTIFICATES_TO;

        companion object {
            fun fromCode(code: Int): Request {
                val values = values()
                // For example, fromCode(2) gives PICK_AN_APP_TO_VERIFY, while -1 or 7 gives
                // UNKNOWN.
                return if (code >= 0 && code < values.size) values[code] else UNKNOWN
            }
        }
    }

    /**
     * Returns a percentage from 0 to 100 that ProgressMonitorThread formats into the dialog
     * message.
     */
    fun interface ProgressIndicator {
        fun progress_indicator(): Float
    }

    /**
     * The package name and certificates from one parse, with certificates keyed by their SHA3-512
     * hash. Equality matters because split-APK parsing collects results in a HashSet.
     */
    class ParsingResult(
        @JvmField val package_name: String?,
        @JvmField val certificates: Map<Bytes, X509Certificate>?
    ) {
        /**
         * Two results are equal when their package names match and each hash key maps to an equal
         * certificate in both maps. Two null maps count as equal, and one null map does not.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is ParsingResult) return false
            if (!Objects.equals(package_name, other.package_name)) return false
            if (certificates == null && other.certificates == null) return true
            if (certificates == null || other.certificates == null) return false
            if (certificates.size != other.certificates.size) return false
            for (key in certificates.keys) if (!Objects.equals(certificates[key], other.certificates[key])) return false
            return true
        }

        override fun hashCode(): Int {
            // consistent with equals()
            return Arrays.hashCode(arrayOf<Any?>(package_name, certificates))
        }
    }

    /**
     * The ad-aware base class gets the first say on view holders, item ids and view types. This
     * adapter handles a row only when the base returns null, NO_ID or 0.
     */
    class AdapterOfVerifications(
            context: Context, private val fragment: FragmentOfVerifying, rv: RecyclerView
    ) : RvAdapterWithAds<List<Verification>>(context, rv) {

        /**
         * Resolved once per adapter, falling back to white when the theme lacks the attribute.
         */
        private val colorControlNormal = Ru.getAttrColor(context, android.R.attr.colorControlNormal, Color.WHITE)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var holder = super.onCreateViewHolder(parent, viewType)
            if (holder == null) {
                holder = ItemViewHolder(LayoutInflater.from(parent.context).inflate(ItemViewHolder.layoutId, parent, false))
            }
            return holder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ItemViewHolder) {
                // The adapter position is mapped to an index in the verification list before
                // lookup.
                bindItemViewHolder(holder, data!![positionToDataPosition(position)])
            } else super.onBindViewHolder(holder, position)
        }

        override fun getDataItemCount(): Int {
            // A null list counts as zero rows.
            return(data as List<*>?)?.size ?: 0
        }

        override fun getItemId(position: Int): Long {
            var _id = super.getItemId(position)
            if (_id != RecyclerView.NO_ID.toLong()) return _id
            // The stored verification id serves as the stable item id.
            return data!![positionToDataPosition(position)].id
        }

        override fun getItemViewType(position: Int): Int {
            val viewType = super.getItemViewType(position)
            if (viewType != 0) return viewType
            // The layout id doubles as the view type, which is non-zero, so it cannot collide with
            // the base class's "not mine" value of 0.
            return ItemViewHolder.layoutId
        }

        private fun bindItemViewHolder(holder: ItemViewHolder, verification: Verification) {
            holder.textTitle.text = verification.display_name
            holder.textId.text = if (TextUtils.isEmpty(verification.package_name)) "---" else verification.package_name
            holder.textSource.setText(verification.source.res_title)
            holder.textDate.text = DateTime.formatSameDayTime(verification.time)

            // With no brand, the row shows "unknown", plus the expected brand in parentheses when
            // the server named one; the color marks the row as signed only when a brand exists.
            if (TextUtils.isEmpty(verification.brand)) {
                val unknownBrand = context.getString(R.string.unknown)
                if (TextUtils.isEmpty(verification.expected_brand)) {
                    holder.textBrand.text = unknownBrand
                } else {
                    holder.textBrand.text = "$unknownBrand (${context.getString(R.string.fmt__expected_x, verification.expected_brand)})"
                }
            } else {
                holder.textBrand.text = verification.brand
            }

            holder.textBrand.setTextColor(
                    Ru.getColor(context, if (TextUtils.isEmpty(verification.brand))
                        R.color.fragment__verifying_files__list_item__jar_file__not_signed
                    else R.color.fragment__verifying_files__list_item__jar_file__signed)
            )

            holder.imageMenu.setColorFilter(colorControlNormal)
            // Reassigned on every bind because holders are recycled and must capture the current
            // row's verification.
            holder.imageMenu.setOnClickListener { v: View -> onItemMenuClick(verification, v) }
        }

        private fun onItemMenuClick(verification: Verification, menuItemView: View) {
            showMenu(menuItemView, verification)
        }

        private fun showMenu(anchor: View, verification: Verification) {
            val isBrandEmpty = TextUtils.isEmpty(verification.brand)
            val menu = PopupMenu(context, anchor)

            menu.inflate(R.menu.adapter__of_verifications__list_item__verification)
            Menus.setup(menu.menu)

            // Only one of the two request actions is enabled: verification when no brand is known,
            // correction when one is.
            menu.menu.findItem(R.id.action__request_for_verification).isEnabled = isBrandEmpty
            menu.menu.findItem(R.id.action__request_for_correction).isEnabled = !isBrandEmpty
            menu.menu.findItem(R.id.action__copy_x509_certificates_to).isEnabled = verification.has_certificates()
            menu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item: MenuItem ->
                try {
                    when (item.itemId) {
                        R.id.action__request_for_verification -> confirmUserToSendRequestForVerification(verification)
                        R.id.action__request_for_correction -> confirmUserToSendRequestForCorrection(verification)
                        R.id.action__copy_x509_certificates_to -> { // copy X.509 Certificates to...
                            // Stores the verification in the fragment arguments so that
                            // onActivityResult can rebuild it after the document picker returns.
                            // This requires the fragment to have an arguments bundle.
                            fragment.arguments!!.putByteArray(
                                EXTRA_VERIFICATION,
                                verification.to_nairud().encode_as_bytes()
                            )
                            // Launched through the fragment so the result reaches the fragment's
                            // onActivityResult rather than the hosting activity's.
                            fragment.startActivityForResult(
                                Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .setType("application/zip")
                                    .putExtra(
                                        Intent.EXTRA_TITLE,
                                        context.getString(
                                            R.string.fmt__file_name__x509_certificates_of,
                                            verification.package_name
                                                    ?: context.getString(R.string.unknown)
                                        )
                                    ),
                                Request.PICK_A_FILE_TO_COPY_X509_CERTIFICATES_TO.ordinal
                            )
                        }
                        else -> return@OnMenuItemClickListener false
                    }
                    // Handled actions return true, and so does the error path, so a failed action
                    // is still treated as consumed.
                    return@OnMenuItemClickListener true
                } catch (th: Throwable) {
                    Log.e(LOG_TAG, th.message, th)
                    DickToast.toast_with(context, R.string.msg__unknown_error_try_again)
                    return@OnMenuItemClickListener true
                }
            })
            menu.show()
        }

        /**
         * Reuses the verification-request dialog layout for its note field. The network call runs
         * on a new thread because this callback runs on the UI thread.
         */
        private fun confirmUserToSendRequestForCorrection(verification: Verification) {
            AlertDialog.Builder(context)
                .setTitle(R.string.text__request_for_correction)
                .setView(R.layout.dialog__request_for_verification)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    try {
                        val editNote = (dialog as AlertDialog).findViewById<EditText>(R.id.edit__note)
                        // The note is trimmed, so whitespace-only input is sent as an empty
                        // string.
                        val note = if (editNote!!.text != null) editNote.text.toString().trim() else null
                        Thread { sendRequestForCorrection(verification, note) }.start()
                    } catch (th: Throwable) {
                        Log.e(LOG_TAG, th.message, th)
                    }
                }
                .show()
        }

        private fun confirmUserToSendRequestForVerification(verification: Verification) {
            AlertDialog.Builder(context)
                .setTitle(R.string.text__request_for_verification)
                .setView(R.layout.dialog__request_for_verification)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    try {
                        val editNote = (dialog as AlertDialog).findViewById<EditText>(R.id.edit__note)
                        val note = if (editNote!!.text != null) editNote.text.toString().trim() else null
                        Thread { sendRequestForVerification(verification, note) }.start()
                    } catch (th: Throwable) {
                        Log.e(LOG_TAG, th.message, th)
                    }
                }
                .show()
        }

        /**
         * Sends the package name, the note and the certificate hash keys; the server's reply code
         * is only logged.
         */
        private fun sendRequestForCorrection(verification: Verification, note: String?) {
            try {
                val response = runBlocking(EmptyCoroutineContext) {
                    Server.add_request_for_correction(
                        RequestForCorrection(verification.package_name, null, note, verification.certificates.keys)
                    )
                }
                Log.i(LOG_TAG, "Server response of request-for-correction: " + response.code)
            } catch (th: Throwable) {
                Log.e(LOG_TAG, th.message, th)
            }
        }

        /**
         * Same flow as the correction request, but posted as a request for verification.
         */
        private fun sendRequestForVerification(verification: Verification, note: String?) {
            try {
                val response = runBlocking(EmptyCoroutineContext) {
                    Server.add_request_for_verification(
                        RequestForVerification(verification.package_name, null, note, verification.certificates.keys)
                    )
                }
                Log.i(LOG_TAG, "Server response of request-for-verification: " + response.code)
            } catch (th: Throwable) {
                Log.e(LOG_TAG, th.message, th)
            }
        }

        /**
         * Looks up the row's child views once per holder so that binding only sets values.
         */
        class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val textTitle: TextView = Views.findById(view, R.id.text__title) as TextView
            val textId: TextView = Views.findById(view, R.id.text__id) as TextView
            val textSource: TextView = Views.findById(view, R.id.text__source) as TextView
            val textBrand: TextView = Views.findById(view, R.id.text__brand) as TextView
            val textDate: TextView = Views.findById(view, R.id.text__date) as TextView
            val imageMenu: ImageView = Views.findById(view, R.id.image__menu) as ImageView
            val progressBar: ProgressBar = Views.findById(view, R.id.progress_bar) as ProgressBar

            companion object {
                val layoutId: Int
                    get() = R.layout.adapter__of_verifications__list_item__verification
            }
        }

    }

    companion object {
        /**
         * Key under which the row menu stores the encoded verification in the fragment arguments.
         */
        private const val EXTRA_VERIFICATION = "FragmentOfVerifying::EXTRA_VERIFICATION"
        private const val ID = "FragmentOfVerifying"
        internal const val LOG_TAG = "APKS#129/7.4.2"

        /**
         * Writes each certificate's DER bytes as one zip entry, in map iteration order. Entry
         * names join a two-digit index and 16 hex digits of App.CYRENOR.hash over the key, giving
         * names like "00-…" then "01-…".
         */
        private fun compressX509Certificates(verification: Verification): ByteArray {
            ByteArrayOutputStream().use { bytes ->
                ZipOutputStream(bytes).use { zip ->
                    zip.setLevel(6)
                    zip.setMethod(ZipOutputStream.DEFLATED)
                    var index = -1
                    for ((key, certificate) in verification.certificates) {
                        index++
                        zip.putNextEntry(ZipEntry(String.format("%02d-%016x.der", index, App.CYRENOR.hash(key.data))))
                        zip.write(certificate.encoded)
                        zip.closeEntry()
                    }
                    // finish() writes the zip central directory. The bytes are taken only after
                    // it, so the returned archive is complete even though the streams close later.
                    zip.finish()
                    zip.flush()
                    return bytes.toByteArray()
                }
            }
        }

        @JvmStatic
        @Throws(Throwable::class)
        fun parse_and_hash_certificates_of_split_apks(stream: InputStream): ParsingResult? {
            try {
                val results = HashSet<ParsingResult?>(3)
                JarInputStream(BufferedInputStream(stream), true).use { jar ->
                    while (true) {
                        val entry = jar.nextJarEntry ?: break
                        val name = entry.name ?: return null
                        val isApk = name.toLowerCase().endsWith(".apk")
                        val buffer = IO.new_buffer()
                        val file = if (isApk) {
                            // Prefix and suffix are hex strings of 12 random seed bytes each.
                            File.createTempFile(
                                String.format("%02x", BigInteger(1, SecureRandom.getSeed(12))),
                                String.format("%02x", BigInteger(1, SecureRandom.getSeed(12)))
                            )
                        } else null
                        println("$LOG_TAG -> temp file: $file")
                        try {
                            val out: OutputStream = if (isApk) BufferedOutputStream(FileOutputStream(file)) else ByteArrayOutputStream()
                            out.use {
                                while (true) {
                                    val read = jar.read(buffer)
                                    if (read < 0) break
                                    if (isApk) out.write(buffer, 0, read)
                                }
                                out.flush()
                                out.close()
                                if (file != null) {
                                    FileInputStream(file).use { input ->
                                        results.add(parse_and_hash_certificates_using_apk_verifier(FileChannelDataSource(input.channel)))
                                    }
                                }
                            }
                        } finally {
                            // The temporary copy is deleted whether or not parsing succeeded.
                            file?.delete()
                        }
                        // A second distinct result already means failure, so the remaining entries
                        // are skipped.
                        if (results.size > 1) break
                    }

                    val size = results.size
                    if (size == 0) return null
                    if (size != 1) throw RuntimeException("Input stream contains more than one ParsingResult")
                    val result = results.iterator().next()
                    println("$LOG_TAG -> parse_and_hash_certificates_of_split_apks() -> " + result!!.package_name)
                    return result
                }
            } catch (th: Throwable) {
                System.err.println("$LOG_TAG -> " + th.message)
                th.printStackTrace()
                return null
            }
        }

        /**
         * Returns a result only when apksig verifies the source and reports at least one signer
         * certificate. Certificates go into a TreeMap keyed by the SHA3-512 of their DER bytes, so
         * the same signer always produces the same key and order. Any exception is printed and
         * becomes null.
         */
        private fun parse_and_hash_certificates_using_apk_verifier(source: DataSource): ParsingResult? {
            try {
                val result = ApkVerifier.Builder(source).build().verify()
                println("$LOG_TAG -> parse_and_hash_certificates_using_apk_verifier() -> " + result.package_name())
                if (result.isVerified && result.signerCertificates != null && !result.signerCertificates.isEmpty()) {
                    val certificates = TreeMap<Bytes, X509Certificate>()
                    for (i in 0 until result.signerCertificates.size) {
                        val certificate = result.signerCertificates[i]
                        certificates[Bytes(Hash.sha3_512(certificate.encoded))] = certificate
                    }
                    return ParsingResult(result.package_name(), certificates)
                }
            } catch (th: Throwable) {
                System.err.println("$LOG_TAG -> " + th.message)
                th.printStackTrace()
            }
            return null
        }

        @JvmStatic
        @Throws(Throwable::class)
        fun parse_and_hash_certificates_using_jar_input_stream(stream: InputStream): ParsingResult? {
            try {
                val jar = JarInputStream(BufferedInputStream(stream), true)
                val certificates = TreeMap<Bytes, X509Certificate>()
                var packageName: String? = null
                while (true) {
                    val entry = jar.nextJarEntry
                    if (entry == null) {
                        println("$LOG_TAG -> parse_and_hash_certificates_using_jar_input_stream() -> $packageName")
                        return ParsingResult(packageName, certificates)
                    }
                    if (entry.isDirectory) continue

                    val name = entry.name
                    val isManifest = "AndroidManifest.xml" == name
                    // Only AndroidManifest.xml bytes are kept. The buffer's initial capacity is
                    // the entry size clamped to the range 0 to 1 MiB, since an unknown size is -1.
                    ByteArrayOutputStream(Math.min(1048576, Math.max(0, entry.size.toInt()))).use { out ->
                        val buffer = IO.new_buffer()
                        while (true) {
                            val read = jar.read(buffer, 0, buffer.size)
                            if (read < 0) break
                            if (isManifest) out.write(buffer, 0, read)
                        }
                        if (isManifest) {
                            packageName = ApkUtils.getPackageNameFromBinaryAndroidManifest(ByteBuffer.wrap(out.toByteArray()))
                        }
                    }

                    val entryCertificates = entry.certificates
                    if (entryCertificates != null && entryCertificates.isNotEmpty()) {
                        for (certificate in entryCertificates) {
                            if (certificate is X509Certificate) {
                                certificates[Bytes(Hash.sha3_512(certificate.encoded))] = certificate
                            }
                        }
                        // A signed entry adds its X.509 certificates; the same certificate seen in
                        // many entries maps to one key.
                        continue
                    }
                    // An unsigned entry outside META-INF ends the scan with null certificates.
                    // META-INF entries are exempt because the signature files themselves are not
                    // signed.
                    if (name != null && !name.startsWith("META-INF/")) {
                        println("$LOG_TAG -> parse_and_hash_certificates_using_jar_input_stream() -> $name -> has no certificates")
                        return ParsingResult(packageName, null)
                    }
                }
            } catch (th: Throwable) {
                System.err.println("$LOG_TAG -> " + th.message)
                th.printStackTrace()
                return null
            }
        }
    }
}
