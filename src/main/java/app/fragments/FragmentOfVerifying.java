/*
 * Lists earlier signature checks of APK files and installed apps, runs new checks on a worker
 * thread, and offers actions for each entry. Picker results come back to onActivityResult, keyed
 * by Request ordinal. verify shows a blocking dialog and hands off to verify_in_background. That
 * method tries the apksig verifier, then a signed-jar read, then a read as a bundle of split apks,
 * asks Server for a brand matching the certificate hashes, appends a Verification to the stored
 * list and bumps the stored last-update time. Three timer tasks poll that time, the statistics
 * counters and the server statistics. The copy action stashes the encoded Verification in the
 * fragment arguments so that onActivityResult can later write a zip of its certificates.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.App;
import app.R;
import app.ads.RvAdapterWithAds;
import app.kit.Apps;
import app.kit.Hash;
import app.kit.TmpFiles;
import app.server.RequestForCorrection;
import app.server.RequestForVerification;
import app.server.Server;
import app.server.Statistics;
import app.utils.DateTime;
import app.utils.DikSaf;
import app.utils.IO;
import app.utils.Ssaf;
import app.verification.Verification;

import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkUtils;
import com.android.apksig.internal.util.FileChannelDataSource;
import com.android.apksig.util.DataSource;

import d.apps.AppInfo;
import d.ass.Response;
import d.fad7.fragments.RecyclerViewFragment;
import d.nairud.Bytes;
import d.nairud.Nairud;
import d.res.DickToast;
import d.res.Menus;
import d.res.Ru;
import d.res.Views;
import d.res.intents.Intents;

import garbage.dgtv.Dgtv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rw.CounterInputStream;

import self.ApkSignerDataSource;

/**
 * The Timer and its three tasks are created with each fragment instance, scheduled in onCreate and
 * cancelled in onDestroy; a cancelled Timer cannot take new schedules, so the same instance must
 * not be scheduled twice.
 */
public final class FragmentOfVerifying extends RecyclerViewFragment {
  
  private static final String ID = "FragmentOfVerifying";
  
  /**
   * Bundle key for the encoded Verification written by the copy menu action just before the
   * create-document picker starts, and read back when that picker returns, because the result
   * intent carries only the target Uri.
   */
  private static final String EXTRA_VERIFICATION = ID+"::EXTRA_VERIFICATION";
  
  //
  private final Timer timer = new Timer();
  /**
   * Assigned in onViewCreated and read from the Timer thread by the statistics task, which skips
   * its update while either is still null.
   */
  private Dgtv dgtv__requests;
  private Dgtv dgtv__verified_apps;
  //
  public FragmentOfVerifying() {}
  //
  @Override @LayoutRes public int getLayoutResourceId() { return R.layout.fragment__of_verifying; }
  //
  public enum Request {
    
    /**
     * Ordinals double as activity request codes, so reordering these values changes which result
     * branch a code reaches.
     */
    UNKNOWN, PICK_A_FILE_TO_VERIFY, PICK_AN_APP_TO_VERIFY, PICK_A_FILE_TO_COPY_X509_CERTIFICATES_TO;
    
    /**
     * Cached once because values() builds a new array on every call.
     */
    private static final Request[] _values = values();
    
    /**
     * Any code outside 0 to length minus one, for example -1 or 4, maps to UNKNOWN, which
     * onActivityResult ignores.
     */
    private static final Request try_from_code(final int code) {
      if ((code >= 0) && (code < _values.length)) {
        return _values[code];
      } else {
        return UNKNOWN;
      }
    }
    
    public static final Request from_code(final int code) { return try_from_code(code); }
    
  }//enum Request
  //
  @Override
  public void onActivityResult(final int request_code, final int result_code, final Intent data) {
    // Any throwable from any branch below is logged and shown as a generic error toast, so a
    // failed pick never crashes the fragment.
    super.onActivityResult(request_code, result_code, data);
    final Context context = requireContext();
    final Request request = Request.from_code(request_code);
    try {
      switch (request) {
        case PICK_A_FILE_TO_VERIFY: {
          if (result_code == Activity.RESULT_OK) {
            // Takes the picker's persistable grants before the Uri is stored in a Verification
            // record.
            Intents.takeAllPersistableUriPermissions(context, data);
            final String display_name = Ssaf.getOpenableUriDisplayName(context, data.getData());
            verify(data.getData(), null, display_name, Verification.Source.APK_FILE);
          }
        } break;
        case PICK_AN_APP_TO_VERIFY: {
          if (result_code == Activity.RESULT_OK) {
            // If this extra is missing, app is null, the next line throws, and the catch below
            // shows the error toast.
            final AppInfo app = (AppInfo)data.getSerializableExtra("0c06c9e0-adc5332d-6e29444c-3ecc585a.FragmentOfApps.app");
            final ArrayList<Uri> apk_uris = Apps.make_apk_uri_list(context, app.package_name);
            Uri uri_of_main_apk = null;
            { // Select the smallest apk.
              // Strict less-than keeps the first of equal sizes; for sizes 120, 80, 80 the second
              // Uri is chosen. With an empty list the Uri stays null.
              long min_size = Long.MAX_VALUE; {
                for (final Uri apk_uri: apk_uris) {
                  final long apk_size = Ssaf.getSize(context, apk_uri);
                  if (apk_size < min_size) {
                    min_size = apk_size;
                    uri_of_main_apk = apk_uri;
                  }
                }
              }
            }
            // For label Notes, package a.b, version code 1234 and name 2.0 this yields "Notes
            // [a.b] #1,234 (2.0)"; the grouping separator follows the default locale.
            verify(
              uri_of_main_apk,
              app.package_name,
              String.format("%s [%s] #%,d (%s)", app.label, app.package_name, app.version_code, app.version_name),
              Verification.Source.INSTALLED_APP
            );
          }
        } break;
        case PICK_A_FILE_TO_COPY_X509_CERTIFICATES_TO: {
          if (result_code == Activity.RESULT_OK) {
            Intents.takeAllPersistableUriPermissions(context, data);
            // Rebuilds the Verification from the bytes stashed by the menu action and zips its
            // certificates in memory before the target document is opened.
            final byte[] file_bytes = compress_x509_certificates(
              Verification.try_from_nairud(
                Nairud.Companion.decode(getArguments().getByteArray(EXTRA_VERIFICATION), App.NO_LIMIT_DECODE_OPTIONS)
              )
            );
            try (final OutputStream stream = new BufferedOutputStream(context.getContentResolver().openOutputStream(data.getData()))) {
              stream.write(file_bytes);
              stream.flush();
            }
            // The success toast appears only after the whole buffer has been written and the
            // stream closed.
            DickToast.toast_with(context, android.R.string.ok);
          }
        } break;
        default: break;
      }//switch
    } catch (final Throwable ex) {
      Log.e("APKS#201/7.4.4", ex.getMessage(), ex);
      DickToast.toast_with(context, R.string.msg__unknown_error_try_again);
    }
  }//onActivityResult
  //
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    {
      // The list reload runs every second from the start, the counter refresh every second
      // starting 200 ms later, and the download every 30 s; all three share the Timer's single
      // thread, so a slow download delays the other two.
      timer.schedule(timer_task_of_main_db, 0, 1000);
      timer.schedule(timer_task_of_statistics, 200, 1000);
      timer.schedule(timer_task_of_downloading_statistics, 0, 30000);
    }
  }
  
  @Override
  public void onDestroy() {
    // Stops future runs; a task already running still finishes its current pass.
    timer.cancel();
    super.onDestroy();
  }
  //
  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    {
      // These fields stay null until this point, and the statistics task skips its update until
      // both are set.
      dgtv__requests = view.findViewById(R.id.dgtv__requests);
      dgtv__verified_apps = view.findViewById(R.id.dgtv__verified_apps);
      //
      setEmptyText(R.string.text__no_files);
      //
      for (final int id : new int[] { R.id.button__verify_a_live_app, R.id.button__verify_a_file }) {
        // Both buttons share one listener that dispatches on the view id.
        view.findViewById(id).setOnClickListener(on_click_listener_of_views);
      }
    }
  }
  //
  private final TimerTask timer_task_of_main_db = new TimerTask() {
    // Stored update time already shown in the list; null forces the first load. Only the Timer
    // thread reads or writes it.
    private Long last_update = null;
    
    @Override
    public void run() {
      try {
        final Context context = getContext();
        final long now = Verification.load_last_update(context);
        final Long last_update = this.last_update;
        // Reload only when the stored update time is newer than the one seen last.
        if ((last_update == null) || (now > last_update)) {
          final RecyclerView recyclerview = getRecyclerView();
          // Without a RecyclerView the remembered time is not advanced, so the next tick tries
          // again.
          if (recyclerview != null) {
            // The database is read on the Timer thread, and only the adapter update is posted to
            // the UI thread.
            final List<Verification> data = Verification.load_from_db(context);
            recyclerview.post(() -> {
              // The first successful load creates and installs the adapter; later loads only
              // replace its data.
              final RecyclerView.Adapter adapter = getRecyclerView().getAdapter();
              if (adapter instanceof AdapterOfVerifications) {
                ((AdapterOfVerifications)adapter).changeData(data);
              } else {
                final RvAdapterWithAds adapter_of_verifications = new AdapterOfVerifications(context, FragmentOfVerifying.this, recyclerview);
                //noinspection unchecked
                adapter_of_verifications.changeData(data);
                setAdapter(adapter_of_verifications);
              }
            });
            // Remember this timestamp.
            this.last_update = now;
          }//if
        }
      } catch (final Throwable ex) {
        Log.e("APKS#201/7.4.4", ex.getMessage(), ex);
      }
    }
  };
  //
  private final TimerTask timer_task_of_statistics = new TimerTask() {
    @Override
    public void run() {
      try {
        final Context context = getContext();
        // Each view field is read once, so the null check and the posted update use the same
        // values.
        final View view__requests = dgtv__requests;
        final View view__verified_apps = dgtv__verified_apps;
        if ((view__requests != null) && (view__verified_apps != null)) {
          // Shows what the download task last stored, so new server counts appear within about a
          // second of being stored.
          final Statistics statistics = Statistics.load_from_db(context);
          // Views may only be changed on the UI thread, hence the post.
          view__requests.post(() -> {
            ((Dgtv)view__requests).setText(Long.toString(statistics.verification_requests));
            ((Dgtv)view__verified_apps).setText(Long.toString(statistics.verified_apps));
          });
        }//if
      } catch (final Throwable ex) {
        Log.e("APKS#201/7.4.4", ex.getMessage(), ex);
      }
    }
  };
  //
  private final TimerTask timer_task_of_downloading_statistics = new TimerTask() {
    @Override
    public void run() {
      try {
        // The response code is only logged; the data goes to the store whatever the code.
        final Response response = Server.get_statistics();
        Log.i("APKS#201/7.4.4", "Downloading statistics from server: " + response.code);
        Statistics.store_to_db(getContext(), Statistics.try_from_nairud(response.data));
      } catch (final Throwable ex) {
        Log.e("APKS#201/7.4.4", ex.getMessage(), ex);
      }
    }//run
  };
  //
  private final View.OnClickListener on_click_listener_of_views = view -> on_view_click(this, view);
  //
  private static void show_unknown_error(final Activity activity) {
    DickToast.toast_with(activity, R.string.msg__unknown_error_try_again);
  }
  //
  private static void dismiss_dialog(final AlertDialog dialog) { dialog.dismiss(); };
  //
  public interface ProgressIndicator {
    /**
     * Returns a percentage that DialogRunnable prints with no decimals.
     */
    float progress_indicator();
  }//ProgressIndicator
  //
  private Thread start_monitor(final AlertDialog dialog, final String msg, final ProgressIndicator progress) {
    // Refreshes the dialog text once a second until the dialog is hidden or the thread is
    // interrupted. An interrupt during sleep throws, which ends the loop through the catch. A null
    // activity after detach also ends the loop the same way.
    final Thread thread = new Thread() {
      @Override
      public void run() {
        try {
          while (!isInterrupted() && dialog.isShowing()) {
            getActivity().runOnUiThread(new DialogRunnable(dialog, msg, progress));
            sleep(1000);
          }
        } catch (final Throwable ex) {
          Log.e("APKS#201/7.4.4", ex.getMessage(), ex);
        }
        Log.i("APKS#201/7.4.4", ID+" -> monitor thread finishing...");
      }//run
    };
    thread.start();
    return thread;
  }//start_monitor
  //
  public static void verify_in_background(
    final FragmentOfVerifying fragment,
    final Activity activity, final Uri uri, final AlertDialog dialog, final String package_name,
    final String display_name, final Verification.Source source
  ) {
    // Runs on a worker thread. Any throwable skips the save and shows the error toast. The dialog
    // is dismissed after success and after failure, and the TmpFiles are closed when the inner try
    // ends.
    try {
      try (final TmpFiles tmp_files = new TmpFiles()) {
        // The data source may place temporary copies in tmp_files, so it is only used inside this
        // try block.
        final ApkSignerDataSource apk_signer_data_source = ApkSignerDataSource.Companion.make(activity, uri, tmp_files);
        ParsingResult result; {
          // Progress is the share of the APK read so far; 3 MB read of 12 MB gives 25.
          final Thread monitor_thread = fragment.start_monitor(dialog, activity.getString(R.string.text__loading), () -> {
            final double apk_size = apk_signer_data_source.getSize();
            final double size_read = apk_signer_data_source.estimated_size_read();
            return (float)(100.0 * size_read / apk_size);
          });
          try {
            result = parse_and_hash_certificates_using_apk_verifier(apk_signer_data_source);
          } finally {
            // Interrupted in finally so the monitor stops even if parsing throws.
            monitor_thread.interrupt();
          }
        }
        final Map<Bytes, X509Certificate> certificates = null;
        final String verified_by;
        final String expected_brand_of_verified_by;
        {
          // The stream fallback runs only when the apk verifier gave no result or no certificates.
          if ((result == null) || (result.certificates == null) || result.certificates.isEmpty()) {
            final long apk_size = Ssaf.getSize(activity, uri);
            parsing_attempts:
            { // Fall back to reading the stream: first as a signed jar, then as a bundle of split apks.
              // Each pass reopens the Uri from its start: pass 0 reads it as a signed jar and pass
              // 1 as a bundle of split apks.
              for (int retry_counter = 0; retry_counter < 2; retry_counter += 1) {
                try (final CounterInputStream counter_stream = new CounterInputStream(activity.getContentResolver().openInputStream(uri))) {
                  // The second pass is shifted into the upper half of the bar. For a 10 MB file in
                  // pass 1 with 5 MB read: (5 + 10) * 100 / 20 = 75.
                  final long size_offset = retry_counter * apk_size;
                  final Thread monitor_thread = fragment.start_monitor(dialog, activity.getString(R.string.text__retrying), () -> {
                    // An unknown or zero size shows 0 rather than dividing by zero.
                    if (apk_size <= 0L) {
                      return 0.0f;
                    } else {
                      return (Math.min(counter_stream.total_read(), apk_size) + size_offset) * 100.0f / (apk_size * 2L);
                    }
                  });
                  try {
                    switch (retry_counter) {
                      case 0: result = parse_and_hash_certificates_using_jar_input_stream(counter_stream); break;
                      case 1: result = parse_and_hash_certificates_of_split_apks(counter_stream); break;
                      default: { result = null; } break;
                    }
                  } finally {
                    monitor_thread.interrupt();
                  }
                }//try
                // A pass that finds a package name ends the loop even if it found no certificates,
                // so the split-apk pass is skipped and no brand lookup follows.
                if ((result != null) && (result.package_name != null)) {
                  break parsing_attempts;
                }
              }//for
            }//parsing_attempts
          }
          // The server is asked only when certificates exist; otherwise both brand fields stay
          // null.
          if ((result != null) && (result.certificates != null) && !result.certificates.isEmpty()) {
            final int number_of_certificates = result.certificates.size();
            final ArrayList<Nairud> blobs = new ArrayList<>(number_of_certificates);
            // Only the SHA3-512 hash keys are sent, never the certificates themselves.
            for (final Bytes hash_of_x509_certificate : result.certificates.keySet()) {
              blobs.add(Nairud.Companion.from(hash_of_x509_certificate.getData()));
            }
            final Response response = Server.find_brand_from_signatures(blobs, result.package_name);
            switch (response.code) {
              case OK: {
                final Nairud data = response.data;
                // A map reply carries the brand and the expected brand, a bare string is the brand
                // alone, and any other reply means no brand.
                if (data instanceof Nairud.Map) {
                  final Map<Bytes, Nairud> response_data = data.getAs_map();
                  final Bytes key__expected_brand = new Bytes("expected-brand");
                  final Bytes key__brand = new Bytes("brand");
                  expected_brand_of_verified_by = App.nairud_to_str(response_data.get(key__expected_brand));
                  verified_by = App.nairud_to_str(response_data.get(key__brand));
                } else if (data instanceof Nairud.String) {
                  verified_by = data.getAs_str();
                  expected_brand_of_verified_by = null;
                } else {
                  verified_by = null;
                  expected_brand_of_verified_by = null;
                }
              } break;
              // Throwing here skips the save, so a failed lookup leaves no record and shows the
              // error toast.
              default: { throw new RuntimeException("Server returned: "+response.code); }
            }//switch
          } else {
            verified_by = null;
            expected_brand_of_verified_by = null;
          }
        }
        { // Save to db.
          // Appends to the whole stored list and writes it back with a fresh id.
          final List<Verification> verifications = Verification.load_from_db(activity);
          final long id = Verification.new_id(activity);
          // An explicit package name (installed app) comes first, then the parsed package name,
          // then the display name; a picked file that cannot be parsed is listed under its display
          // name.
          final String verified_app = TextUtils.isEmpty(package_name)
            ? ((result != null) && !TextUtils.isEmpty(result.package_name) ? result.package_name : display_name)
            : package_name
          ;
          final long time = System.currentTimeMillis();
          verifications.add(
            new Verification(
              id,
              verified_app, display_name, uri, source, expected_brand_of_verified_by, verified_by, time,
              (result != null) ? result.certificates : certificates
            )
          );
          Verification.store_to_db(activity, verifications);//[Save!]
          // Written after the list, so the list task, which checks this time before reading the
          // list, only reloads once the new record is stored and shows it within about a second.
          Verification.store_last_update(activity, System.currentTimeMillis());
        }
      }
    } catch (final Throwable ex) {
      Log.e("APKS#201/7.4.4", ex.getMessage(), ex);
      // The toast must be shown on the UI thread.
      activity.runOnUiThread(new ActivityRunnable(activity));
    }
    // Dismissing the dialog also ends any monitor loop, since each loop checks isShowing.
    activity.runOnUiThread(new DispatchRunnable<>(dialog));
  }//verify_in_background
  //
  private void verify(
    final Uri uri,
    final String package_name,
    final String display_name,
    final Verification.Source source
  ) {
    // Runs on the UI thread; the dialog it shows is closed later by the worker thread.
    try {
      final Activity activity = getActivity();
      // Not cancelable, so the user cannot close it while the worker is still running; only
      // DispatchRunnable dismisses it.
      final AlertDialog dialog = (new AlertDialog.Builder(activity)).setCancelable(false).setMessage(R.string.text__loading).show();
      (new Thread(
        new VerificationRunnable(
          this, activity, uri, dialog, package_name, display_name, source
        )
      )).start();
    } catch (final Throwable ex) {
      Log.e("APKS#201/7.4.4", ex.getMessage(), ex);
      DickToast.toast_with(getContext(), R.string.msg__unknown_error_try_again);
    }
  }//verify
  //
  private static void on_view_click(final FragmentOfVerifying fragment, final View view) {
    // The request code is the Request ordinal, which onActivityResult maps back through
    // Request.from_code.
    final int id = view.getId();
    if (id == R.id.button__verify_a_file) {
      final int request_code = Request.PICK_A_FILE_TO_VERIFY.ordinal();
      fragment.startActivityForResult(DikSaf.make_intent_to_pick_any_file(), request_code);
    } else if (id == R.id.button__verify_a_live_app) {
      final int request_code = Request.PICK_AN_APP_TO_VERIFY.ordinal();
      // The chosen app comes back in the PICK_AN_APP_TO_VERIFY branch.
      fragment.startActivityForResult(FragmentOfApps.makePickerIntent(fragment.getActivity(), R.string.text__pick_an_app_to_verify), request_code);
    }
  }
  //
  public static final class AdapterOfVerifications extends RvAdapterWithAds<List<Verification>> {
    
    /**
     * Theme control color, white when the attribute is missing, used to tint each row's menu icon.
     */
    private final int color_control_normal;
    
    private final FragmentOfVerifying fragment;
    
    private AdapterOfVerifications(final Context context, final FragmentOfVerifying fragment, final RecyclerView view) {
      super(context, view);
      this.fragment = fragment;
      color_control_normal = Ru.getAttrColor(context, android.R.attr.colorControlNormal, Color.WHITE);
    }
    //
    @Override public int getDataItemCount() {
      final List<Verification> data = getData();
      // Null data counts as zero rows.
      return (data == null) ? 0 : data.size();
    }
    //
    @Override
    public int getItemViewType(final int position) {
      // A nonzero type from the base adapter marks one of its own rows; data rows use the item
      // layout id as their view type.
      final int type = super.getItemViewType(position);
      return (type != 0) ? type : ItemViewHolder.get_layout_id();
    }
    //
    @Override
    public long getItemId(final int position) {
      final long id = super.getItemId(position);
      // Data rows get NO_ID from the base adapter and use the Verification id, found through
      // positionToDataPosition because base-adapter rows shift positions.
      return (id != RecyclerView.NO_ID) ? id : getData().get(positionToDataPosition(position)).id;
    }
    //
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int type) {
      final RecyclerView.ViewHolder vh;
      // A null holder from the base adapter means a data row, which gets a freshly inflated item
      // view.
      vh = super.onCreateViewHolder(parent, type);
      if (vh != null) {
        return vh;
      } else {
        final View view = LayoutInflater.from(parent.getContext()).inflate(ItemViewHolder.get_layout_id(), parent, false);
        return new ItemViewHolder(view);
      }
    }
    
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
      // Any other holder belongs to the base adapter and is bound there.
      if (holder instanceof ItemViewHolder) {
        final List<Verification> data = getData();
        final Verification item_data = data.get(positionToDataPosition(position));
        bind_item_view_holder((ItemViewHolder)holder, item_data);
      } else {
        super.onBindViewHolder(holder, position);
      }
    }
    
    private void bind_item_view_holder(final ItemViewHolder item_view_holder, final Verification item_data) {
      ItemViewHolder.get_text_title(item_view_holder).setText(item_data.display_name);
      // Shows "---" when no package name is known.
      ItemViewHolder.get_text_id(item_view_holder).setText(TextUtils.isEmpty(item_data.package_name) ? "---" : item_data.package_name);
      ItemViewHolder.get_text_source(item_view_holder).setText(item_data.source.res_title);
      ItemViewHolder.get_text_date(item_view_holder).setText(DateTime.formatSameDayTime(item_data.time));
      //
      if (TextUtils.isEmpty(item_data.brand)) {
        final String s_unknown = context.getString(R.string.unknown);
        if (TextUtils.isEmpty(item_data.expected_brand)) {
          ItemViewHolder.get_text_brand(item_view_holder).setText(s_unknown);
        } else {
          ItemViewHolder.get_text_brand(item_view_holder)
            .setText(s_unknown+" ("+context.getString(R.string.fmt__expected_x, item_data.expected_brand)+")");
        }
      } else {
        ItemViewHolder.get_text_brand(item_view_holder).setText(item_data.brand);
      }
      //
      final int color;
      // The brand text color shows whether a brand was found.
      color = Ru.getColor(
        context, TextUtils.isEmpty(item_data.brand) ?
          R.color.fragment__verifying_files__list_item__jar_file__not_signed :
          R.color.fragment__verifying_files__list_item__jar_file__signed
      );
      ItemViewHolder.get_text_brand(item_view_holder).setTextColor(color);
      //
      ItemViewHolder.get_image_menu(item_view_holder).setColorFilter(color_control_normal);
    
      // Handle onClick
      {
        // A new listener is made on each bind because holders are recycled and must open the menu
        // for their current row.
        ItemViewHolder.get_image_menu(item_view_holder).setOnClickListener(new AdapterClickListener(this, item_data));
      }
    }//bind_item_view_holder
    //
    private void show_menu(final View base_view, final Verification verification) {
      // A record with a brand can only ask for a correction, one without a brand can only ask for
      // verification, and copying needs stored certificates.
      final boolean is_verified = !TextUtils.isEmpty(verification.brand);
      final PopupMenu menu = new PopupMenu(context, base_view);
      menu.inflate(R.menu.adapter__of_verifications__list_item__verification);
      Menus.setup(menu.getMenu());
      menu.getMenu().findItem(R.id.action__request_for_verification).setEnabled(!is_verified);
      menu.getMenu().findItem(R.id.action__request_for_correction).setEnabled(is_verified);
      menu.getMenu().findItem(R.id.action__copy_x509_certificates_to).setEnabled(verification.has_certificates());
      //
      menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
          try {
            final int item_id = item.getItemId();
            if (item_id == R.id.action__request_for_verification) {
              confirm_user_to_send_request_for_verification(verification);
            } else if (item_id == R.id.action__request_for_correction) {
              confirm_user_to_send_request_for_correction(verification);
            } else if (item_id == R.id.action__copy_x509_certificates_to) {
              // The record is stashed before the picker starts because the result callback gets
              // only the target Uri.
              fragment.getArguments().putByteArray(EXTRA_VERIFICATION, verification.to_nairud().encode_as_bytes());
              fragment.startActivityForResult(
                (
                  new Intent(Intent.ACTION_CREATE_DOCUMENT)
                  .addCategory(Intent.CATEGORY_OPENABLE)
                  .setType("application/zip")
                  .putExtra(Intent.EXTRA_TITLE,
                    context.getString(
                      R.string.fmt__file_name__x509_certificates_of,
                      (verification.package_name != null) ? verification.package_name : context.getString(R.string.unknown)
                    )
                  )
                ),
                Request.PICK_A_FILE_TO_COPY_X509_CERTIFICATES_TO.ordinal()
              );
            } else { return false; }
          } catch (final Throwable ex) {
            Log.e("APKS#201/7.4.4", ex.getMessage(), ex);
            DickToast.toast_with(context, R.string.msg__unknown_error_try_again);
          }
          return true;
        }
      });
      //
      menu.show();
    }//show_menu
    //
    private void confirm_user_to_send_request_for_verification(final Verification verification) {
      (new AlertDialog.Builder(context))
        .setTitle(R.string.text__request_for_verification)
        .setView(R.layout.dialog__request_for_verification)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok, new VerificationClickListener(verification, true))
      .show();
    }//confirm_user_to_send_request_for_verification
    //
    private void confirm_user_to_send_request_for_correction(final Verification verification) {
      (new AlertDialog.Builder(context))
        .setTitle(R.string.text__request_for_correction)
        .setView(R.layout.dialog__request_for_verification)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok, new VerificationClickListener(verification, false))
      .show();
    }//confirm_user_to_send_request_for_correction
    
    /**
     * Binds one row's Verification to its menu icon so the popup acts on that record.
     */
    private static final class AdapterClickListener implements View.OnClickListener {
      private final AdapterOfVerifications adapter;
      private final Verification verification;
      public AdapterClickListener(final AdapterOfVerifications adapter, final Verification verification) {
        this.adapter = adapter;
        this.verification = verification;
      }
      @Override
      public void onClick(final View view) { adapter.show_menu(view, verification); }
    }//AdapterClickListener
    
    /**
     * One listener serves both dialogs; the flag picks which request is sent.
     */
    private static final class VerificationClickListener implements DialogInterface.OnClickListener {
      private final Verification verification;
      private final boolean is_request_for_verification;
      public VerificationClickListener(final Verification verification, final boolean is_request_for_verification) {
        this.verification = verification;
        this.is_request_for_verification = is_request_for_verification;
      }
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        try {
          // The note comes from the edit field in the dialog's custom layout, trimmed, and is sent
          // on a new thread because network calls must not run on the UI thread.
          final EditText edit = ((AlertDialog)dialog).findViewById(R.id.edit__note);
          String note = (edit.getText() == null) ? null : edit.getText().toString().trim();
          (new Thread(() -> {
            if (is_request_for_verification) {
              send_verification_request(verification, note);
            } else {
              send_correction_request(verification, note);
            }
          })).start();
        } catch (final Throwable ex) {
          Log.e("APKS#201/7.4.4", ex.getMessage(), ex);
        }
      }//onClick
    }//VerificationClickListener
    
    /**
     * Fire and forget: only the response code is logged, and a record without certificates makes
     * keySet throw, which is only logged.
     */
    static void send_verification_request(final Verification verification, final String note) {
      try {
        final Response response = Server.add_request_for_verification(
          new RequestForVerification(verification.package_name, null, note, verification.certificates.keySet())
        );
        Log.i("APKS#201/7.4.4", "Server response of request-for-verification: " + response.code);
      } catch (final Throwable ex) {
        Log.e("APKS#201/7.4.4", ex.getMessage(), ex);
      }
    }//send_verification_request
    
    /**
     * Same flow as the verification request, but sends a correction request.
     */
    static void send_correction_request(final Verification verification, final String note) {
      try {
        final Response response = Server.add_request_for_correction(
          new RequestForCorrection(verification.package_name, null, note, verification.certificates.keySet())
        );
        Log.i("APKS#201/7.4.4", "Server response of request-for-correction: " + response.code);
      } catch (final Throwable ex) {
        Log.e("APKS#201/7.4.4", ex.getMessage(), ex);
      }
    }//send_correction_request
    
    /**
     * Looks up each row view once per inflated layout so binding does not search the view tree
     * again.
     */
    public static final class ItemViewHolder extends RecyclerView.ViewHolder {
      
      private static final @LayoutRes int LAYOUT_ID = R.layout.adapter__of_verifications__list_item__verification;
      
      private final TextView text__title;
      private final TextView text__id;
      private final TextView text__brand;
      private final TextView text__source;
      private final TextView text__date;
      private final ImageView image__menu;
      private final ProgressBar progress_bar;
      
      public ItemViewHolder(final View view) {
        super(view);
        text__title = Views.findById(view, R.id.text__title);
        text__id = Views.findById(view, R.id.text__id);
        text__source = Views.findById(view, R.id.text__source);
        text__brand = Views.findById(view, R.id.text__brand);
        text__date = Views.findById(view, R.id.text__date);
        image__menu = Views.findById(view, R.id.image__menu);
        progress_bar = Views.findById(view, R.id.progress_bar);
      }

      private static TextView get_text_id(final ItemViewHolder view_holder) { return view_holder.text__id; }
      private static TextView get_text_title(final ItemViewHolder view_holder) { return view_holder.text__title; }
      private static TextView get_text_brand(final ItemViewHolder view_holder) { return view_holder.text__brand; }
      private static TextView get_text_source(final ItemViewHolder view_holder) { return view_holder.text__source; }
      private static TextView get_text_date(final ItemViewHolder view_holder) { return view_holder.text__date; }
      private static ImageView get_image_menu(final ItemViewHolder view_holder) { return view_holder.image__menu; }
      
      /**
       * The layout id also serves as the view type of data rows.
       */
      public static @LayoutRes int get_layout_id() { return LAYOUT_ID; }
      
    }//class ItemViewHolder
    
  }//class AdapterOfVerifications
  //
  private static final class VerificationRunnable implements Runnable {
    
    /**
     * Carries verify's arguments to the static verify_in_background on a new thread.
     */
    private final FragmentOfVerifying fragment;
    private final Activity activity;
    private final Uri uri;
    private final AlertDialog dialog;
    private final String package_name;
    private final String display_name;
    private final Verification.Source source;
    
    public VerificationRunnable(
      final FragmentOfVerifying fragment,
      final Activity activity, final Uri uri, final AlertDialog dialog, final String package_name,
      final String display_name, final Verification.Source source
    ) {
      this.fragment = fragment;
      this.activity = activity;
      this.uri = uri;
      this.dialog = dialog;
      this.package_name = package_name;
      this.display_name = display_name;
      this.source = source;
    }
    
    @Override
    public void run() {
      verify_in_background(fragment, activity, uri, dialog, package_name, display_name, source);
    }
    
  }//class VerificationRunnable
  //
  private static final class DialogRunnable implements Runnable {
    
    /**
     * Posted to the UI thread once a second by a monitor thread.
     */
    private final AlertDialog dialog;
    private final String msg;
    private final ProgressIndicator progress;
    
    public DialogRunnable(final AlertDialog dialog, final String msg, final ProgressIndicator progress) {
      this.dialog = dialog;
      this.msg = msg;
      this.progress = progress;
    }//DialogRunnable
    
    public static void set_progress_message(final AlertDialog dialog, final String msg, final ProgressIndicator progress) {
      final Context context = dialog.getContext();
      // A message M with progress 37.6 gives "M (38%)", since %.0f rounds half up.
      dialog.setMessage(String.format("%s (%,.0f%%)", msg, progress.progress_indicator()));
    }
    
    @Override
    public void run() { set_progress_message(dialog, msg, progress); }
    
  }//class DialogRunnable
/*__________________________________________________________________________________________________________________________________*/
  //
  private static final class ActivityRunnable implements Runnable {
    
    /**
     * Shows the generic error toast on the UI thread after a failed verification.
     */
    private final Activity activity;
    
    public ActivityRunnable(final Activity activity) {
      this.activity = activity;
    }
    
    @Override
    public void run() { show_unknown_error(activity); }
    
  }//class ActivityRunnable
  //
  private static final class DispatchRunnable<T> implements Runnable {
    
    /**
     * run casts this to AlertDialog, so it is only built with a dialog here.
     */
    private final T dialog;
    
    public DispatchRunnable(final T dialog) {
      this.dialog = dialog;
    }
    
    @Override
    public void run() { dismiss_dialog((AlertDialog)dialog); }
    
  }//class DispatchRunnable
  //
  private static byte[] compress_x509_certificates(final Verification verification)
    throws IOException, CertificateEncodingException
  {
    // Builds the whole zip in memory, one DER entry per certificate. An entry name is a two-digit
    // index plus 16 hex digits of a 64-bit hash of the SHA3 key; index 3 with hash 0x1a gives
    // 03-000000000000001a.der.
    try (final ByteArrayOutputStream array_output_stream = new ByteArrayOutputStream()) {
      try (final ZipOutputStream zip_stream = new ZipOutputStream(array_output_stream)) {
        // Deflate at level 6.
        zip_stream.setLevel(6);
        zip_stream.setMethod(Deflater.DEFLATED);
        { // Iterate over X509 Certificates
          int index = -1;
          for (final Map.Entry<Bytes, X509Certificate> entry : verification.certificates.entrySet()) {
            index += 1;
            final long x509_certificate_id = App.CYRENOR.hash(entry.getKey().getData());
            final ZipEntry zip_entry = new ZipEntry(String.format("%02d-%016x.der", index, x509_certificate_id));
            zip_stream.putNextEntry(zip_entry);
            zip_stream.write(entry.getValue().getEncoded());
            zip_stream.closeEntry();
          }//for
        }//index
        // finish writes the central directory; without it the returned bytes would not form a
        // complete zip.
        zip_stream.finish();
        zip_stream.flush();
        return array_output_stream.toByteArray();
      }//try
    }//try
  }//compress_x509_certificates
  /**
   * Package name and hashed X509 certificates parsed from an apk.
   */
  public static final class ParsingResult {
    
    /**
     * The package name may be null; certificates are keyed by the SHA3-512 hash of their DER
     * encoding and are null when an unsigned entry ended parsing.
     */
    public final String package_name;
    public final Map<Bytes, X509Certificate> certificates;
    
    public ParsingResult(final String package_name, final Map<Bytes, X509Certificate> certificates) {
      this.package_name = package_name;
      this.certificates = certificates;
    }//ParsingResult
    
    @Override
    public boolean equals(final Object obj) {
      // Compares package names and then the maps entry by entry, so split apks with the same
      // package and signers count as one in the HashSet below.
      if (!(obj instanceof ParsingResult)) { return false; }
      final ParsingResult another = (ParsingResult)obj;
      if (!Objects.equals(package_name, another.package_name)) { return false; }
      // Two null maps are equal, while a null map and a non-null one are not.
      if ((certificates == null) && (another.certificates == null)) { return true; }
      if ((certificates != null) && (another.certificates != null) && (certificates.size() == another.certificates.size())) {
        for (final Bytes key : certificates.keySet()) {
          if (!Objects.equals(certificates.get(key), another. certificates.get(key))) { return false; }
        }//for
      } else { return false; }
      return true;
    }//equals
    
    @Override
    public int hashCode() { return Arrays.hashCode(new Object[] { package_name, certificates }); }
    
  }//ParsingResult
  
  public static ParsingResult parse_and_hash_certificates_of_split_apks(final InputStream input_stream) throws Throwable {
    try {
      // Collects distinct per-split results; a second distinct one means the splits disagree.
      final Set<ParsingResult> container = new HashSet<>(3);
      try (final JarInputStream stream = new JarInputStream(new BufferedInputStream(input_stream), true)) {
      jar_loop:
        while (true) {
          final JarEntry jar_entry = stream.getNextJarEntry();
          if (jar_entry == null) { break jar_loop; }
          final String jar_entry_name = jar_entry.getName();
          // An entry without a name ends parsing with null.
          if (jar_entry_name == null) { return null; }
          // Apk entries are copied to a temp file, other entries are only read through.
          final boolean is_apk_entry = jar_entry_name.toLowerCase().endsWith(".apk");
          final byte[] buffer = IO.new_buffer();
          File tmp_file = null;
          try {
            OutputStream stream_of_jar_apk = null;
            if (is_apk_entry) {
              // The prefix and suffix are random hex strings.
              tmp_file = File.createTempFile(
                String.format("%02x", new BigInteger(1, SecureRandom.getSeed(12))),
                String.format("%02x", new BigInteger(1, SecureRandom.getSeed(12)))
              );
            }
            System.out.println("APKS#201/7.4.4 -> temp file: " + tmp_file);
            try {
              // Every entry is read to its end; only apk entries keep their bytes.
              stream_of_jar_apk = is_apk_entry ?
                new BufferedOutputStream(new FileOutputStream(tmp_file)) :
                new ByteArrayOutputStream();
              for (int readed; (readed = stream.read(buffer)) >= 0;) {
                if (is_apk_entry) {
                  stream_of_jar_apk.write(buffer, 0, readed);
                }
              }//for
              stream_of_jar_apk.flush();
            } finally {
              if (stream_of_jar_apk != null) { stream_of_jar_apk.close(); }
            }
            if (tmp_file != null) {
              // Parse apk file and collect all accessible X509 Certificates:
              try (final FileInputStream tmp_file_stream = new FileInputStream(tmp_file)) {
                container.add(parse_and_hash_certificates_using_apk_verifier(new FileChannelDataSource(tmp_file_stream.getChannel())));
                // Stops at the second distinct result, which the size check below turns into an
                // exception.
                if (container.size() > 1) { break jar_loop; }
              }
            }
          } finally {//try
            // The temp file is deleted whether parsing succeeded or not.
            if (tmp_file != null) { tmp_file.delete(); }
          }
        }//while
        final int container_size = container.size();
        // No result gives null and exactly one is returned; base and config splits sharing package
        // and signers give one.
        if (container_size == 0) { return null; }
        else if (container_size != 1) { throw new RuntimeException("Input stream contains more than one ParsingResult"); }
        final ParsingResult result = container.iterator().next();
        System.out.println("APKS#201/7.4.4 -> parse_and_hash_certificates_of_split_apks() -> " + result.package_name);
        return result;
      }
    } catch (final Throwable ex) {
      // Errors, including the mismatch exception above, are printed and end in null.
      System.err.println("APKS#201/7.4.4 -> " + ex.getMessage());
      ex.printStackTrace();
    }
    return null;
  }//parse_and_hash_certificates_of_split_apks
  //
  private static ParsingResult parse_and_hash_certificates_using_apk_verifier(final DataSource data_source) throws Throwable {
    try {
      // The package name is read from the same data source after verifying.
      final ApkVerifier.Result result = (new ApkVerifier.Builder(data_source)).build().verify();
      final String package_name = ApkUtils.getPackageNameFromBinaryAndroidManifest(ApkUtils.getAndroidManifest(data_source));
      System.out.println("APKS#201/7.4.4 -> parse_and_hash_certificates_using_apk_verifier() -> "+package_name);
      // Only a verified APK with at least one signer certificate yields a result; any other case
      // returns null, which starts the stream fallback in verify_in_background.
      if (result.isVerified() && (result.getSignerCertificates() != null) && !result.getSignerCertificates().isEmpty()) {
        final TreeMap<Bytes, X509Certificate> hashes_of_x509_certificates = new TreeMap<>();
        for (int i = 0; i < result.getSignerCertificates().size(); i += 1) {
          final X509Certificate x509_certificate = result.getSignerCertificates().get(i);
          // The SHA3-512 hash of the DER encoding is the key used for the server lookup, the
          // requests and the zip entry names.
          final Bytes hash_of_x509_certificate = new Bytes(Hash.sha3_512(x509_certificate.getEncoded()));
          hashes_of_x509_certificates.put(hash_of_x509_certificate, x509_certificate);
        }
        return new ParsingResult(package_name, hashes_of_x509_certificates);
      }
    } catch (final Throwable ex) {
      System.err.println("APKS#201/7.4.4 -> " + ex.getMessage());
      ex.printStackTrace();
    }//catch
    return null;
  }//parse_and_hash_certificates_using_apk_verifier
  //
  public static ParsingResult parse_and_hash_certificates_using_jar_input_stream(final InputStream input_stream) throws Throwable {
    try {
      // With verify set, an entry's certificates become available only after the entry has been
      // read to its end.
      final JarInputStream jar_input_stream = new JarInputStream(new BufferedInputStream(input_stream), true);
      JarEntry jar_entry;
      String package_name = null;
      final TreeMap<Bytes, X509Certificate> hashes_of_x509_certificates = new TreeMap<>();
      while ((jar_entry = jar_input_stream.getNextJarEntry()) != null) {
        if (jar_entry.isDirectory()) { continue; }
        final String name = jar_entry.getName();
        final boolean is_manifest_xml = "AndroidManifest.xml".equals(name);
        // Initial capacity is clamped to 0 to 1 MiB; an unknown size of -1 gives 0 and a 3 MB
        // entry gives 1 MiB.
        try (final ByteArrayOutputStream byte_buffer = new ByteArrayOutputStream(Math.min(1024 * 1024, Math.max(0, (int) jar_entry.getSize())))) {
          final byte[] buffer = IO.new_buffer();
          // Read to the end for every entry so getCertificates is filled; only manifest bytes are
          // kept.
          for (int readed; (readed = jar_input_stream.read(buffer, 0, buffer.length)) >= 0;) {
            if (is_manifest_xml) {
              byte_buffer.write(buffer, 0, readed);
            }
          }
          if (is_manifest_xml) {
            final ByteBuffer byte_buf = ByteBuffer.wrap(byte_buffer.toByteArray());
            // The package name is read from the binary manifest bytes.
            package_name = ApkUtils.getPackageNameFromBinaryAndroidManifest(byte_buf);
          }
        }//try
        final Certificate[] certificates = jar_entry.getCertificates();
        if ((certificates != null) && (certificates.length > 0)) {
          for (final Certificate certificate : certificates) {
            if (certificate instanceof X509Certificate) {
              final X509Certificate x509_certificate = (X509Certificate)certificate;
              final Bytes hash_of_x509_certificate = new Bytes(Hash.sha3_512(x509_certificate.getEncoded()));
              hashes_of_x509_certificates.put(hash_of_x509_certificate, x509_certificate);
            }//if
          }//for
        } else {
          // The first unsigned entry outside META-INF ends parsing with null certificates and
          // whatever package name was read so far, which is null if the manifest came later.
          if ((name != null) && !name.startsWith("META-INF/")) {
            System.out.println("APKS#201/7.4.4 -> parse_and_hash_certificates_using_jar_input_stream() -> " + name + " -> has no certificates");
            return new ParsingResult(package_name, null);
          }
        }
      }//while
      System.out.println("APKS#201/7.4.4 -> parse_and_hash_certificates_using_jar_input_stream() -> " + package_name);
      // The map is empty when no entry carried an X509 certificate, for example when all entries
      // sit under META-INF.
      return new ParsingResult(package_name, hashes_of_x509_certificates);
    } catch (final Throwable ex) {
      System.err.println("APKS#201/7.4.4 -> " + ex.getMessage());
      ex.printStackTrace();
    }//catch
    // Any error ends in null.
    return null;
  }//parse_and_hash_certificates_using_jar_input_stream
  
}//class FragmentOfVerifying
