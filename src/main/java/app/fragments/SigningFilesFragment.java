/*
 * Lists signing jobs that a bound service is running, followed by one page of past signing records
 * read from a content provider, and drives the multi-step flow that starts a new job. A button
 * click leads through a chain of startActivityForResult steps (keystore, then input file or app,
 * then output document). Each step stores its choice in the fragment arguments so that later steps
 * can read it. The last step hands everything to ZsService. One view model counts keystores to
 * decide whether a keystore picker is needed; another runs a paged raw SQL query whose offset
 * comes from a paging child fragment. Service callbacks are posted to the UI thread, where the
 * adapter shows live jobs ahead of the cursor rows.
 */
package app.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.collection.LruCache;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.activities.BaseAdsActivity;
import app.activities.DialogActivity;
import app.ads.RvAdapterWithAds;
import app.kit.Apps;
import app.kit.DickApps;
import app.kit.DickPermissions;
import app.providers.SignedFilesProvider;
import app.services.ZsService;
import app.utils.AppSettings;
import app.utils.DateTime;
import app.utils.DikSaf;
import app.utils.Ssaf;
import app.utils.Views;

import d.apps.AppInfo;
import app.arch.AcuVm;
import d.fad7.ActivityWithFragments;
import d.fad7.Fad7;
import d.fad7.Fad7Handler;
import d.fad7.fragments.CppnFragment;
import d.fad7.fragments.RecyclerViewFragment;
import d.fad7.fragments.WideRecyclerViewFragment;
import d.kib.K;
import d.res.DickToast;
import d.res.Ru;
import d.res.UI;
import d.sp.HellFileProvider;
import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;
import d.sp.utils.CPOBuilder;
import d.sp.utils.Strings;
import d.wls.IWakeLockService;
import d.wls.IWakeLockServiceEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own dialog-message handler through fad7HandlerId and handleFad7Msg, and as the
 * ServiceConnection for binding ZsService, so one instance owns both the UI and the service
 * listener.
 */
public
class SigningFilesFragment extends WideRecyclerViewFragment implements BaseFragment, Fad7Handler, ServiceConnection
{
  private static final String LOG_TAG = "APKS#121/7.3.11";

  /**
   * Used as the prefix of the argument keys below, which keeps them apart from other keys in the
   * same bundle.
   */
  @SuppressWarnings("unused")
  private static final String CLASSNAME = SigningFilesFragment.class.getName();
  /**
   * Returned by fad7HandlerId and used as the prefix of the task ids, so dialog messages can be
   * matched back to this fragment.
   */
  private static final String ID = "bdf8dbd6-e5ada185-e01af6cf-c373eef8.SigningFilesFragment";

  /**
   * These keys hold the state between activity-result steps in getArguments(). Fragment arguments
   * are saved with the fragment, so the values outlive a recreation while a picker activity is in
   * front.
   */
  private static final String EXTRA_INPUT_ZIP_URIS       = CLASSNAME + ".EXTRA_INPUT_ZIP_URIS";
  private static final String EXTRA_ZIP_URI_DISPLAY_NAME = CLASSNAME + ".ZIP_URI_DISPLAY_NAME";
  private static final String EXTRA_KEYSTORE_ID          = CLASSNAME + ".KEYSTORE_ID";
  private static final String EXTRA_SIGNED_FILE_ID       = CLASSNAME + ".SIGNED_FILE_ID";
  private static final String EXTRA_INPUT_URI            = CLASSNAME + ".INPUT_URI";
  private static final String EXTRA_OUTPUT_URI           = CLASSNAME + ".OUTPUT_URI";
  private static final String EXTRA_SIGNED_FILES_OFFSET  = CLASSNAME + ".SIGNED_FILES_OFFSET";

  /**
   * Task ids tag the dialogs and the paging child; handleFad7Msg switches on them.
   */
  private static final String TASK_DELETE_SIGNED_FILE = ID + ".delete_signed_file";
  private static final String TASK_SIGNED_FILES_PAGE_CHANGED = ID + ".signed_files_page_changed";

  /**
   * Must match the "AS keystore_uri" alias in the SQL built by updateParamsForModelOfSignedFiles.
   * changeData looks the column up by this name.
   */
  private static final       String COLUMN_KEYSTORE_URI               = "keystore_uri";
  /**
   * Request codes tell the steps apart in onActivityResult. The file flow runs 3, then 0, then 1.
   * The live-app flow runs 4, then 2, then 1. When only one keystore exists, a flow starts at 0 or
   * 2.
   */
  private static final       int    REQ_OPEN_APK_JAR_ZIP_DOC_TO_SIGN  = 0;
  private static final       int    REQ_SAVE_APK_JAR_ZIP_DOC_TO_SIGN  = 1;
  private static final       int    REQ_PICK_AN_APP_TO_SIGN           = 2;
  private static final       int    REQ_PICK_KEYSTORE_TO_SIGN_A_FILE  = 3;
  private static final       int    REQ_PICK_KEYSTORE_TO_SIGN_A_LIVE_APP = 4;

  /**
   * Service listener callbacks arrive on binder threads; this handler moves adapter updates onto
   * the main thread.
   */
  private final Handler uiHandler = UI.Companion.new_handler();

  /**
   * Runs a COUNT(*) over the keystore files table. The single integer it returns feeds
   * keyStoreCount through the observer in onCreate.
   */
  protected static final class ModelOfKeyStoreCount extends AcuVm
  {
    public ModelOfKeyStoreCount(@NonNull final Application app)
    {
      super(app);
      this.cursor.setParams(SimpleContract.getContentUri(app, SignedFilesProvider.class, SignedFilesProvider.KeystoreFiles.class), new String[]{"COUNT(*)"}, null, null, null);
    }
  }

  /**
   * Starts with no query. updateParamsForModelOfSignedFiles supplies one, because the query
   * depends on the page offset kept in the arguments.
   */
  protected static final class ModelOfSignedFiles extends AcuVm
  {
    public ModelOfSignedFiles(@NonNull final Application app)
    {
      super(app);
    }
  }

  /**
   * Stays 0 until the count cursor arrives. Only a value of exactly 1 skips the keystore picker; 0
   * and anything above 1 open it.
   */
  private int keyStoreCount;
  private ModelOfKeyStoreCount modelOfKeyStoreCount;
  private ModelOfSignedFiles   modelOfSignedFiles;

  @Override
  protected int getLayoutResourceId()
  {
    return R.layout.fragment__signing_files;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.modelOfKeyStoreCount = ViewModelProviders.of(this).get(ModelOfKeyStoreCount.class);
    // A null cursor or an empty result gives a count of 0. A read failure is logged and leaves the
    // previous count in place.
    this.modelOfKeyStoreCount.cursor.observe(this, o -> {
      final Cursor cursor = (Cursor)o;
      try {
        this.keyStoreCount = cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
      }
      catch(Throwable e) {
        Log.e(LOG_TAG, e.getMessage(), e);
      }
    });

    this.modelOfSignedFiles = ViewModelProviders.of(this).get(ModelOfSignedFiles.class);
    // The adapter is only created in onViewCreated; results that arrive before then are not
    // applied here.
    this.modelOfSignedFiles.cursor.observe(this, o -> {
      final Cursor cursor = (Cursor)o;

      if(this.signingFilesAdapter != null) {
        this.signingFilesAdapter.changeData(cursor);
      }
    });

    // Sets the first query, using the stored offset or 0 when no page change has been seen yet.
    this.updateParamsForModelOfSignedFiles();
  }

  @Override
  public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    final Context context = this.getContext();

    this.setEmptyText(R.string.text__no_files);

    final RecyclerView rv = this.getRecyclerView();

    Views.setupBottomRecyclerView(rv);

    // The adapter is kept in a field so that the cursor observer and the service listener can
    // reach it later.
    this.setAdapter(this.signingFilesAdapter = new SigningFilesAdapter(context, rv));

    // The bottom container's id matches no branch in the listener, so clicks on it do nothing.
    for(int id: new int[]{R.id.container__bottom_cmds, R.id.cmd__open_signing_settings, R.id.button__sign_a_file, R.id.button__sign_a_live_app}) {
      view.findViewById(id).setOnClickListener(this.commandViewsOnClickListener);
    }
  }

  @Override
  public void onActivityCreated(@Nullable final Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    final Context context = this.getContext();

    // Binding completes asynchronously in onServiceConnected; onDestroy undoes it.
    context.bindService(new Intent(context, ZsService.class), this, Context.BIND_AUTO_CREATE);

    // After a recreation the child fragment manager restores the paging fragment on its own, so it
    // is only added on first creation to avoid stacking a second copy.
    if(savedInstanceState == null) {
      final CppnFragment cppn = (CppnFragment)new CppnFragment()
        .setCountUri(SimpleContract.getContentUri(context, SignedFilesProvider.class, SignedFilesProvider.SignedFiles.class))
        .setTaskId(TASK_SIGNED_FILES_PAGE_CHANGED)
        .addFad7Handlers(this);

      this.getChildFragmentManager().beginTransaction().add(R.id.fragment__cppn, cppn).commit();
    }
  }

  /**
   * Each step checks RESULT_OK and stops the flow silently on cancel. The arguments then keep
   * whatever the earlier steps stored.
   */
  @Override
  public void onActivityResult(final int req, final int res, final Intent data)
  {
    super.onActivityResult(req, res, data);

    final Context context = this.getContext();

    switch(req) {
      case REQ_PICK_KEYSTORE_TO_SIGN_A_LIVE_APP:
      {
        if(res != Activity.RESULT_OK) {
          break;
        }

        // ContentUris.parseId reads the last path segment as a long, e.g. a URI ending in /7
        // yields keystore id 7.
        final long keyStoreId = ContentUris.parseId(data.getData());

        this.getArguments().putLong(EXTRA_KEYSTORE_ID, keyStoreId);
        this.startActivityToPickAnAppToSign();
        break;
      }

      case REQ_PICK_KEYSTORE_TO_SIGN_A_FILE:
      {
        if(res != Activity.RESULT_OK) {
          break;
        }

        final long keyStoreId = ContentUris.parseId(data.getData());

        this.getArguments().putLong(EXTRA_KEYSTORE_ID, keyStoreId);
        this.startActivityToPickAFileToSign();
        break;
      }

      case REQ_PICK_AN_APP_TO_SIGN:
      {
        if(res != Activity.RESULT_OK) {
          break;
        }

        // The picked AppInfo comes back as a serializable extra under the app picker's own key.
        final AppInfo app = (AppInfo)data.getSerializableExtra("0c06c9e0-adc5332d-6e29444c-3ecc585a.FragmentOfApps.app");
        final ArrayList<Uri> apkUris;
        try {
          // Builds the list of APK URIs of the installed package. Any failure is treated as the
          // app being gone: a toast is shown and the flow stops.
          apkUris = Apps.make_apk_uri_list(context, app.package_name);
        }
        catch(Throwable e) {
          Log.e(LOG_TAG, e.getMessage(), e);
          DickToast.toast_with(context, R.string.text__app_not_found);
          break;
        }

        this.getArguments().putParcelableArrayList(EXTRA_INPUT_ZIP_URIS, apkUris);
        // The package name becomes the display name for the signing job, which the final step
        // passes on.
        this.getArguments().putString(EXTRA_ZIP_URI_DISPLAY_NAME, app.package_name);

        this.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType(app.single_apk ? "application/vnd.android.package-archive" : "*/*")
          .putExtra(Intent.EXTRA_TITLE, Apps.make_file_name(app))
        , REQ_SAVE_APK_JAR_ZIP_DOC_TO_SIGN);

        break;
      }

      case REQ_OPEN_APK_JAR_ZIP_DOC_TO_SIGN:
      {
        if(res != Activity.RESULT_OK) {
          break;
        }

        // Persistable grants are taken so that the service can still open the document after this
        // activity result returns.
        d.res.intents.Intents.takeAllPersistableUriPermissions(context, data);

        Log.i(LOG_TAG, String.format("%s: FLAG_GRANT_READ_URI_PERMISSION: %,d", data.getData(),
          context.checkUriPermission(data.getData(), Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ));

        Log.i(LOG_TAG, String.format("%s: FLAG_GRANT_WRITE_URI_PERMISSION: %,d", data.getData(),
          context.checkUriPermission(data.getData(), Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        ));

        // The last path segment is the fallback name when the provider returns no cursor or no
        // row. mimeType then stays null.
        String fileNameWithoutExt = data.getData().getLastPathSegment();
        String mimeType = null;
        final Cursor cursor = context.getContentResolver().query(data.getData(), new String[]{OpenableColumns.DISPLAY_NAME, "mime_type"}, null, null, null);
        if(cursor != null) {
          try {
            if(cursor.moveToFirst()) {
              fileNameWithoutExt = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
              mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
            }
          }
          finally {
            cursor.close();
          }
        }

        // Inserts the lowercased "signed" string before the extension. With a label of "Signed",
        // "app.apk" becomes "app.signed.apk", "a.b.zip" becomes "a.b.signed.zip", and "archive"
        // becomes "archive.signed".
        final int i = fileNameWithoutExt.lastIndexOf('.');
        final String fileName = i < 0 ? fileNameWithoutExt + '.' + this.getString(R.string.signed).toLowerCase() : String.format("%s.%s.%s", fileNameWithoutExt.substring(0, i), this.getString(R.string.signed).toLowerCase(), fileNameWithoutExt.substring(i + 1));

        // A picked file is a one-element input list.
        this.getArguments().putParcelableArrayList(EXTRA_INPUT_ZIP_URIS, new ArrayList<>(Arrays.asList(data.getData())));
        // The display name is removed so that a package name left from an earlier app pick is not
        // attached to this file.
        this.getArguments().remove(EXTRA_ZIP_URI_DISPLAY_NAME);

        this.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType(mimeType)
          .putExtra(Intent.EXTRA_TITLE, fileName)
        , REQ_SAVE_APK_JAR_ZIP_DOC_TO_SIGN);

        break;
      }

      case REQ_SAVE_APK_JAR_ZIP_DOC_TO_SIGN:
      {
        if(res != Activity.RESULT_OK) {
          break;
        }

        // Persistable grants on the output document are taken for the same reason as on the input.
        d.res.intents.Intents.takeAllPersistableUriPermissions(context, data);

        Log.i(LOG_TAG, String.format("%s: FLAG_GRANT_READ_URI_PERMISSION: %,d", data.getData(),
          context.checkUriPermission(data.getData(), Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ));

        Log.i(LOG_TAG, String.format("%s: FLAG_GRANT_WRITE_URI_PERMISSION: %,d", data.getData(),
          context.checkUriPermission(data.getData(), Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        ));

        // The list must already be stored by the input step. Its first URI is the primary input,
        // and the whole list goes along as well.
        final ArrayList<Uri> zipUris = this.getArguments().getParcelableArrayList(EXTRA_INPUT_ZIP_URIS);
        final Uri zipUri = zipUris.get(0);
        // Falls back to DEFAULT_ID when no keystore was stored in the arguments.
        final long keyStoreId = this.getArguments().getLong(EXTRA_KEYSTORE_ID, SignedFilesProvider.KeystoreFiles.DEFAULT_ID);
        final String zipUriDisplayName = this.getArguments().getString(EXTRA_ZIP_URI_DISPLAY_NAME);

        ZsService.IntentBuilder.newSigner(context, keyStoreId, zipUri, zipUris, data.getData())
          .setZipUriDisplayName(zipUriDisplayName)
          .start();

        break;
      }
    }
  }

  @Override
  public void onDestroy()
  {
    // The listener is unregistered before unbinding, while the binder can still be reached. Errors
    // are only logged, so teardown always continues to unbindService.
    if(this.zsService != null) {
      try {
        this.zsService.unregisterEventListener(this.zsServiceEventListener);
      }
      catch(Throwable e) {
        Log.e(LOG_TAG, e.getMessage(), e);
      }
      this.zsService = null;
    }

    try {
      // unbindService throws IllegalArgumentException if the connection is not registered.
      // Catching it keeps onDestroy from failing and skipping super.onDestroy().
      this.getContext().unbindService(this);
    }
    catch(Throwable e) {
      Log.e(LOG_TAG, e.getMessage(), e);
    }

    super.onDestroy();
  }

  @Override
  public void onServiceConnected(final ComponentName name, final IBinder service)
  {
    // Wraps the raw binder in the AIDL proxy. The listener is then registered, after which service
    // events start reaching the adapter.
    this.zsService = IWakeLockService.Stub.asInterface(service);

    try {
      this.zsService.registerEventListener(this.zsServiceEventListener);
    }
    catch(RemoteException e) {
      Log.e(LOG_TAG, e.getMessage(), e);
    }
  }

  @Override
  public void onServiceDisconnected(final ComponentName name)
  {
    // Clearing the reference stops onDestroy from calling a dead binder. Events only resume after
    // a new connection registers the listener again.
    this.zsService = null;
  }

  private final View.OnClickListener commandViewsOnClickListener = view -> {
    final Context context = SigningFilesFragment.this.getContext();

    final int id = view.getId();
    if(id == R.id.cmd__open_signing_settings) {
        FragmentOfSigningSettings.show(SigningFilesFragment.this.getFragmentManager());
    }
    else if(id == R.id.button__sign_a_live_app || id == R.id.button__sign_a_file) {
      {
        // Every new sign flow starts without a stale display name. An app pick later sets it
        // again.
        this.getArguments().remove(EXTRA_ZIP_URI_DISPLAY_NAME);

        // Non-pro users with an ads-capable activity see an interstitial when at least 300000 ms
        // (five minutes) have passed since the last one. Short-circuiting means showInterstitialAd
        // runs only when the other checks pass. If the ad is shown, this click ends, and the user
        // must tap again to continue.
        if(!AppSettings.isProAccount(context)
          && this.getActivity() instanceof BaseAdsActivity
          && System.currentTimeMillis() - AppSettings.getInterstitialAdLastViewed(context) >= 300000L
          && ((BaseAdsActivity)this.getActivity()).showInterstitialAd()
        ) {
          return;
        }

        // With exactly one keystore, the picker is skipped and the final step uses the id found in
        // the arguments, or DEFAULT_ID.
        if(this.keyStoreCount == 1) {
          if(view.getId() == R.id.button__sign_a_file) {
            this.startActivityToPickAFileToSign();
          }
          else { // button__sign_a_live_app
            this.startActivityToPickAnAppToSign();
          }
        }
        else {
          // The request code records which flow to continue once a keystore has been picked.
          this.pickKeyStoreToSign(view.getId() == R.id.button__sign_a_file ? REQ_PICK_KEYSTORE_TO_SIGN_A_FILE : REQ_PICK_KEYSTORE_TO_SIGN_A_LIVE_APP);
        }
      }
    }
  };

  @Override
  public String fad7HandlerId()
  {
    return ID;
  }

  @Override
  public void handleFad7Msg(final Fad7 fad7, final String task, final Message msg)
  {
    // Messages without a task id are ignored.
    if(task == null) {
      return;
    }

    final Context context = this.getContext();

    switch(task) {
      case TASK_DELETE_SIGNED_FILE:
      {
        // Only a message whose what is -3 triggers deletion; any other button or dismissal leaves
        // everything untouched.
        if(msg.what == -3) {
          // The row id stored with the dialog identifies the record; -1 is used if it is missing.
          final Uri signedFileUri = SimpleContract.getContentItemUri(context, SignedFilesProvider.class, SignedFilesProvider.SignedFiles.class, fad7.getArguments().getLong(EXTRA_SIGNED_FILE_ID, -1));

          // The database row is deleted through the batch operation service, addressed by the
          // URI's authority, so it does not run on this thread.
          CPOExecutor.IntentBuilder.newBatchOperations(context, null, signedFileUri.getAuthority())
            .addOperations(CPOBuilder.newDelete(signedFileUri).build())
          .start();

          final List<String> failedData = new ArrayList<>();
          // The checked-items array follows R.array.options__delete_signed_files. Index 0 maps to
          // the input document and index 1 to the output. A null array means neither file is
          // deleted, only the record.
          final boolean[] checkedItems = (boolean[])fad7.getArguments().getSerializable("959133b1-5dc1aca4-b9dabd6c-9ac9a1d3.MULTI_CHOICE_ITEMS_CHECKED_ITEMS");
          final String[] extraKeys = new String[]{
            checkedItems != null && checkedItems[0] ? EXTRA_INPUT_URI : null,
            checkedItems != null && checkedItems[1] ? EXTRA_OUTPUT_URI : null,
          };
          for(String extraKey: extraKeys) {
            if(extraKey == null) {
              continue;
            }

            // Both URIs were stored when the dialog was built. A null one is skipped instead of
            // counted as a failure.
            final Uri fileUri = fad7.getArguments().getParcelable(extraKey);
            if(fileUri == null) {
              continue;
            }
            try {
              // Each deletion is tried on its own, so a failure on the input still lets the output
              // be deleted. Failures are collected by label.
              DocumentsContract.deleteDocument(context.getContentResolver(), fileUri);
            }
            catch(Throwable e) {
              Log.e(LOG_TAG, e.getMessage(), e);
              if(EXTRA_INPUT_URI.equals(extraKey)) {
                failedData.add(context.getString(R.string.input));
              }
              else if(EXTRA_OUTPUT_URI.equals(extraKey)) {
                failedData.add(context.getString(R.string.output));
              }
            }
          }

          // The warning names every part that failed, joined with commas, e.g. both input and
          // output when both deletions threw.
          if(!failedData.isEmpty()) {
            final String message = context.getString(R.string.fmt__failed_to_delete, Strings.joinWith(',', failedData.toArray(new Object[failedData.size()])));

            new Fad7()
              .setTitle(R.string.warning)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok)
            .show(SigningFilesFragment.this.getFragmentManager());
          }
        }
        break;
      }

      case TASK_SIGNED_FILES_PAGE_CHANGED:
      {
        // Only messages with what 0 and a non-negative arg2 change the page. The offset is arg1
        // times the page size, e.g. arg1 2 with a page size of 20 gives offset 40.
        if(msg.what == 0 && msg.arg2 >= 0) {
          this.getArguments().putInt(
            EXTRA_SIGNED_FILES_OFFSET,
            msg.arg1 * SigningFilesFragment.this.getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size)
          );
          this.updateParamsForModelOfSignedFiles();
        }
        break;
      }
    }
  }

  /**
   * Does nothing before onCreate has created the model. Otherwise it rebuilds the query from the
   * current offset, so the observer receives a fresh cursor.
   */
  private void updateParamsForModelOfSignedFiles()
  {
    if(this.modelOfSignedFiles == null) {
      return;
    }

    final Context context = this.getContext();

    final int limit       = this.getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size);
    final int signedFilesOffset = this.getArguments().getInt(EXTRA_SIGNED_FILES_OFFSET, 0);

    // Newest records come first. The LEFT JOIN keeps signed files whose keystore row is gone, and
    // their keystore_uri is then null; the adapter shows such rows as deleted.
    final String sql = Strings.join(
      "SELECT", Strings.joinWith(',', "signed_files._id", "signed_files._date_modified", "signed_files.keystore_file_id", "signed_files.zip_uri", "signed_files.zip_uri_display_name", "signed_files.output_uri", "keystore_files.uri AS keystore_uri"),
      "FROM", "signed_files",
        "LEFT", "JOIN", "keystore_files", "ON", "signed_files.keystore_file_id", '=', "keystore_files._id",
      "ORDER", "BY", "signed_files._date_modified", " ", "DESC",
      "LIMIT", limit,
      "OFFSET", signedFilesOffset
    );

    // The signed-files URI carries the use_raw_sql parameter, and the SQL text goes in the slot
    // after the null projection.
    final Uri rawSqlUri = SimpleContract.getContentUri(context, SignedFilesProvider.class, SignedFilesProvider.SignedFiles.class)
      .buildUpon()
      .appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", SimpleContract.TRUE_AS_STRING)
    .build();

    this.modelOfSignedFiles.cursor.setParams(rawSqlUri, null, sql, null, null);
  }

  /**
   * Assigned in onViewCreated. The cursor observer checks it for null; the service listener does
   * not.
   */
  private SigningFilesAdapter signingFilesAdapter;
  /**
   * Non-null only between onServiceConnected and a disconnect or onDestroy.
   */
  private IWakeLockService zsService;

  /**
   * Callbacks run on binder threads and only read the list of active jobs; every adapter change
   * goes through updateSigningFilesAdapter.
   */
  private final IWakeLockServiceEventListener zsServiceEventListener = new IWakeLockServiceEventListener.Stub() {
    @Override
    public void onStateChanged(final int eventId) throws RemoteException
    {
      // A state change carries no data, so the full list is read from the service's bundle under
      // ZsService.ID_SIGNING_FILES.
      this.updateSigningFilesAdapter((ArrayList<ZsService.SigningFile>)SigningFilesFragment.this.zsService.getBundleValue(ZsService.ID_SIGNING_FILES).getSerializable(ZsService.EXTRA_SIGNING_FILES));
    }

    @Override
    public void onMessage(final Message msg) throws RemoteException
    {
      // Only message 0 carries a job list; other message codes are ignored.
      switch(msg.what) {
        case 0:
        {
          this.updateSigningFilesAdapter((ArrayList<ZsService.SigningFile>)msg.getData().getSerializable(ZsService.EXTRA_SIGNING_FILES));
          break;
        }
      }
    }

    // Posts the list reference unchanged to the main thread, because the adapter must be updated
    // there.
    private void updateSigningFilesAdapter(final List<ZsService.SigningFile> signingFiles)
    {
      SigningFilesFragment.this.uiHandler.post(new Runnable() {
        @Override
        public void run()
        {
          SigningFilesFragment.this.signingFilesAdapter.updateSigningFiles(signingFiles);
        }
      });
    }
  };

  private void startActivityToPickAFileToSign()
  {
    // The result arrives as REQ_OPEN_APK_JAR_ZIP_DOC_TO_SIGN, which then asks where to save the
    // output.
    this.startActivityForResult(DikSaf.make_intent_to_pick_any_file(), REQ_OPEN_APK_JAR_ZIP_DOC_TO_SIGN);
  }

  private void startActivityToPickAnAppToSign()
  {
    // The result arrives as REQ_PICK_AN_APP_TO_SIGN with the chosen AppInfo.
    this.startActivityForResult(FragmentOfApps.makePickerIntent(this.getActivity(), R.string.text__pick_an_app_to_extract_and_sign), REQ_PICK_AN_APP_TO_SIGN);
  }

  /**
   * Opens the keystore list in picker mode inside a dialog activity. The caller's request code
   * decides which flow continues after the pick.
   */
  private void pickKeyStoreToSign(final int req)
  {
    final Context context = this.getContext();
    final Bundle args = new Bundle();

    // Smaller screens use a wrap-content list height; large screens use the fixed dialog size set
    // below.
    args.putBoolean(RecyclerViewFragment.EXTRA_USE_WRAP_CONTENT_HEIGHT, !Fad7.ScreenSize.isLargeScreen(context));
    args.putBoolean(KeystoreFilesFragment.EXTRA_SHOW_AS_PICKER, true);

    ((ActivityWithFragments.IntentBuilder)DialogActivity.newIntentBuilder(context)
      .setUseToolbarAsActionBar()
      .setUseActionBarStyleForToolbar(false)
      .setUseFixedDialogSizeForLargeScreens()
      .setUseWrapContentHeight()
      .setFragment(KeystoreFilesFragment.class, args)
      .setTitle(R.string.text__pick_a_keystore)
      .setTheme(R.style.AppTheme_Dark_Dialog))
    .startForResult(this, req);
  }

  /**
   * Row order is: the superclass's ad rows, then live signing jobs, then cursor rows.
   * positionToDataPosition removes the ad slots, and adapterPositionToComponentPosition shifts
   * cursor rows past the job count.
   */
  final class SigningFilesAdapter extends RvAdapterWithAds<Cursor>
  {
    private int colId;
    private int colDateModified;
    private int colKeystoreFileId;
    private int colKeystoreUri;
    private int colOutputUri;
    private int colZipUri;
    private int colZipUriDisplayName;

    private List<ZsService.SigningFile> signingFiles;

    private final int colorControlNormal;
    /**
     * Each cache keeps up to 99 entries, so rebinding a row shows the names and sizes already
     * resolved instead of the ellipsis placeholder.
     */
    private final LruCache<Uri, String> uriDisplayNameCache = new LruCache<>(99);
    private final LruCache<Uri, Long>   uriSizeCache        = new LruCache<>(99);

    public SigningFilesAdapter(final Context context, final RecyclerView rv)
    {
      super(context, rv);

      // Stable ids come from job ids for live rows and from _id for cursor rows. onPostExecute
      // compares them to detect recycled holders.
      this.setHasStableIds(true);

      this.colorControlNormal = Ru.getAttrColor(context, android.R.attr.colorControlNormal, Color.WHITE);

      // Runs changeData with no cursor so that the superclass starts from empty data.
      this.changeData(null);
    }

    @Override
    public int getDataItemCount()
    {
      final Cursor cursor = this.getData();
      // Live jobs and cursor rows are added, e.g. 2 jobs and 5 records give 7 data items; either
      // source may be null and counts as 0.
      return (this.signingFiles == null ? 0 : this.signingFiles.size()) + (cursor == null ? 0 : cursor.getCount());
    }

    @Override
    public long getItemId(final int i)
    {
      // The superclass answers for non-data rows such as ads. Any id other than NO_ID is returned
      // as is.
      long id = super.getItemId(i);
      if(id != RecyclerView.NO_ID) {
        return id;
      }

      final int position = this.positionToDataPosition(i);

      if(this.signingFiles != null && position < this.signingFiles.size()) {
        return this.signingFiles.get(position).id;
      }

      final Cursor cursor = this.getData();
      // Moving the cursor here also leaves it on this row, which bindSignedFileViewHolder relies
      // on. If the move fails, -1 is returned.
      return cursor.moveToPosition(this.adapterPositionToComponentPosition(position)) ? cursor.getLong(this.colId) : -1;
    }

    @Override
    public int getItemViewType(final int i)
    {
      // A non-zero type belongs to the superclass. Data rows use layout ids as view types, so
      // onCreateViewHolder can inflate the type directly.
      int type = super.getItemViewType(i);
      if(type != 0) {
        return type;
      }

      final int position = this.positionToDataPosition(i);

      return position < (this.signingFiles == null ? 0 : this.signingFiles.size())
        ? R.layout.fragment__signing_files__list_item__signing_file
        : R.layout.fragment__signing_files__list_item__signed_file
      ;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int type)
    {
      RecyclerView.ViewHolder h = super.onCreateViewHolder(parent, type);
      if(h != null) {
        return h;
      }

      // The view type is a layout resource id, so it is inflated as is.
      final View v = LayoutInflater.from(parent.getContext()).inflate(type, parent, false);

      if(type == R.layout.fragment__signing_files__list_item__signing_file) {
        return new SigningFileViewHolder(v);
      }

      if(type == R.layout.fragment__signing_files__list_item__signed_file) {
        return new SignedFileViewHolder(v);
      }

      // No holder is built for a type that neither the superclass nor this adapter recognizes.
      return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder h, final int i)
    {
      if(h instanceof SigningFileViewHolder) {
        // Maps the adapter position to a data position; for a live row that index is used
        // unchanged in the job list.
        this.bindSigningFileViewHolder((SigningFileViewHolder)h, this.signingFiles.get(this.adapterPositionToComponentPosition(this.positionToDataPosition(i))));
      }
      else if(h instanceof SignedFileViewHolder) {
        // Passes the raw adapter position, because getItemId inside the binder does the cursor
        // positioning.
        this.bindSignedFileViewHolder((SignedFileViewHolder)h, i);
      }
      else {
        super.onBindViewHolder(h, i);
      }
    }

    private void bindSigningFileViewHolder(final SigningFileViewHolder h, final ZsService.SigningFile sf)
    {
      h.textZipUri.setText(sf.zipUriDisplayName);
      h.textOutputUri.setText(sf.outputUriDisplayName);
      h.textTaskName.setText(sf.taskName);
      // A NaN progress means unknown and makes the bar indeterminate. Otherwise it is read as a
      // percent and rounded, e.g. 42.6 shows 43 of 100.
      h.progressBar.setIndeterminate(Float.isNaN(sf.taskDone));
      h.progressBar.setMax(100);
      h.progressBar.setProgress(Math.round(sf.taskDone));
      h.imageCancel.setColorFilter(this.colorControlNormal);
      h.imageCancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view)
        {
          // Cancelling goes through the service by job id; the row disappears when the service
          // sends its next list.
          ZsService.IntentBuilder.newSigningTaskCanceller(SigningFilesFragment.this.getContext(), sf.id).start();
        }
      });
    }

    private void bindSignedFileViewHolder(final SignedFileViewHolder h, final int position)
    {
      // Besides giving the id that onPostExecute checks, this call moves the cursor to the row.
      // Without it, the getLong and getString calls below would read whatever row the cursor was
      // on.
      final long id = this.getItemId(position);

      final Cursor cursor = this.getData();

      final long dateModified = cursor.getLong(this.colDateModified);
      final long keyStoreId = cursor.getLong(this.colKeystoreFileId);
      final Uri zipUri = Uri.parse(cursor.getString(this.colZipUri));
      final String zipUriDisplayName = cursor.getString(this.colZipUriDisplayName);
      final Uri outputUri = Uri.parse(cursor.getString(this.colOutputUri));
      final String keyStoreUriAsStr = cursor.getString(this.colKeystoreUri);
      // An empty or null value means the LEFT JOIN found no keystore row, and keyStoreUri is then
      // null.
      final Uri keyStoreUri = TextUtils.isEmpty(keyStoreUriAsStr) ? null : Uri.parse(keyStoreUriAsStr);

      // Cached names appear at once; otherwise an ellipsis stays until the background task
      // resolves the name.
      final String zipUriDisplaying = this.uriDisplayNameCache.get(zipUri);
      if(zipUriDisplaying != null) {
        h.textZipUri.setText(zipUriDisplaying);
      }
      else {
        h.textZipUri.setText(R.string.symbol__horizontal_ellipsis);
      }

      final String outputDisplaying = this.uriDisplayNameCache.get(outputUri);
      if(outputDisplaying != null) {
        h.textOutputUri.setText(outputDisplaying);
      }
      else {
        h.textOutputUri.setText(R.string.symbol__horizontal_ellipsis);
      }

      h.textDateModified.setText(DateTime.formatSameDayTime(dateModified));

      // The default keystore always shows the fixed label and is never looked up.
      if(keyStoreId == SignedFilesProvider.KeystoreFiles.DEFAULT_ID) {
        h.textKeystoreUri.setText(R.string.text__default);
      }
      else {
        final String keyStoreDisplaying = keyStoreUri == null ? null : this.uriDisplayNameCache.get(keyStoreUri);
        if(keyStoreDisplaying != null) {
          h.textKeystoreUri.setText(keyStoreDisplaying);
        }
        else {
          h.textKeystoreUri.setText(R.string.symbol__horizontal_ellipsis);
        }
      }

      final Long size = this.uriSizeCache.get(outputUri);
      if(size != null) {
        h.textSize.setText(K.Companion.fmt(size));
      }
      else {
        h.textSize.setText(R.string.symbol__horizontal_ellipsis);
      }

      // Resolves display names and the output size on the thread pool. Several rows can then be
      // resolved in parallel without blocking the main thread.
      new AsyncTask<Void, Void, Boolean>() {
        private final Uri[] uris;
        private final String[] displayNames;
        private long outputSize;
        {
          // Index 0 is the input, 1 the output and 2 the keystore; onPostExecute reads the names
          // back by these same indexes.
          this.uris = new Uri[]{zipUri, outputUri, keyStoreUri};
          this.displayNames = new String[]{null, null, null};
        }

        @Override
        protected Boolean doInBackground(final Void... params)
        {
          for(int i = 0; i < this.uris.length; i++) {
            final Uri uri = this.uris[i];
            // An input URI with a stored display name reuses that name instead of querying. A
            // default keystore is never queried and keeps a null name. Any other non-null URI is
            // queried through Ssaf.
            if(uri == null || !uri.equals(zipUri) || TextUtils.isEmpty(zipUriDisplayName)) {
              if(uri == null || !uri.equals(keyStoreUri) || keyStoreId != SignedFilesProvider.KeystoreFiles.DEFAULT_ID) {
                this.displayNames[i] = this.uris[i] == null ? null : Ssaf.getOpenableUriDisplayName(SigningFilesFragment.this.getContext(), this.uris[i]);
              }
            }
            else {
              this.displayNames[i] = zipUriDisplayName;
            }
          }

          try {
            // If reading the size fails, outputSize keeps 0, and that value is cached and shown.
            this.outputSize = Ssaf.getSize(SigningFilesFragment.this.getContext(), outputUri);
          }
          catch(Throwable e) {
            Log.e(LOG_TAG, e.getMessage(), e);
          }

          return true;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
          super.onPostExecute(success);

          // The holder may have been recycled for another row while the task ran. Results are then
          // dropped, and the caches are not filled either.
          if(h.getItemId() != id) {
            return;
          }

          // zipUri
          final String zipDisplayName = !success || TextUtils.isEmpty(this.displayNames[0]) ? this.uris[0].getLastPathSegment() : this.displayNames[0];
          SigningFilesAdapter.this.uriDisplayNameCache.put(zipUri, zipDisplayName);
          h.textZipUri.setText(zipDisplayName);

          // outputUri
          final String outputDisplayName = !success || TextUtils.isEmpty(this.displayNames[1]) ? this.uris[1].getLastPathSegment() : this.displayNames[1];
          SigningFilesAdapter.this.uriDisplayNameCache.put(outputUri, outputDisplayName);
          h.textOutputUri.setText(outputDisplayName);
          SigningFilesAdapter.this.uriSizeCache.put(outputUri, this.outputSize);
          h.textSize.setText(K.Companion.fmt(this.outputSize));

          // The strike-through flag is cleared first because holders are reused. It is set again
          // only for a keystore that is gone.
          int stf = h.textKeystoreUri.getPaintFlags();
          stf &= ~Paint.STRIKE_THRU_TEXT_FLAG;
          // A default keystore keeps the label set during binding, with the flag cleared.
          if(keyStoreId != SignedFilesProvider.KeystoreFiles.DEFAULT_ID) {
            if(success && !TextUtils.isEmpty(this.displayNames[2])) {
              final String name = this.displayNames[2];
              SigningFilesAdapter.this.uriDisplayNameCache.put(keyStoreUri, name);
              h.textKeystoreUri.setText(name);
            }
            // keyStoreUri may be null
            else if(this.uris[2] != null) {
              final String name = this.uris[2].getLastPathSegment();
              SigningFilesAdapter.this.uriDisplayNameCache.put(keyStoreUri, name);
              h.textKeystoreUri.setText(name);
            }
            else {
              // A non-default keystore without a URI means its row was removed. The row shows a
              // struck-through "deleted" label.
              h.textKeystoreUri.setText(R.string.deleted);
              stf |= Paint.STRIKE_THRU_TEXT_FLAG;
            }
          }

          h.textKeystoreUri.setPaintFlags(stf);
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

      h.imageShare.setColorFilter(this.colorControlNormal);
      h.imageShare.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v)
        {
          try {
            Uri outputFileUri;
            // A content URI is shared as is. A file URI is wrapped by HellFileProvider, because on
            // API 24 and later passing file URIs to other apps throws FileUriExposedException.
            if(!"file".equals(outputUri.getScheme())) {
              outputFileUri = outputUri;
            }
            else {
              outputFileUri = new HellFileProvider.UriBuilder(SigningFilesFragment.this.getContext(), new File(outputUri.getPath())).build();
            }

            // The subject is whatever output name the row currently shows, which may still be the
            // ellipsis.
            SigningFilesFragment.this.startActivity(new Intent(Intent.ACTION_SEND)
              .setType("*/*")
              .putExtra
              (
                Intent.EXTRA_SUBJECT,
                h.textOutputUri.getText()
              )
              .putExtra(Intent.EXTRA_STREAM, outputFileUri)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            );
          }
          catch(ActivityNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            DickToast.toast_with(SigningFilesFragment.this.getContext(), R.string.msg__no_apps_to_share);
          }
          catch(SecurityException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            DickToast.toast_with(SigningFilesFragment.this.getContext(), R.string.text__access_denied);
          }
        }
      });

      h.imageMenu.setColorFilter(this.colorControlNormal);
      h.imageMenu.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v)
        {
          final PopupMenu popupMenu = new PopupMenu(SigningFilesFragment.this.getContext(), v);

          popupMenu.inflate(R.menu.fragment__signing_files__list_item__signed_file);

          popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item)
            {
              if(item.getItemId() == R.id.action__delete) {
                {
                  // The answer comes back through handleFad7Msg under TASK_DELETE_SIGNED_FILE. The
                  // row id and both URIs travel in the dialog's arguments.
                  final Fad7 fad7 = new Fad7()
                    .setTaskId(TASK_DELETE_SIGNED_FILE)
                    .addFad7Handlers(SigningFilesFragment.this)
                    .setTitle(R.string.msg__delete_this_record_and)
                    .setMultiChoiceItems(R.array.options__delete_signed_files, null, null)
                    .setPositiveButton(android.R.string.yes)
                    .setNegativeButton(android.R.string.cancel)
                  ;

                  final Bundle args = fad7.getArguments();
                  args.putLong(EXTRA_SIGNED_FILE_ID, id);
                  args.putParcelable(EXTRA_INPUT_URI, zipUri);
                  args.putParcelable(EXTRA_OUTPUT_URI, outputUri);

                  fad7.show(SigningFilesFragment.this.getFragmentManager());
                }
              }
              else {
                  return false;
              }
              return true;
            }
          });

          popupMenu.show();
        }
      });

      h.content.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v)
        {
          final Context context = SigningFilesFragment.this.getContext();
          String type = null;

          // Without permission to install APKs, a document URI can still be opened as an APK in
          // the Files app when that app is available. Split bundles, recognized by the
          // "split-apks" suffix, cannot be opened that way, so they and all other cases get the
          // missing-permission message.
          if(!DickPermissions.has_permission_to_install_apks(context)) {
            final Runnable msg_missing_permission = () -> {
              DickPermissions.show_msg_about_missing_permission_request_install_packages(context, SigningFilesFragment.this.getFragmentManager());
            };

            if(DickApps.FILES.is_available(context)
              && DocumentsContract.isDocumentUri(context, outputUri)
            ) {
              final String lastPathSegment = outputUri.getLastPathSegment();
              if(!TextUtils.isEmpty(lastPathSegment) && lastPathSegment.endsWith("split-apks")) {
                msg_missing_permission.run();
              }
              else {
                DickApps.open_file_at(context, outputUri, "application/vnd.android.package-archive");
              }
            }
            else {
              msg_missing_permission.run();
            }
            return;
          }

          // Even with the permission in place, installing may still need the user to allow it; in
          // that case the user is asked and this click ends.
          if(!DickPermissions.can_install_apks(context)) {
            DickPermissions.ask_user_to_grant_permision_to_install_apks(context);
            return;
          }

          // When the split installer can run, a "split-apks" file goes to it. Anything else falls
          // through to the system viewer below.
          if(FragmentOfInstallerOfSplitApks.can_work(context)) {
            final String lastPathSegment = outputUri.getLastPathSegment();
            // split APK bundles are recognized by the file name suffix
            if(!TextUtils.isEmpty(lastPathSegment) && lastPathSegment.endsWith("split-apks")) {
              FragmentOfInstallerOfSplitApks.show_as_dialog(SigningFilesFragment.this.getFragmentManager(), outputUri);
              return;
            }
          }

          // Below API 24, READ_EXTERNAL_STORAGE is needed. If the handler takes over, this click
          // ends; onPermissionsApproved replays the click, so the whole flow starts again from the
          // top.
          if(Build.VERSION.SDK_INT < 24 && SigningFilesFragment.this.getAwf().handlePermissionsHandler(new ActivityWithFragments.PermissionsHandler() {
            @Override
            public String[] getPermissions()
            {
              return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            }

            @Override
            public void onPermissionsApproved()
            {
              v.performClick(); // recursion!
            }

            @Override
            public CharSequence getPermissionsDetailsMessage()
            {
              return null;
            }

            @Override
            public CharSequence getUserDenialExplainingMessage()
            {
              return null;
            }

            @Override
            public boolean shouldFinishWhenRequestingPermissionsNotApproved()
            {
              return false;
            }
          })) {
            return;
          }

          // The MIME type comes from the provider. If the query throws, the APK type is used; if
          // it returns no row, type stays null.
          Uri outputUriToInstall = outputUri;

          try {
            final Cursor cursor = SigningFilesFragment.this.getContext().getContentResolver().query(outputUriToInstall, new String[]{"mime_type"}, null, null, null);
            if(cursor != null) {
              try {
                if(cursor.moveToFirst()) {
                  type = cursor.getString(cursor.getColumnIndex("mime_type"));
                }
              }
              finally {
                cursor.close();
              }
            }
          }
          catch(Throwable e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            type = "application/vnd.android.package-archive";
          }

          // Below API 24, a file URI to a matching local file is used when one is found; otherwise
          // the content URI is kept.
          if(Build.VERSION.SDK_INT < 24) {
            final File file = Ssaf.findFileSimilarTo(SigningFilesFragment.this.getContext(), outputUriToInstall);
            if(file != null) {
              outputUriToInstall = Uri.fromFile(file);
            }
          }

          try {
            // The read grant lets the handling app open a content URI; a missing handler shows a
            // dialog instead of crashing.
            SigningFilesFragment.this.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(outputUriToInstall, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
          }
          catch(ActivityNotFoundException e) {
            Log.d(LOG_TAG, e.getMessage(), e);

            new Fad7()
              .setMessage(R.string.msg__no_apps_to_share)
              .setNegativeButton(android.R.string.cancel)
            .show(SigningFilesFragment.this.getFragmentManager());
          }
        }
      });
    }

    /**
     * Converts a data position to an index inside its own source. With 2 live jobs, data positions
     * 0 and 1 stay job indexes 0 and 1, and data position 5 becomes cursor row 3.
     */
    private int adapterPositionToComponentPosition(final int position)
    {
      final int signingFilesCount = this.signingFiles == null ? 0 : this.signingFiles.size();
      return position < signingFilesCount ? position : position - signingFilesCount;
    }

    /**
     * Replaces the job list and passes the current cursor back through changeData, so the
     * superclass refreshes. Both methods lock on the adapter, so a job update and a cursor swap
     * cannot interleave.
     */
    public void updateSigningFiles(final List<ZsService.SigningFile> signingFiles)
    {
      synchronized(this) {
        this.signingFiles = signingFiles;
        this.changeData(this.getData());
      }
    }

    @Override
    public final void changeData(final Cursor c)
    {
      synchronized(this) {
        // Column indexes are recomputed only for a new, non-empty cursor. When updateSigningFiles
        // passes the same cursor, the indexes from before are kept.
        if(this.getData() != c && c != null && c.moveToFirst()) {
          this.colId          = c.getColumnIndex("_id");
          this.colDateModified = c.getColumnIndex("_date_modified");
          this.colKeystoreFileId = c.getColumnIndex("keystore_file_id");
          this.colKeystoreUri   = c.getColumnIndex(COLUMN_KEYSTORE_URI);
          this.colOutputUri   = c.getColumnIndex("output_uri");
          this.colZipUri      = c.getColumnIndex("zip_uri");
          this.colZipUriDisplayName = c.getColumnIndex("zip_uri_display_name");
        }

        super.changeData(c);
      } // :synchronized
    }

    /**
     * Holds the views of one signing record row; all lookups happen once, in the constructor.
     */
    public final class SignedFileViewHolder extends RecyclerView.ViewHolder
    {
      public final View      content;
      public final ImageView imageMenu;
      public final ImageView imageShare;
      public final TextView  textDateModified;
      public final TextView  textOutputUri;
      public final TextView  textKeystoreUri;
      public final TextView  textSize;
      public final TextView  textZipUri;

      public SignedFileViewHolder(final View itemView)
      {
        super(itemView);

        this.content            = d.res.Views.findById(itemView, R.id.content);
        this.textDateModified    = (TextView)d.res.Views.findById(itemView, R.id.text__date_modified);
        this.textKeystoreUri     = (TextView)d.res.Views.findById(itemView, R.id.text__keystore_uri);
        this.textOutputUri       = (TextView)d.res.Views.findById(itemView, R.id.text__output_uri);
        this.textSize            = (TextView)d.res.Views.findById(itemView, R.id.text__size);
        this.textZipUri        = (TextView)d.res.Views.findById(itemView, R.id.text__zip_uri);
        this.imageShare      = (ImageView)d.res.Views.findById(itemView, R.id.image__share);
        this.imageMenu         = (ImageView)d.res.Views.findById(itemView, R.id.image__menu);
      }
    }

    /**
     * Holds the views of one live job row, with progress and a cancel button.
     */
    public class SigningFileViewHolder extends RecyclerView.ViewHolder
    {
      public final ProgressBar progressBar;
      public final TextView    textOutputUri;
      public final TextView    textTaskName;
      public final TextView    textZipUri;
      public final ImageView imageCancel;

      public SigningFileViewHolder(View v)
      {
        super(v);

        this.progressBar   = (ProgressBar)d.res.Views.findById(v, R.id.progress_bar);
        this.textOutputUri = (TextView)d.res.Views.findById(v, R.id.text__output_uri);
        this.textTaskName  = (TextView)d.res.Views.findById(v, R.id.text__task_name);
        this.textZipUri  = (TextView)d.res.Views.findById(v, R.id.text__zip_uri);
        this.imageCancel = (ImageView)d.res.Views.findById(v, R.id.image__cancel);
      }
    }
  }
}
