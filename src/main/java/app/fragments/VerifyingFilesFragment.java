/*
 * Lets the user check the signing state of a picked document or of an installed app's APK, and
 * lists what is being checked and what has been checked. A pick is handed to JarVerifierService
 * through its intent builder. One RecyclerView shows two kinds of row: files the bound service is
 * verifying now, which arrive through a remote event listener and are posted to the UI thread, and
 * then one page of stored results from VerificationJarFilesProvider, read through a view model's
 * cursor. A child paging fragment reports page changes, which rewrite the page offset in the
 * fragment arguments and rebuild the query. Deleting a stored result goes through a confirmation
 * dialog whose answer comes back through handleFad7Msg.
 */
package app.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.activities.BaseAdsActivity;
import app.ads.RvAdapterWithAds;
import app.providers.VerificationJarFilesProvider;
import app.services.JarVerifierService;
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
import d.fad7.fragments.WideRecyclerViewFragment;
import d.res.DickToast;
import d.res.Ru;
import d.res.UI;
import d.res.intents.Intents;
import d.sp.HellFileProvider;
import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;
import d.sp.utils.CPOBuilder;
import d.sp.utils.Strings;
import d.wls.IWakeLockService;
import d.wls.IWakeLockServiceEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the list and its two command buttons and handles the results of the pickers they launch.
 * It is also the ServiceConnection to the verifier service and the handler for messages from the
 * paging fragment and the delete dialog.
 */
public class VerifyingFilesFragment extends WideRecyclerViewFragment
				implements BaseFragment, ServiceConnection, Fad7Handler {

	// Request codes
	private static final int REQ_PICK_AN_APP_TO_VERIFY = 1;
	/**
	 * Matched in onActivityResult; the two request codes only need to differ from each other.
	 */
	private static final int REQ_OPEN_APK_JAR_ZIP_DOC_TO_VERIFY = 0;

	private static final String CLASSNAME = VerifyingFilesFragment.class.getName();
	/**
	 * Bundle keys: the stored row id goes in the delete dialog's arguments, and the row offset of
	 * the current page goes in this fragment's arguments.
	 */
	private static final String
			EXTRA_JAR_FILE_ID = CLASSNAME + ".JAR_FILE_ID",
			EXTRA_JAR_FILES_OFFSET = CLASSNAME + ".JAR_FILES_OFFSET";

	/**
	 * Returned by fad7HandlerId and used as the prefix of both task ids, so dialog and paging
	 * messages are routed back to this fragment.
	 */
	private static final String ID = "3133fef7-53366f2e-8dd9e62a-b01ac85d.VerifyingFilesFragment";
	/**
	 * Task ids that handleFad7Msg switches on to tell page changes from delete confirmations.
	 */
	private static final String
			TASK_DELETE_JAR_FILE = ID + ".delete_jar_file",
			TASK_JAR_FILES_PAGE_CHANGED = ID + ".jar_files_page_changed";

	/**
	 * Set in onCreate; its cursor is observed and passed to the adapter.
	 */
	private ModelOfJarFiles modelOfJarFiles;
	/**
	 * Created in onViewCreated, so it is still null when the model delivers a cursor earlier;
	 * updateAdapterCursor checks for that.
	 */
	private VerifyingFilesAdapter verifyingFilesAdapter;
	/**
	 * Set in onServiceConnected and cleared on disconnect and in onDestroy; onDestroy unregisters
	 * the listener only while this is non-null.
	 */
	private IWakeLockService jarVerifierService;

	/**
	 * Remote listener callbacks run on binder threads, so every adapter change is posted through
	 * this handler.
	 */
	private final Handler uiHandler = UI.Companion.new_handler();

	/**
	 * Both callbacks hand the service's current list of in-progress files to the adapter.
	 * onStateChanged reads the list back from the service's bundle value, and onMessage takes it
	 * from a message whose what is 0; other codes are ignored.
	 */
	private final IWakeLockServiceEventListener jarVerifierServiceEventListener =
			new IWakeLockServiceEventListener.Stub() {
				@Override
				public void onStateChanged(int state) throws RemoteException {
					// The list comes as a Serializable, so it is cast through the raw ArrayList
					// type.
					@SuppressWarnings("unchecked")
					final ArrayList<JarVerifierService.VerifyingFile> verifyingFiles =
							(ArrayList<JarVerifierService.VerifyingFile>) (ArrayList) jarVerifierService.getBundleValue(JarVerifierService.ID_VERIFYING_FILES)
									.getSerializable(JarVerifierService.EXTRA_VERIFYING_FILES);

					// The list is read on the binder thread and only the adapter update runs on
					// the UI thread.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							verifyingFilesAdapter.updateVerifyingFiles(verifyingFiles);
						}
					});
				}

				@Override
				public void onMessage(Message msg) throws RemoteException {
					switch (msg.what) {
						case 0:
							@SuppressWarnings("unchecked")
							final ArrayList<JarVerifierService.VerifyingFile> verifyingFiles =
									(ArrayList<JarVerifierService.VerifyingFile>) (ArrayList) msg.getData()
											.getSerializable(JarVerifierService.EXTRA_VERIFYING_FILES);

							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									verifyingFilesAdapter.updateVerifyingFiles(verifyingFiles);
								}
							});
							break;
					}
				}
			};

	/**
	 * One listener serves both command buttons and dispatches on the clicked view's id.
	 */
	private final View.OnClickListener commandViewsOnClickListener =
			view -> handleCommandClick(this, view);

	/**
	 * Starts the document picker or the app picker, depending on which button was clicked.
	 */
	private static void handleCommandClick(final VerifyingFilesFragment self, final View view) {
		final int id = view.getId();
		if (id == R.id.button__verify_a_file) {
				// A true result means the permission still has to be asked for. After approval,
				// performClick runs this method again, and the permission is then in place.
				final boolean permissionHandled =
								self.getAwf().handlePermissionsHandler(new ActivityWithFragments.PermissionsHandler() {
									@Override
									public String[] getPermissions() {
										return new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
									}
									@Override
									public void onPermissionsApproved() {
										view.performClick();
									}
									@Override
									public boolean shouldFinishWhenRequestingPermissionsNotApproved() {
										return false;
									}
									@Override
									public CharSequence getPermissionsDetailsMessage() {
										return null;
									}
									@Override
									public CharSequence getUserDenialExplainingMessage() {
										return null;
									}
								});
				// The ad is shown only for non-pro accounts, in an activity that can show ads, and
				// at least 300000 ms (five minutes) after the last one was viewed. If
				// showInterstitialAd returns false, the picker opens as usual.
				if (!permissionHandled) {
					// An interstitial ad shown here replaces picking a file
					if (     (!AppSettings.isProAccount(self.getContext()))
								&& (self.getActivity() instanceof BaseAdsActivity)
								&& ((System.currentTimeMillis() - AppSettings.getInterstitialAdLastViewed(self.getContext()))
											>= 300000L)
								&& (((BaseAdsActivity) self.getActivity()).showInterstitialAd()))
						return;

					self.startActivityToPickAFileToVerify();
				}

		} else if (id == R.id.button__verify_an_app) {
				// The chosen app comes back under REQ_PICK_AN_APP_TO_VERIFY as a serialized
				// AppInfo.
				self.startActivityForResult(FragmentOfApps.makePickerIntent(self.getActivity(),
						R.string.text__pick_an_app_to_verify), REQ_PICK_AN_APP_TO_VERIFY);
		}
	}

	private void startActivityToPickAFileToVerify() {
		startActivityForResult(DikSaf.make_intent_to_pick_any_file(), REQ_OPEN_APK_JAR_ZIP_DOC_TO_VERIFY);
	}

	/**
	 * A cursor delivered before the adapter exists is not stored here.
	 */
	private void updateAdapterCursor(Cursor cursor) {
		if (verifyingFilesAdapter != null)
			verifyingFilesAdapter.changeData(cursor);
	}

	/**
	 * Adds no members; the cursor it inherits is configured through setParams and observed in
	 * onCreate.
	 */
	public static final class ModelOfJarFiles extends AcuVm {

		public ModelOfJarFiles(Application app) {
			super(app);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ViewModelProviders returns the same model across configuration changes, so the query and
		// its cursor outlive a rotation.
		modelOfJarFiles = ViewModelProviders.of(this).get(ModelOfJarFiles.class);
		modelOfJarFiles.cursor.observe(this, cursor -> updateAdapterCursor(cursor));

		// Sets the first page query; later calls come from page-change messages.
		updateParamsForModelOfJarFiles();
	}

	@Override
	public void onDestroy() {
		// The listener is unregistered before unbinding, so the service stops calling into this
		// fragment. Failures are only logged, and unbindService is wrapped as well because it
		// throws when the connection is not registered.
		if (jarVerifierService != null) {
			try {
				jarVerifierService.unregisterEventListener(jarVerifierServiceEventListener);
			} catch (Throwable t) {
				Log.e("APKS#201/7.4.4", t.getMessage(), t);
			}
			jarVerifierService = null;
		}
		try {
			getContext().unbindService(this);
		} catch (Throwable t) {
			Log.e("APKS#201/7.4.4", t.getMessage(), t);
		}

		super.onDestroy();
	}

	/**
	 * Builds the page query: the JarFiles URI with generate_hint=1, no projection or selection,
	 * and a sort string that joins '_date_modified', 'DESC', 'LIMIT', the page size, 'OFFSET' and
	 * the stored offset. For example, a page size of 20 and an offset of 40 give LIMIT 20 and
	 * OFFSET 40, which is rows 41 to 60, newest first. The fragment needs an arguments Bundle; a
	 * missing offset means 0, the first page.
	 */
	private void updateParamsForModelOfJarFiles() {
		// Returns early if the model has not been created yet.
		if (modelOfJarFiles == null) return;

		final int pageSize = getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size);

		modelOfJarFiles.cursor.setParams(
				SimpleContract.getContentUri(getContext(), VerificationJarFilesProvider.class,
								VerificationJarFilesProvider.JarFiles.class).buildUpon()
						.appendQueryParameter("generate_hint",
														Integer.toString(1))
						.build(),
				null,
				null,
				null,
				Strings.join("_date_modified", "DESC", "LIMIT", pageSize,
																				"OFFSET", getArguments().getInt(EXTRA_JAR_FILES_OFFSET, 0)));
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.fragment__verifying_files;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Context ctx = getContext();

		setEmptyText(R.string.text__no_files);

		RecyclerView recyclerView = getRecyclerView();
		Views.setupBottomRecyclerView(recyclerView);

		// The adapter is kept in a field so service callbacks and the model observer can reach it.
		setAdapter(verifyingFilesAdapter = new VerifyingFilesAdapter(ctx, recyclerView));

		int[] viewIds = { R.id.button__verify_a_file, R.id.button__verify_an_app };
		for (int viewId: viewIds)
			view.findViewById(viewId).setOnClickListener(commandViewsOnClickListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// BIND_AUTO_CREATE starts the service if it is not running. onServiceConnected then
		// registers the listener, and the matching unbind is in onDestroy.
		getContext().bindService(new Intent(getContext(), JarVerifierService.class), this, Context.BIND_AUTO_CREATE);

		// The paging fragment is added only on first creation, because the child fragment manager
		// recreates it after a restore and adding it again would give two.
		if (savedInstanceState == null) {
			// It counts the rows at the JarFiles URI and reports page changes back here under
			// TASK_JAR_FILES_PAGE_CHANGED.
			CppnFragment cppn = (CppnFragment) new CppnFragment()
						.setCountUri(SimpleContract.getContentUri(getContext(), VerificationJarFilesProvider.class,
										VerificationJarFilesProvider.JarFiles.class))
						.setTaskId(TASK_JAR_FILES_PAGE_CHANGED)
						.addFad7Handlers(this);
			getChildFragmentManager()
					.beginTransaction()
					.add(R.id.fragment__cppn, cppn)
					.commit();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
			case REQ_OPEN_APK_JAR_ZIP_DOC_TO_VERIFY: {
				if (resultCode == Activity.RESULT_OK) {
					// Persistable grants on the returned URI let the document be read again after
					// this result, for example when a stored row is shared.
					Intents.takeAllPersistableUriPermissions(getContext(), intent);
					JarVerifierService
							.IntentBuilder.newVerifier(getContext(), intent.getData())
															.start();
				}
				break;
			}
			case REQ_PICK_AN_APP_TO_VERIFY: {
				if (resultCode == Activity.RESULT_OK) {
					// The app picker puts the chosen app in the result under this key.
					AppInfo app = (AppInfo) intent.getSerializableExtra("0c06c9e0-adc5332d-6e29444c-3ecc585a.FragmentOfApps.app");
					ApplicationInfo appInfo;
					try {
						// A missing package throws here; the user gets a not-found toast and the
						// result is dropped.
						appInfo = getContext().getPackageManager().getApplicationInfo(app.package_name, 8704);
					} catch (Throwable x) {
						Log.e("APKS#201/7.4.4", x.getMessage(), x);
						DickToast.toast_with(getContext(), R.string.text__app_not_found);
						break;
					}
					// An app with any split APK path, public or not, gets an error dialog and is
					// not verified.
					if ((appInfo.splitPublicSourceDirs != null) && (appInfo.splitPublicSourceDirs.length > 0)
									|| ((appInfo.splitSourceDirs != null) && (appInfo.splitSourceDirs.length > 0))) {
						new Fad7()
								.setTitle(R.string.error)
								.setMessage(Ru.fromHtml(getContext(), R.string.html__split_apps_not_yet_supported))
								.setNegativeButton(android.R.string.cancel)
								.show(getFragmentManager());
						break;
					}

					// An empty sourceDir gives no file. The file must also exist, be a regular
					// file and be readable; otherwise a not-found toast is shown.
					final File apkFile = (TextUtils.isEmpty(appInfo.sourceDir))? null: new File(appInfo.sourceDir);

					if ((apkFile != null) && (apkFile.isFile()) && apkFile.canRead()) {
						// The package name is set as the display name, so the row shows the app
						// rather than the APK's file name.
						JarVerifierService
								.IntentBuilder.newVerifier(getContext(), Uri.fromFile(apkFile))
																				.setZipUriDisplayName(app.package_name)
																				.start();
					} else
						DickToast.toast_with(getContext(), R.string.text__app_not_found);
				}
			}
		}
	}

	@Override
	public String fad7HandlerId() {
		return ID;
	}

	@Override
	public void handleFad7Msg(Fad7 dialog, String taskId, Message msg) {
		if (taskId == null) return;

		switch (taskId) {
			case TASK_JAR_FILES_PAGE_CHANGED: {
				// A page change is counted only when what is 0 and arg2 is not negative; arg1 is
				// the page index. For example, page index 2 with a page size of 20 stores offset
				// 40, and the query is rebuilt.
				if ((msg.what == 0) && (msg.arg2 >= 0)) {
					getArguments().putInt(EXTRA_JAR_FILES_OFFSET,
									msg.arg1 * getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size));
					updateParamsForModelOfJarFiles();
				}
				break;
			}
			case TASK_DELETE_JAR_FILE: {
				// Only a message whose what is -3 deletes the row; any other answer leaves it.
				switch (msg.what) {
					case -3: {
						// -1 means the dialog holds no row id, and nothing is deleted.
						long jarFileId = dialog.getArguments().getLong(EXTRA_JAR_FILE_ID, -1);
						if (jarFileId != -1) {
							Uri jarFileUri = SimpleContract.getContentItemUri(getContext(),
											VerificationJarFilesProvider.class, VerificationJarFilesProvider.JarFiles.class, jarFileId);
							Uri jarFileCertUri = SimpleContract.getContentUri(getContext(),
											VerificationJarFilesProvider.class, VerificationJarFilesProvider.JarFileCerts.class);

							// One batch on the provider's authority deletes the stored row and
							// every certificate row whose jar_file_id matches it.
							CPOExecutor.IntentBuilder.newBatchOperations(getContext(),
															null,
															jarFileUri.getAuthority())
									.addOperations(CPOBuilder.newDelete(jarFileUri).build())
									.addOperations(CPOBuilder.newDelete(jarFileCertUri,
													Strings.join("jar_file_id", '=', jarFileId)).build())
									.start();
						}
						break;
					}
				}
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The listener is registered as soon as the binder arrives, so progress pushes start from
		// here.
		jarVerifierService = IWakeLockService.Stub.asInterface(service);

		try {
			jarVerifierService.registerEventListener(jarVerifierServiceEventListener);
		} catch (RemoteException err) {
			Log.e("APKS#201/7.4.4", err.getMessage(), err);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the reference is cleared, so onDestroy skips unregistering.
		jarVerifierService = null;
	}

	/**
	 * Data rows come in two parts: the in-progress files first, then the cursor rows. The
	 * superclass is asked first in getItemId, getItemViewType, onCreateViewHolder and
	 * onBindViewHolder, and positions it does not claim are mapped to data positions with
	 * positionToDataPosition.
	 */
	public final class VerifyingFilesAdapter extends RvAdapterWithAds<Cursor> {
		/**
		 * Tint applied to the cancel, share and menu icons.
		 */
		private final int colorControlNormal;

		/**
		 * Resolved again only when a new, non-empty cursor arrives. getColumnIndex gives -1 for a
		 * missing column, which bindJarFileViewHolder checks for the signer hint.
		 */
		private int colId, colDateModified, colResult, colUri, colDisplayName, virtualColSignerHint;
		/**
		 * Latest list pushed by the service; null until the first push and treated as empty.
		 */
		private List<JarVerifierService.VerifyingFile> verifyingFiles;

		public VerifyingFilesAdapter(Context ctx, RecyclerView rv) {
			super(ctx, rv);
			// Stable ids are the service's file id for in-progress rows and the _id column for
			// stored rows.
			setHasStableIds(true);
			colorControlNormal = Ru.getAttrColor(ctx, android.R.attr.colorControlNormal, -1);
			// Starts with no cursor, so only in-progress files are counted until the model
			// delivers one.
			changeData(null);
		}

		/**
		 * Turns a data position into an index within its part. For example, with 2 files in
		 * progress, position 1 stays 1 (the second in-progress file) and position 5 becomes 3 (the
		 * fourth cursor row).
		 */
		private int adapterPositionToComponentPosition(int pos) {
			int verifyingFilesCount = (verifyingFiles == null)? 0: verifyingFiles.size();
			return (pos < verifyingFilesCount)? pos: (pos - verifyingFilesCount);
		}

		@Override
		public final synchronized void changeData(Cursor data) {
			// moveToFirst also rules out empty cursors. Passing in the current cursor again, as
			// updateVerifyingFiles does, skips the lookup but still hands it to the superclass.
			if ((getData() != data) && (data != null) && (data.moveToFirst())) {
				colId = data.getColumnIndex("_id");
				colDateModified = data.getColumnIndex("_date_modified");
				colResult = data.getColumnIndex("result");
				colUri = data.getColumnIndex("uri");
				colDisplayName = data.getColumnIndex("display_name");
				virtualColSignerHint = data.getColumnIndex("__virtual__signer_hint");
			}

			super.changeData(data);
		}

		@Override
		public int getDataItemCount() {
			Cursor data = (Cursor) getData();
			// For example, 2 files in progress and a 20-row page give 22 data items.
			return ((verifyingFiles == null)? 0: verifyingFiles.size()) + ((data != null)? data.getCount(): 0);
		}

		@Override
		public long getItemId(int pos) {
			long itemId = super.getItemId(pos);
			if (itemId != RecyclerView.NO_ID) return itemId;

			int position = positionToDataPosition(pos);

			if (  (verifyingFiles != null) && (position < verifyingFiles.size())) {
				return verifyingFiles.get(position).id;

			} else {
				Cursor data = (Cursor) getData();
				// This moves the shared cursor, and a row it cannot reach gives NO_ID.
				// bindJarFileViewHolder relies on this move to read the row's columns.
				return (data.moveToPosition(adapterPositionToComponentPosition(position)))?
						data.getLong(colId): RecyclerView.NO_ID;
			}
		}

		/**
		 * Layout resource ids double as view types, so onCreateViewHolder can inflate the type
		 * directly.
		 */
		@Override
		public int getItemViewType(int componentPosition) {
			int viewType = super.getItemViewType(componentPosition);
			if (viewType != 0) return viewType;

			int position = positionToDataPosition(componentPosition);

			return (position < ((verifyingFiles == null)? 0: verifyingFiles.size()))
							? R.layout.fragment__verifying_files__list_item__verifying_file
							: R.layout.fragment__verifying_files__list_item__jar_file;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
			// A non-null holder belongs to the superclass; null means the type is one of this
			// adapter's two layouts.
			if (holder != null) return holder;

			final View view = LayoutInflater.from(parent.getContext())
					.inflate(viewType, parent, false);

			if (viewType == R.layout.fragment__verifying_files__list_item__verifying_file)
				return new VerifyingFileViewHolder(view);

			if (viewType == R.layout.fragment__verifying_files__list_item__jar_file)
				return new JarFileViewHolder(view);

			return null;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
			// In-progress rows index verifyingFiles directly; the extra mapping leaves them
			// unchanged because their positions are below the list size.
			if (holder instanceof VerifyingFileViewHolder)
				bindVerifyingFileViewHolder((VerifyingFileViewHolder) holder,
											verifyingFiles.get(adapterPositionToComponentPosition(positionToDataPosition(pos))));

			else if (holder instanceof JarFileViewHolder)
				bindJarFileViewHolder((JarFileViewHolder) holder, pos);
			else super.onBindViewHolder(holder, pos);
		}

		private void bindVerifyingFileViewHolder(final VerifyingFileViewHolder holder, final JarVerifierService.VerifyingFile file) {
			holder.textZipUri.setText(file.zipUriDisplayName);
			holder.textTaskName.setText(file.taskName);
			// A NaN taskDone shows an indeterminate bar. Otherwise the value is rounded onto a 0
			// to 100 scale, so 42.6 shows as 43.
			holder.progressBar.setIndeterminate(Float.isNaN(file.taskDone));
			holder.progressBar.setMax(100);
			holder.progressBar.setProgress(Math.round(file.taskDone));
			holder.imageCancel.setColorFilter(colorControlNormal);
			holder.imageCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _v) {
					// Cancelling is a service intent carrying the in-progress file's id.
					JarVerifierService.IntentBuilder.newVerifyingTaskCanceller(VerifyingFilesFragment.this.getContext(), file.id).start();
				}
			});
		}

		private void bindJarFileViewHolder(final JarFileViewHolder holder, int pos) {
			// Besides the id, this call moves the cursor to this row, which every column read
			// below depends on.
			final long jarFileId = getItemId(pos);

			Cursor data = (Cursor) getData();

			final long dateModified = data.getLong(colDateModified);
			final Uri uri = Uri.parse(data.getString(colUri));
			String displayName = data.getString(colDisplayName);
			int result = data.getInt(colResult);
			String signerHint = (virtualColSignerHint >= 0)? data.getString(virtualColSignerHint): null;

			// A missing display name is looked up on the thread pool while an ellipsis is shown.
			// If the lookup gives nothing, the URI's last path segment is used instead.
			if (TextUtils.isEmpty(displayName)) {
				holder.textDisplayName.setText(R.string.symbol__horizontal_ellipsis);
				new AsyncTask<Void, Void, Boolean>() {
					private String displayName;
					@Override
					protected Boolean doInBackground(Void... voids) {
						displayName = Ssaf.getOpenableUriDisplayName(VerifyingFilesFragment.this.getContext(), uri);
						return true;
					}

					@Override
					protected void onPostExecute(Boolean ok) {
						super.onPostExecute(ok);
						holder.textDisplayName.setText(((ok) && (!TextUtils.isEmpty(displayName)))? displayName
																			: uri.getLastPathSegment());
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else holder.textDisplayName.setText(displayName);

			holder.textDateModified.setText(DateTime.formatSameDayTime(dateModified));

			// Result 0 shows signed, -1 not signed and -2 signed but modified; any other value
			// shows an ellipsis. The not-signed color is the starting value, so -1 and unknown
			// codes both use it.
			int resultTextColor = R.color.fragment__verifying_files__list_item__jar_file__not_signed;
			switch (result) {
				default:
					holder.textResult.setText(R.string.symbol__horizontal_ellipsis);
					break;
				case 0:
					holder.textResult.setText(R.string.signed);
					resultTextColor = R.color.fragment__verifying_files__list_item__jar_file__signed;
					break;
				case -1:
					holder.textResult.setText(R.string.text__not_signed);
					break;
				case -2:
					holder.textResult.setText(R.string.text__signed_but_modified);
					resultTextColor = R.color.fragment__verifying_files__list_item__jar_file__signed_and_modified;
					break;
			}
			holder.textResult.setTextColor(Ru.getColor(VerifyingFilesFragment.this.getContext(), resultTextColor));

			// The hint row is hidden when the cursor has no hint column or the hint is empty.
			if (TextUtils.isEmpty(signerHint)) {
				holder.tableRowHint.setVisibility(View.GONE);

			} else {
				holder.tableRowHint.setVisibility(View.VISIBLE);
				holder.textHint.setText(signerHint);
			}

			holder.imageShare.setColorFilter(colorControlNormal);
			holder.imageShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View ___v) {
					try {
						// A file: URI is rebuilt through the file provider before sending, because
						// current Android rejects raw file URIs in intents to other apps. Other
						// URIs are sent as they are, and the read grant flag lets the receiver
						// open them.
						Uri uri_ = ("file".equals(uri.getScheme()))? new HellFileProvider.UriBuilder(VerifyingFilesFragment.this.getContext(),
																															new File(uri.getPath())).build(): uri;

						VerifyingFilesFragment.this.startActivity(new Intent(Intent.ACTION_SEND)
								.setType("*/*")
								.putExtra(Intent.EXTRA_SUBJECT, holder.textDisplayName.getText())
								.putExtra(Intent.EXTRA_STREAM, uri_)
								.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));

					} catch (ActivityNotFoundException x) {
						Log.e("APKS#201/7.4.4", x.getMessage(), x);
						DickToast.toast_with(VerifyingFilesFragment.this.getContext(), R.string.msg__no_apps_to_share);

					} catch (SecurityException x) {
						// Shown when the file cannot be exposed or opened for sharing.
						Log.e("APKS#201/7.4.4", x.getMessage(), x);
						DickToast.toast_with(VerifyingFilesFragment.this.getContext(), R.string.text__access_denied);
					}
				}
			});
			holder.imageMenu.setColorFilter(colorControlNormal);
			holder.imageMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PopupMenu popupMenu = new PopupMenu(VerifyingFilesFragment.this.getContext(), view);
					popupMenu.inflate(R.menu.fragment__verifying_files__list_item__jar_file);
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Only the delete item is handled. The row id goes into the dialog's
							// arguments so handleFad7Msg can read it when the answer returns.
							if (item.getItemId() != R.id.action__delete) return false;

							Fad7 dlgDeleteJarFile = new Fad7()
									.setTaskId(TASK_DELETE_JAR_FILE)
									.addFad7Handlers(VerifyingFilesFragment.this)
									.setMessage(R.string.msg__delete_this_record)
									.setPositiveButton(android.R.string.yes)
									.setNegativeButton(android.R.string.cancel);
							dlgDeleteJarFile.getArguments().putLong(EXTRA_JAR_FILE_ID, jarFileId);
							dlgDeleteJarFile.show(VerifyingFilesFragment.this.getFragmentManager());

							return true;
						}
					});
					popupMenu.show();
				}
			});
		}

		/**
		 * Swaps in the new in-progress list and passes the current cursor back through changeData,
		 * so the adapter is refreshed with both parts. It is called from the posts made by the
		 * service listener.
		 */
		public synchronized void updateVerifyingFiles(List<JarVerifierService.VerifyingFile> verifyingFiles) {
			this.verifyingFiles = verifyingFiles;
			changeData((Cursor) getData());
		}

		/**
		 * Looks up its views once, so binding only sets values and listeners.
		 */
		public class VerifyingFileViewHolder extends RecyclerView.ViewHolder {
			public final ProgressBar progressBar;
			public final TextView textTaskName, textZipUri;
			public final ImageView imageCancel;

			public VerifyingFileViewHolder(View itemView) {
				super(itemView);
				progressBar = (ProgressBar) d.res.Views.findById(itemView, R.id.progress_bar);
				textTaskName = (TextView) d.res.Views.findById(itemView, R.id.text__task_name);
				textZipUri = (TextView) d.res.Views.findById(itemView, R.id.text__zip_uri);
				imageCancel = (ImageView) d.res.Views.findById(itemView, R.id.image__cancel);
			}
		}

		/**
		 * Looks up the stored-result row's views once, including the hint row that binding shows
		 * or hides.
		 */
		public class JarFileViewHolder extends RecyclerView.ViewHolder {
			public final TextView textDisplayName, textDateModified, textResult, textHint;
			public final ImageView imageShare, imageMenu;
			public final View tableRowHint;

			public JarFileViewHolder(View itemView) {
				super(itemView);
				textDisplayName = (TextView) d.res.Views.findById(itemView, R.id.text__display_name);
				textDateModified = (TextView) d.res.Views.findById(itemView, R.id.text__date_modified);
				textResult = (TextView) d.res.Views.findById(itemView, R.id.text__result);
				textHint = (TextView) d.res.Views.findById(itemView, R.id.text__hint);
				imageShare = (ImageView) d.res.Views.findById(itemView, R.id.image__share);
				imageMenu = (ImageView) d.res.Views.findById(itemView, R.id.image__menu);
				tableRowHint = d.res.Views.findById(itemView, R.id.table_row__hint);
			}
		}
	}
}
