/*
 * Lists the stored keystore files as a paged, sortable grid or list and lets the user pick,
 * inspect, share, copy, export or delete each one. A view model supplies a cursor over the
 * keystore table; onCreate sets its query, and each new cursor is handed to the inner adapter,
 * which binds rows and pads the grid with footer placeholders. A paging child fragment reports
 * page changes through handleFad7Msg, which rewrites the OFFSET and re-queries. Dialog buttons and
 * document-picker results come back through handleFad7Msg and onActivityResult. The pending export
 * source is parked in the fragment arguments in between, so it survives recreation.
 */
package app.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.activities.Activities;
import app.activities.BaseAdsActivity;
import app.activities.DialogActivity;
import app.activities.DialogWhenLargeActivity;
import app.activities.MainActivity;
import app.providers.SignedFilesProvider;
import app.utils.AppSettings;
import app.utils.DateTime;
import app.utils.IO;
import d.res.Menus;
import app.utils.Ssaf;

import app.arch.AcuVm;
import d.fad7.Fad7;
import d.fad7.Fad7Handler;
import d.fad7.fragments.CppnFragment;
import d.fad7.fragments.RecyclerViewFragment;
import d.fad7.fragments.WideRecyclerViewFragment;
import d.res.DickToast;
import d.res.Files;
import d.res.Ru;
import d.res.Views;
import d.res.intents.Intents;
import d.sp.HellFileProvider;
import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;
import d.sp.utils.CPOBuilder;
import d.sp.utils.Strings;

import java.io.File;

import unnamed.StringHelpers;

public class KeystoreFilesFragment extends WideRecyclerViewFragment implements BaseFragment, Fad7Handler {
    private static final String CLASSNAME = "app.fragments.KeystoreFilesFragment";
    /**
     * Shared prefix for the task ids below and the value fad7HandlerId returns, so dialog
     * callbacks can be matched back to this fragment.
     */
    private static final String ID = "e0325b0a-88f7ec2e-1a4863d1-14031d6b.KeystoreFilesFragment";

    /**
     * Request codes that let onActivityResult tell the import picker apart from the two export
     * save pickers.
     */
    private static final int REQ_IMPORT_KEYSTORE = 0;
    private static final int REQ_EXPORT_KEYSTORE = 1;
    private static final int REQ_EXPORT_KEYSTORE_VIA_PEPK = 2;

    public static final String EXTRA_SHOW_AS_PICKER = StringHelpers.concatStrings(CLASSNAME, ".SHOW_AS_PICKER");
    public static final String EXTRA_KEYSTORE_URI   = StringHelpers.concatStrings(CLASSNAME, ".KEYSTORE_URI");

    private static final String TASK_IMPORT = ID + ".TASK_IMPORT";
    private static final String TASK_DELETE_KEYSTORE_FILE = ID + ".delete_keystore_file";
    private static final String TASK_CPPN_FRAGMENT = ID + ".cppn_fragment";

    /**
     * Argument keys used to carry state across a document-picker round trip or inside a delete
     * dialog's arguments.
     */
    private static final String EXTRA_EXPORT_URI                = StringHelpers.concatStrings(CLASSNAME, ".EXPORT_URI");
    private static final String EXTRA_KEYSTORE_ID               = StringHelpers.concatStrings(CLASSNAME, ".EXTRA_KEYSTORE_ID");
    private static final String EXTRA_KEYSTORE_FILE             = StringHelpers.concatStrings(CLASSNAME, ".KEYSTORE_FILE");
    private static final String TASK_PURCHASE_FULL_FEATURES_OR_WATCH_VIDEO_AD_TO_CREATE_NEW_KEYSTORE = ID + ".TASK_PURCHASE_FULL_FEATURES_OR_WATCH_VIDEO_AD_TO_CREATE_NEW_KEYSTORE";

    /**
     * Created in onViewCreated, so it is null until the view exists; handleKeystoreCursor checks
     * for that.
     */
    private KeystoreFilesAdapter keystoreFilesAdapter;
    /**
     * Obtained in onCreate and scoped to this fragment, so its cursor query outlives configuration
     * changes.
     */
    private ModelOfKeystoreFiles modelOfKeystoreFiles;

    /**
     * These getters expose the private argument keys to other classes that read or write the same
     * bundles.
     */
    public static String getExtraExportUri() {
        return EXTRA_EXPORT_URI;
    }

    public static String getExtraKeystoreFile() {
        return EXTRA_KEYSTORE_FILE;
    }

    public static String getExtraKeystoreId() {
        return EXTRA_KEYSTORE_ID;
    }

    /**
     * Row offset of the current page, kept in the arguments so it survives recreation; it defaults
     * to 0.
     */
    private static final String EXTRA_KEYSTORE_FILES_OFFSET = StringHelpers.concatStrings(CLASSNAME, ".KEYSTORE_FILES_OFFSET");

    /**
     * Pro accounts go straight to keystore creation; other accounts get a three-button dialog
     * whose answer arrives in handleFad7Msg under the purchase-or-ad task id.
     */
    private void handleMakeNewKeystoreClick(View source) {
        final Context context = getContext();

        if (source.getId() == R.id.button__make_new_keystore) {
            if (AppSettings.isProAccount(context)) {
                Activities.start_new_activity_to_create_key_store(context);
            }
            else {
                new Fad7()
                        .addFad7Handlers(KeystoreFilesFragment.this)
                        .setTaskId(TASK_PURCHASE_FULL_FEATURES_OR_WATCH_VIDEO_AD_TO_CREATE_NEW_KEYSTORE)
                        .setMessage(R.string.msg__purchase_full_features_or_watch_video_ad_to_create_new_keystore)
                        .setPositiveButton(R.string.text__purchase_full_features)
                        .setNeutralButton(R.string.text__watch_video_ad)
                        .setNegativeButton(android.R.string.cancel)
                        .show(getFragmentManager());
            }
        }
    }

    /**
     * Any cursor delivered while no adapter exists yet is skipped, because the adapter is only
     * built once the view is created.
     */
    private void handleKeystoreCursor(Cursor cursor) {
        if (keystoreFilesAdapter != null) {
            keystoreFilesAdapter.changeCursor(cursor);
        }
    }

    /**
     * Rebuilds the keystore query from the current offset and display mode. It does nothing before
     * the model exists, so it must run after the model is fetched in onCreate.
     */
    private void updateParamsForModelOfKeystoreFiles() {
        if (null == modelOfKeystoreFiles) return;

        // As a dialog there is no paging child, so the limit is Integer.MAX_VALUE and every row
        // loads at once; otherwise it is the shared page size resource.
        final int page_size = (this.getShowsDialog() ?
                Integer.MAX_VALUE : getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size));

        // No projection, selection or arguments are set; the sort-order string also carries the
        // LIMIT and OFFSET clauses. With a page size of 20 and a stored offset of 40, the query
        // asks for rows 41 to 60, newest modified first.
        modelOfKeystoreFiles.cursor.setParams(
                SimpleContract.getContentUri(getContext(), SignedFilesProvider.class, SignedFilesProvider.KeystoreFiles.class),
                null,
                null,
                null,
                Strings.join(new Object[]{
                        "_date_modified", "DESC",
                        "LIMIT", page_size,
                        "OFFSET", getArguments().getInt(EXTRA_KEYSTORE_FILES_OFFSET, 0)
                })
        );
    }

    @Override public String fad7HandlerId() { return ID; }

    /**
     * A dialog, or a caller that sets the wrap-content flag in the arguments, gets the
     * wrap-content-height layout; all other cases get the full-height one.
     */
    @Override
    public int getLayoutResourceId() {
        return (this.getShowsDialog() || getArguments().getBoolean(RecyclerViewFragment.EXTRA_USE_WRAP_CONTENT_HEIGHT, false)) ?
                R.layout.fragment__keystore_files__wrap_content_height : R.layout.fragment__keystore_files;
    }

    /**
     * Dispatches dialog and child-fragment callbacks by task id. For the button dialogs, msg.what
     * is -3 for positive, -2 for neutral and -1 for negative; messages with a null task id are
     * ignored.
     */
    @Override
    public void handleFad7Msg(Fad7 dialog, String task_id, Message msg) {
        if (null == task_id) return;

        final Context context = getContext();
        switch (task_id) {
            case TASK_IMPORT: {
                switch (msg.what) {
                    // positive button
                    case -3: {
                        // Positive means import from local files. The system picker's result comes
                        // back to onActivityResult under REQ_IMPORT_KEYSTORE.
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("*/*");
                        startActivityForResult(intent, REQ_IMPORT_KEYSTORE);
                        break;
                    }
                    // negative button
                    case -1: {
                        // The negative button was labelled "import using key sender", so it opens
                        // the key sender screen with an ad fragment next to it.
                        DialogWhenLargeActivity.newIntentBuilder(context)
                                .setHomeAsUp()
                                .setLayoutId(R.layout.activity__key_sender)
                                .addFragment(FragmentKeySender.class, R.id.fragment__key_sender)
                                .addFragment(AdFragment.class, R.id.fragment__ad)
                                .setTitle(R.string.cmd__import_using_key_sender)
                                .start();
                        break;
                    }
                }
                break;
            }
            case TASK_PURCHASE_FULL_FEATURES_OR_WATCH_VIDEO_AD_TO_CREATE_NEW_KEYSTORE: {
                switch (msg.what) {
                    // positive button
                    case -3: {
                        MainActivity.showFullFeaturesPurchase(context);
                        break;
                    }
                    // neutral button
                    case -2: {
                        // The rewarded ad can only be shown by a BaseAdsActivity host; any other
                        // host just gets a toast.
                        final FragmentActivity activity = getActivity();
                        if (activity instanceof BaseAdsActivity) {
                            ((BaseAdsActivity) activity).show_rewarded_ad_for_creating_new_keystore();
                        }
                        else {
                            DickToast.toast_long_with(context, R.string.msg__video_ad_not_available_try_again_later);
                        }
                        break;
                    }
                }
                break;
            }
            case TASK_CPPN_FRAGMENT: {
                switch (msg.what) {
                    // page offset changed
                    case 0: {
                        // Only a non-negative arg2 changes the page. arg1 is the zero-based page
                        // index: with a page size of 20, page 3 (arg1 = 3) stores offset 60 and
                        // re-queries.
                        if (msg.arg2 >= 0) {
                            getArguments().putInt(EXTRA_KEYSTORE_FILES_OFFSET, (getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size) * msg.arg1));
                            updateParamsForModelOfKeystoreFiles();
                        }
                        break;
                    }
                }
                break;
            }
            case TASK_DELETE_KEYSTORE_FILE: {
                switch (msg.what) {
                    // positive button
                    case -3: {
                        // The dialog's own arguments carry both the file on disk and its provider
                        // row, set when the delete item was chosen. The file is removed first,
                        // then the row.
                        final File keystore_file = (File) dialog.getArguments().getSerializable(EXTRA_KEYSTORE_FILE);
                        keystore_file.delete();

                        final Uri keystore_uri = (Uri) dialog.getArguments().getParcelable(EXTRA_KEYSTORE_URI);
                        // Deletes the row through a batch on the row URI's authority, and notifies
                        // the signed-files URI so observers of that table refresh too.
                        CPOExecutor.IntentBuilder.newBatchOperations(context, null, keystore_uri.getAuthority())
                                .addOperations(
                                        CPOBuilder.newDelete(keystore_uri)
                                                .build()
                                )
                                .addNotificationUris(SimpleContract.getContentUri(context, SignedFilesProvider.class, SignedFilesProvider.SignedFiles.class))
                                .start();
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no saved state and no dialog mode, the paging child is added once here; after
        // recreation the child fragment manager restores it, so adding it again would duplicate
        // it.
        if ((null == savedInstanceState) && !this.getShowsDialog()) {
            // The child counts rows at the keystore URI and reports page changes back to
            // handleFad7Msg under TASK_CPPN_FRAGMENT.
            Fragment cppn_fragment = new CppnFragment()
                    .setCountUri(SimpleContract.getContentUri(getContext(), SignedFilesProvider.class, SignedFilesProvider.KeystoreFiles.class))
                    .setTaskId(TASK_CPPN_FRAGMENT)
                    .addFad7Handlers(KeystoreFilesFragment.this);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment__cppn, cppn_fragment)
                    .commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        final Context context = getContext();
        switch (requestCode) {
            case REQ_IMPORT_KEYSTORE: {
                if (resultCode == Activity.RESULT_OK) {
                    // Persistable permissions are taken so the chosen document stays readable
                    // after this activity ends; the importer screen gets the picked URI.
                    Intents.takeAllPersistableUriPermissions(context, resultData);

                    final Bundle args = new Bundle();
                    args.putParcelable(KeyStoreImporterFragment.EXTRA_KEYSTORE_URI, resultData.getData());
                    DialogActivity.newIntentBuilder(context)
                            .setUseToolbarAsActionBar()
                            .setHomeAsUp()
                            .setFragment(KeyStoreImporterFragment.class, args)
                            .setTitle(R.string.text__keystore_importer)
                            .setTheme(R.style.AppTheme_Dark_DialogWhenLarge)
                            .start();
                }
                break;
            }
            case REQ_EXPORT_KEYSTORE: {
                if (resultCode != Activity.RESULT_OK) break;
                try {
                    // The source URI was parked in the arguments before the save picker opened,
                    // and it is removed once read so a later result cannot reuse it.
                    final Uri source_uri = (Uri) getArguments().getParcelable(EXTRA_EXPORT_URI);
                    getArguments().remove(EXTRA_EXPORT_URI);
                    Intents.takeAllPersistableUriPermissions(context, resultData);
                    IO.copySmallUriStream(context, source_uri, resultData.getData());
                    DickToast.toast_with(context, android.R.string.ok);
                }
                catch (Throwable ex) {
                    Log.e("APKS#201/7.4.4", ex.getMessage(), ex);
                    DickToast.toast_with(context, R.string.msg__unknown_error_try_again);
                    // On any failure the just-created target document is deleted so no empty or
                    // partial file is left behind; a failure to delete is only logged.
                    try { DocumentsContract.deleteDocument(context.getContentResolver(), resultData.getData()); }
                    catch (Throwable ignore) { Log.e("APKS#201/7.4.4", ignore.getMessage(), ignore); }
                }
                break;
            }
            case REQ_EXPORT_KEYSTORE_VIA_PEPK: {
                if (resultCode != Activity.RESULT_OK) break;
                try {
                    // The keystore id was saved in the arguments by the export menu item. getLong
                    // returns 0 if it is absent.
                    final long keystore_id = getArguments().getLong(EXTRA_KEYSTORE_ID);
                    getArguments().remove(EXTRA_KEYSTORE_ID);
                    Intents.takeAllPersistableUriPermissions(context, resultData);
                    // Export work runs in the exporter dialog, which writes to the document the
                    // user just created.
                    AppBundleKeyExporter.show_as_dialog(getFragmentManager(), keystore_id, resultData.getData());
                }
                catch (Throwable ex) {
                    Log.e("APKS#201/7.4.4", ex.getMessage(), ex);
                    DickToast.toast_with(context, R.string.msg__unknown_error_try_again);
                    try { DocumentsContract.deleteDocument(context.getContentResolver(), resultData.getData()); }
                    catch (Throwable ignore) { Log.e("APKS#201/7.4.4", ignore.getMessage(), ignore); }
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The options menu is enabled before super.onCreate. Then the model is fetched and
        // observed before its parameters are set, so the first cursor it produces reaches
        // handleKeystoreCursor.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        modelOfKeystoreFiles = ViewModelProviders.of(KeystoreFilesFragment.this).get(ModelOfKeystoreFiles.class);
        modelOfKeystoreFiles.cursor.observe(KeystoreFilesFragment.this, cs -> handleKeystoreCursor(cs));
        updateParamsForModelOfKeystoreFiles();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment__keystore_files, menu);
    }

    /**
     * Import opens a dialog rather than a picker. Its positive and negative buttons pick the
     * import route in handleFad7Msg, and the neutral button cancels.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action__import) {
            new Fad7()
                    .addFad7Handlers(this)
                    .setTaskId(TASK_IMPORT)
                    .setPositiveButton(R.string.cmd__import_from_local_files)
                    .setNegativeButton(R.string.cmd__import_using_key_sender)
                    .setNeutralButton(android.R.string.cancel)
                    .show(getFragmentManager());
            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.text__no_files);
        // The adapter is kept in a field as well, so cursors from the model can be swapped into it
        // later.
        setAdapter(keystoreFilesAdapter = new KeystoreFilesAdapter(getContext()));
        view.findViewById(R.id.button__make_new_keystore).setOnClickListener(this.commandViewsOnClickListener);
    }

    /**
     * Shared listener for the make-new-keystore button; it routes to handleMakeNewKeystoreClick,
     * which checks the view id.
     */
    private final View.OnClickListener commandViewsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleMakeNewKeystoreClick(v);
        }
    };

    /**
     * Static forwarders into the private handlers, for callers that hold a fragment instance.
     */
    public static void onMakeNewKeystoreClick(KeystoreFilesFragment $this, View v) { $this.handleMakeNewKeystoreClick(v); }
    public static void onKeystoreCursorLoaded(KeystoreFilesFragment $this, Cursor cursor) { $this.handleKeystoreCursor(cursor); }

    /**
     * The generic return type lets subclasses chain this setter without a cast; it needs the
     * arguments bundle to exist already.
     */
    public <T extends KeystoreFilesFragment> T setShowAsPicker(boolean showAsPicker) {
        getArguments().putBoolean(EXTRA_SHOW_AS_PICKER, showAsPicker);
        return ((T) this);
    }

    /**
     * Holds the observable keystore cursor; all of its behaviour comes from AcuVm.
     */
    public static final class ModelOfKeystoreFiles extends AcuVm {
        public ModelOfKeystoreFiles(Application application) { super(application); }
    }

    /**
     * Binds keystore rows and, outside dialog mode, appends placeholder footers that fill the last
     * grid row plus one more cell. Positions below the record count map straight to cursor rows.
     */
    public final class KeystoreFilesAdapter extends BaseCursorAdapter<RecyclerView.ViewHolder> {
        public final class KeyStoreFileViewHolder extends RecyclerView.ViewHolder {
            public final View content;
            public final TextView textType;
            public final TextView textDateModified;
            public final TextView textSha1;
            public final TextView textAlias;
            public final TextView textUri;
            public final ImageView imageShare;
            public final ImageView imageMenu;

            public KeyStoreFileViewHolder(View v) {
                super(v);
                this.content = Views.findById(v, R.id.content);
                this.textAlias = Views.findById(v, R.id.text__alias);
                this.textDateModified = Views.findById(v, R.id.text__date_modified);
                this.textSha1 = Views.findById(v, R.id.text__sha1);
                this.textType = Views.findById(v, R.id.text__type);
                this.textUri = Views.findById(v, R.id.text__uri);
                this.imageShare = Views.findById(v, R.id.image__share);
                this.imageMenu = Views.findById(v, R.id.image__menu);
            }
        }
        public final class FooterViewHolder extends RecyclerView.ViewHolder {
            public FooterViewHolder(View v) {
                super(v);
            }
        }

        final KeystoreFilesFragment getOuterFragment() { return(KeystoreFilesFragment.this); }

        private final int colorControlNormal;
        /**
         * Footer ids count down from here (-99, -100, …), so they stay stable and never collide
         * with row ids from the cursor.
         */
        private final long FOOTER_FIRST_ID = -99L;
        /**
         * Set as a side effect of getItemCount. getItemId and getItemViewType call getItemCount
         * first so they read a fresh value.
         */
        private int footerCount = 0;

        /**
         * Column indexes are cached each time a cursor is swapped in, so binding does not look
         * them up per row.
         */
        private int colId;
        private int colAlias;
        private int colAliasExpirationDate;
        private int colDateModified;
        private int colSha1;
        private int colType;
        private int colUri;

        public KeystoreFilesAdapter(Context context) {
            super(context);
            // Stable ids come from the _id column, or from the footer ids for placeholders.
            setHasStableIds(true);
            // -1 is the fallback color when the theme attribute cannot be resolved.
            colorControlNormal = Ru.getAttrColor(context, android.R.attr.colorControlNormal, -1);
        }

        @Override
        public synchronized void changeCursor(Cursor cursor) {
            // A null cursor keeps the old indexes but is still passed on, so the adapter clears
            // its rows.
            if (null != cursor) {
                colId = cursor.getColumnIndex("_id");
                colAlias = cursor.getColumnIndex("alias");
                colAliasExpirationDate = cursor.getColumnIndex("alias_expiration_date");
                colDateModified = cursor.getColumnIndex("_date_modified");
                colSha1 = cursor.getColumnIndex("sha1");
                colType = cursor.getColumnIndex("type");
                colUri = cursor.getColumnIndex("uri");
            }
            super.changeCursor(cursor);
        }

        /**
         * Footers pad the count up to a full grid row and then add one more cell. For example, 5
         * records in 2 columns round up to 6 cells, giving 1 + 1 = 2 footers and 7 items; 5
         * records in 1 column give 1 footer and 6 items.
         */
        @Override
        public int getItemCount() {
            this.footerCount = 0;
            int recordCount = super.getItemCount();
            // Dialog mode and empty results add no footers, and footerCount stays 0 from the reset
            // above.
            if (KeystoreFilesFragment.this.getShowsDialog()) return (recordCount);
            if (recordCount == 0) return (0);
            // The column count is clamped to at least 1 so the division cannot be by zero.
            final int columnCount = Math.max(1, KeystoreFilesFragment.this.getColumns());
            return (recordCount + (this.footerCount = (((int) (Math.ceil(((float) recordCount / (float) columnCount)) * columnCount)) - recordCount + 1)));
        }

        @Override
        public long getItemId(int position) {
            // Calling getItemCount first refreshes footerCount. With 5 records and 2 footers,
            // positions 5 and 6 return -99 and -100.
            final int recordCount = getItemCount();
            if (position >= (recordCount - this.footerCount)) {
                return (FOOTER_FIRST_ID - (position - (recordCount - this.footerCount)));
            }
            // This also leaves the cursor on this row, and bindKeyStoreFileViewHolder depends on
            // that when it reads columns right after calling getItemId.
            if (getCursor().moveToPosition(position)) {
                return (getCursor().getLong(colId));
            }
            return (RecyclerView.NO_ID);
        }

        /**
         * The layout resource id doubles as the view type, so onCreateViewHolder can inflate it
         * directly.
         */
        @Override
        public int getItemViewType(int position) {
            if (position >= (getItemCount() - this.footerCount)) return (d.fad7.R.layout.fad7_f5f48ccd__fragment__cppn__placeholder);
            return (R.layout.fragment__keystore_files__list_item__keystore_file);
        }

        private void bindKeyStoreFileViewHolder(final KeyStoreFileViewHolder holder, final int position) {
            // Besides fetching the id, this call moves the cursor to the position, so the column
            // reads below come from the same row.
            final long keystore_id = getItemId(position);
            final String alias = getCursor().getString(colAlias);
            final long alias_expirationDate = getCursor().getLong(colAliasExpirationDate);
            final long dateModified = getCursor().getLong(colDateModified);
            final String sha1 = getCursor().getString(colSha1);
            final String type = getCursor().getString(colType);
            final Uri uri = Uri.parse(getCursor().getString(colUri));

            // The type is wrapped in an Object array for getString's varargs format arguments.
            final Object[] params = { type };

            holder.textType.setText(KeystoreFilesFragment.this.getString(R.string.pmsg__type_x, params));
            holder.textDateModified.setText(DateTime.formatSameDayTime(dateModified));
            holder.textAlias.setText(KeystoreFilesFragment.this.getString(R.string.pmsg__alias_x_expired_x, new Object[]{ alias, DateTime.formatSameDayTime(alias_expirationDate) }));
            holder.textSha1.setText(KeystoreFilesFragment.this.getString(R.string.ptext__sha1, sha1));
            // The tag marks which URI the holder currently shows, so a late background lookup for
            // a recycled holder can tell it is out of date.
            holder.textUri.setTag(uri);
            // Row 1 is the built-in default keystore
            if (keystore_id == SignedFilesProvider.KeystoreFiles.DEFAULT_ID) {
                holder.textUri.setText(R.string.text__default);
            }
            else {
                holder.textUri.setText(R.string.symbol__horizontal_ellipsis);
            }

            // The display name is resolved off the main thread on the shared pool, with an
            // ellipsis shown until it arrives; the default keystore keeps its fixed label and
            // skips the lookup.
            if (keystore_id != SignedFilesProvider.KeystoreFiles.DEFAULT_ID) {
                new AsyncTask<Void, Void, Boolean>() {
                    String displayName = null;
                    @Override protected Boolean doInBackground(Void... voids) {
                        displayName = Ssaf.getOpenableUriDisplayName(getContext(), uri);
                        return (Boolean.TRUE);
                    }
                    @Override protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        // The tag is compared by reference to the same Uri object. If the holder
                        // was rebound to another row, this result is dropped.
                        if (holder.textUri.getTag() != uri) return;
                        // An empty or missing display name falls back to the URI's last path
                        // segment.
                        holder.textUri.setText(
                                (result && !TextUtils.isEmpty(displayName)) ? displayName : uri.getLastPathSegment()
                        );
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{ });
            }

            // One listener serves the row body, the share icon and the menu icon, branching on the
            // clicked view's id.
            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int id = view.getId(); {
                        if (id == R.id.content) {
                            // In picker mode a tap returns the item's content URI instead of
                            // showing details. A dialog puts it in its arguments and sends a
                            // positive message before dismissing; an activity finishes with
                            // RESULT_OK and the URI as data.
                            if (getOuterFragment().getArguments().getBoolean(EXTRA_SHOW_AS_PICKER, false)) {
                                final Uri return_uri = SimpleContract.getContentItemUri(getContext(),
                                        SignedFilesProvider.class, SignedFilesProvider.KeystoreFiles.class, keystore_id);
                                if (getOuterFragment().getShowsDialog()) {
                                    getOuterFragment().getArguments().putParcelable(KeystoreFilesFragment.EXTRA_KEYSTORE_URI, return_uri);
                                    getOuterFragment().sendMsg(-3);
                                    getOuterFragment().dismiss();
                                }
                                else {
                                    getOuterFragment().finishActivity(
                                            Activity.RESULT_OK,
                                            new Intent().setData(return_uri)
                                    );
                                }
                            }
                            else {
                                // Outside picker mode a tap opens the details dialog for this
                                // keystore id.
                                new KeyStoreDetailsFragment()
                                        .setKeyStoreId(keystore_id)
                                        .setUseToolbarForTitle()
                                        .setTitle(R.string.text__keystore_deftails)
                                        .setPositiveButton(android.R.string.ok)
                                        .show(KeystoreFilesFragment.this.getFragmentManager());
                            }
                        }
                        else
                        if (id == R.id.image__share) {
                            // file: URIs are turned into content URIs through HellFileProvider
                            // before sharing. The read-grant flag lets the receiving app open the
                            // stream, and the subject is the label currently shown in the row.
                            Uri shareUri = ("file".equals(uri.getScheme()) ?
                                    new HellFileProvider.UriBuilder(getContext(), new File(uri.getPath())).build() : uri);
                            try {
                                KeystoreFilesFragment.this.startActivity(
                                        new Intent(Intent.ACTION_SEND)
                                                .setType("*/*")
                                                .putExtra(Intent.EXTRA_SUBJECT, holder.textUri.getText())
                                                .putExtra(Intent.EXTRA_STREAM, shareUri)
                                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                );
                            }
                            catch (ActivityNotFoundException ex) {
                                Log.e("APKS#201/7.4.4", ex.getMessage(), ex);
                                DickToast.toast_with(getContext(), R.string.msg__no_apps_to_share);
                            }
                        }
                        else
                        if (id == R.id.image__menu) {
                            PopupMenu popupMenu = new PopupMenu(getContext(), view);
                            popupMenu.inflate(R.menu.fragment__keystore_files__list_item__keystore_file);
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    int itemId = item.getItemId();
                                    if (itemId == R.id.cmd__copy_to) {
                                        // The suggested file name is the stored file's last path
                                        // segment, or a fixed name for the default keystore, which
                                        // has no file of its own to name.
                                        final String ext_filename = ((keystore_id != SignedFilesProvider.KeystoreFiles.DEFAULT_ID) ?
                                                uri.getLastPathSegment() : "default-apk-signer-keystore.p12");
                                        // The source is parked in the fragment arguments because
                                        // the result arrives later in onActivityResult, possibly
                                        // after the fragment is recreated.
                                        getOuterFragment().getArguments().putParcelable(EXTRA_EXPORT_URI, uri);
                                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                                .addCategory(Intent.CATEGORY_OPENABLE)
                                                .setType("*/*")
                                                .putExtra(Intent.EXTRA_TITLE, ext_filename);
                                        getOuterFragment().startActivityForResult(intent, REQ_EXPORT_KEYSTORE);
                                        return (true);
                                    }
                                    if (itemId == R.id.cmd__export_via_pepk) {
                                        // The export name is the same base name with its extension
                                        // changed by Files.change_ext.
                                        final String ext_filename = Files.change_ext(
                                                (keystore_id != SignedFilesProvider.KeystoreFiles.DEFAULT_ID) ?
                                                        uri.getLastPathSegment() : "default-apk-signer-keystore.p12",
                                                "encrypted"
                                        );
                                        // Only the id is parked here; the exporter resolves the
                                        // keystore from it once the target document is chosen.
                                        getOuterFragment().getArguments().putLong(EXTRA_KEYSTORE_ID, keystore_id);
                                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                                .addCategory(Intent.CATEGORY_OPENABLE)
                                                .setType("*/*")
                                                .putExtra(Intent.EXTRA_TITLE, ext_filename);
                                        getOuterFragment().startActivityForResult(intent, REQ_EXPORT_KEYSTORE_VIA_PEPK);
                                        return (true);
                                    }
                                    if (itemId == R.id.action__delete) {
                                        // The confirm dialog's own arguments carry the provider
                                        // row URI and the File behind the row's path, so
                                        // handleFad7Msg can delete both without reading the cursor
                                        // again.
                                        final Uri keystore_uri = SimpleContract.getContentItemUri(getContext(),
                                                SignedFilesProvider.class, SignedFilesProvider.KeystoreFiles.class, keystore_id);
                                        final Fad7 dialog = new Fad7()
                                                .setTaskId(TASK_DELETE_KEYSTORE_FILE)
                                                .addFad7Handlers(getOuterFragment())
                                                .setMessage(R.string.msg__delete_this_keystore)
                                                .setPositiveButton(android.R.string.yes)
                                                .setNegativeButton(android.R.string.cancel);
                                        final Bundle arguments = dialog.getArguments();
                                        arguments.putParcelable(EXTRA_KEYSTORE_URI, keystore_uri);
                                        arguments.putSerializable(getExtraKeystoreFile(), new File(uri.getPath()));
                                        dialog.show(getOuterFragment().getFragmentManager());
                                        return (true);
                                    }
                                    return (false);
                                }
                            });
                            Menu menu = Menus.setup(
                                    popupMenu.getMenu()
                            );
                            // The default keystore cannot be deleted, so its menu drops the delete
                            // item.
                            if (keystore_id == SignedFilesProvider.KeystoreFiles.DEFAULT_ID) menu.removeItem(R.id.action__delete);
                            popupMenu.show();
                        }
                    }
                }
            };
            holder.content.setOnClickListener(clickListener);
            // Both icons are tinted with the theme's normal control color fetched in the
            // constructor.
            holder.imageShare.setColorFilter(colorControlNormal);
            holder.imageShare.setOnClickListener(clickListener);
            holder.imageMenu.setColorFilter(colorControlNormal);
            holder.imageMenu.setOnClickListener(clickListener);
        }

        /**
         * Footer holders need no binding; only keystore rows are filled.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof KeyStoreFileViewHolder) bindKeyStoreFileViewHolder(((KeyStoreFileViewHolder) holder), position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(viewType, parent, false);

            if (viewType == R.layout.fragment__keystore_files__list_item__keystore_file) return new KeyStoreFileViewHolder(view);
            if (viewType == d.fad7.R.layout.fad7_f5f48ccd__fragment__cppn__placeholder) return new FooterViewHolder(view);
            // Only the two layouts returned by getItemViewType are expected, and any other view
            // type yields null.
            return null;
        }
    }
}
