/*
 * Lists jobs whose status is failed, newest first, and lets the user delete them one at a time or
 * all at once. ModelOfFailedJobs holds a cursor whose query is set by
 * updateParamsForModelOfFailedJobs, and each cursor it delivers is passed to FailedJobsAdapter.
 * Shown as a dialog, the list loads every row at once. Embedded, a child pager fragment picks a
 * page, and its choice returns through handleFad7Msg as a new offset stored in the arguments.
 * Deleting all rows first asks for confirmation, whose answer also arrives in handleFad7Msg.
 */
package app.fragments;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.providers.JobsProvider;
import app.utils.DateTime;
import app.utils.Ssaf;

import app.arch.AcuVm;
import d.fad7.Fad7;
import d.fad7.Fad7Handler;
import d.fad7.fragments.CppnFragment;
import d.fad7.fragments.RecyclerViewFragment;
import d.fad7.fragments.WideRecyclerViewFragment;
import d.res.Ru;
import d.res.Views;
import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;
import d.sp.utils.CPOBuilder;
import d.sp.utils.Strings;

public class FailedJobsFragment extends WideRecyclerViewFragment implements BaseFragment, Fad7Handler {
  private static final String ID = "2fb4a114-bed36472-9bb38db0-c5491a3b.FailedJobsFragment";
  private static final String CLASSNAME = FailedJobsFragment.class.getName();
  private static final String TASK_CPPN_FRAGMENT = ID + ".cppn_fragment";
  private static final String TASK_MARK_ALL_JOBS_DONE = ID + ".mark_all_jobs_done";
  /**
   * Selection shared by the list query and the delete-all batch, so both act on the same set of
   * rows.
   */
  public static final String QUERY_SELECTION = Strings.join("status", '=', JobsProvider.Jobs.STATUS_FAILED);
  /**
   * Key in the fragment arguments for the row offset of the current page; kept there so the chosen
   * page survives re-creation.
   */
  private static final String EXTRA_JOBS_OFFSET = CLASSNAME + ".JOBS_OFFSET";
  
  private ModelOfFailedJobs modelOfFailedJobs;
  private FailedJobsAdapter failedJobsAdapter;
  
  /**
   * Fragment-scoped view model; its inherited cursor is observed in onCreate and re-queried
   * through setParams whenever the page changes.
   */
  public static final class ModelOfFailedJobs extends AcuVm {
    public ModelOfFailedJobs(Application application) {
      super(application);
    }
  }
  
  private void changeAdapterCursor(final Cursor cursor) {
    if (failedJobsAdapter != null) failedJobsAdapter.changeCursor(cursor);
  }
  
  /**
   * With confirm set, this only shows a confirmation dialog tagged TASK_MARK_ALL_JOBS_DONE; the
   * answer returns through handleFad7Msg, which calls back here with confirm false. That second
   * call hands one batch delete of every row matching QUERY_SELECTION to CPOExecutor and closes
   * the dialog form right after the hand-off.
   */
  private void markAllJobsDoneAndDismissIfShowingAsDialog(final boolean confirm) {
    if (confirm) {
      new Fad7()
          .setTaskId(TASK_MARK_ALL_JOBS_DONE)
          .addFad7Handlers(this)
          .setMessage(R.string.msg__mark_all_jobs_done)
          .setPositiveButton(android.R.string.ok)
          .setNegativeButton(android.R.string.cancel)
          .show(getFragmentManager());
    } else {
      CPOExecutor.IntentBuilder.newBatchOperations(getContext(), null,
          SimpleContract.getContentUri(getContext(), JobsProvider.class, JobsProvider.Jobs.class).getAuthority()
      ).addOperations(
          new ContentProviderOperation[] {
              CPOBuilder.newDelete(SimpleContract.getContentUri(getContext(), JobsProvider.class, JobsProvider.Jobs.class), QUERY_SELECTION)
                  .build()
          }
      ).start();
      if (getShowsDialog()) dismiss();
    }
  }
  
  private void updateParamsForModelOfFailedJobs() {
    if (modelOfFailedJobs == null) return;
    // A dialog has no pager, so it asks for all rows at once; embedded, one page uses the pager's
    // page size.
    final int page_size = getShowsDialog() ? Integer.MAX_VALUE
        : getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size)
    ;
    // The sort-order argument also carries LIMIT and OFFSET, so the provider returns only one
    // slice, newest first; with page size 20 and offset 40 the rows shown are the 41st through
    // 60th.
    modelOfFailedJobs.cursor.setParams(
        SimpleContract.getContentUri(getContext(), JobsProvider.class, JobsProvider.Jobs.class),
        null,
        QUERY_SELECTION,
        null,
        Strings.join(
            "_date_modified", "DESC",
            "LIMIT", page_size,
            "OFFSET", getArguments().getInt(EXTRA_JOBS_OFFSET, 0)
        )
    );
  }
  
  @Override
  public String fad7HandlerId() {
    return ID;
  }
  
  @Override
  public int getLayoutResourceId() {
    return getShowsDialog() || getArguments().getBoolean(RecyclerViewFragment.EXTRA_USE_WRAP_CONTENT_HEIGHT, false)
        ? R.layout.fragment__failed_jobs__wrap_content_height
        : R.layout.fragment__failed_jobs;
  }
  
  @Override
  public void handleFad7Msg(final Fad7 fragment, final String taskId, final Message msg) {
    if (taskId == null) return;
    if (taskId.equals(TASK_MARK_ALL_JOBS_DONE)) {
      // Confirmed
      if (msg.what == -3) {
        markAllJobsDoneAndDismissIfShowingAsDialog(false);
      }
    } else if (taskId.equals(TASK_CPPN_FRAGMENT)) {
      // A page was chosen; arg1 is its index
      if (msg.what == 0 && msg.arg2 >= 0) {
        // Page index times page size gives the row offset: page 0 gives 0, page 3 with size 20
        // gives 60. It is saved in the arguments before the query is rebuilt, because
        // updateParamsForModelOfFailedJobs reads it from there.
        getArguments().putInt(
            EXTRA_JOBS_OFFSET,
            msg.arg1 * getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size)
        );
        updateParamsForModelOfFailedJobs();
      }
    } else if (msg.what == -4 && msg.arg1 == R.id.action__mark_all_done) {
      // Toolbar menu item
      markAllJobsDoneAndDismissIfShowingAsDialog(true);
    }
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The pager exists only in the embedded layout; after re-creation the child fragment manager
    // restores the existing pager, so adding one again would duplicate it.
    if ((savedInstanceState == null) && !getShowsDialog()) {
      getChildFragmentManager().beginTransaction()
          .add(
              R.id.fragment__cppn,
              new CppnFragment()
                  .setCountUri(SimpleContract.getContentUri(getContext(), JobsProvider.class, JobsProvider.Jobs.class))
                  .setTaskId(TASK_CPPN_FRAGMENT)
                  .addFad7Handlers(this)
          ).commit();
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    if (getShowsDialog()) {
      setTitle(R.string.text__failed_jobs)
          .setUseToolbarForTitle(true)
          .setToolbarMenu(R.menu.fragment__failed_jobs)
          .addFad7Handlers(this);
    }
    super.onCreate(savedInstanceState);
    // The model must exist before the query is set; the observer feeds each new cursor to the
    // adapter while this fragment lives.
    modelOfFailedJobs = ViewModelProviders.of(this).get(ModelOfFailedJobs.class);
    modelOfFailedJobs.cursor.observe(this, cursor -> changeAdapterCursor(cursor));
    updateParamsForModelOfFailedJobs();
  }
  
  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
    menuInflater.inflate(R.menu.fragment__failed_jobs, menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if (item.getItemId() == R.id.action__mark_all_done) {
      markAllJobsDoneAndDismissIfShowingAsDialog(true);
      return true;
    }
    return false;
  }
  
  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setEmptyText(R.string.text__no_jobs);
    setAdapter(failedJobsAdapter = new FailedJobsAdapter(getContext()));
  }
  
  /**
   * Binds cursor rows to job cells and, in the embedded form, appends blank placeholder cells
   * after them. Stable ids are on: rows use their _id, and footers use negative ids counting down
   * from FOOTER_FIRST_ID.
   */
  public final class FailedJobsAdapter extends RecyclerViewFragment.BaseCursorAdapter<RecyclerView.ViewHolder> {
    private final int colorControlNormal;
    private final long FOOTER_FIRST_ID = -99L;
    
    public final class JobViewHolder extends RecyclerView.ViewHolder {
      public final View content;
      public final ImageView imageDone;
      public final TextView textDateModified;
      public final TextView textDisplayName;
      public final TextView textErrorMsg;
      public final TextView textType;
      
      public JobViewHolder(final View root) {
        super(root);
        content = Views.findById(root, R.id.content);
        textDateModified = Views.findById(root, R.id.text__date_modified);
        textDisplayName = Views.findById(root, R.id.text__display_name);
        textErrorMsg = Views.findById(root, R.id.text__error_msg);
        textType = Views.findById(root, R.id.text__type);
        imageDone = Views.findById(root, R.id.image__done);
      }
    }
    
    public final class FooterViewHolder extends RecyclerView.ViewHolder {
      public FooterViewHolder(final View root) {
        super(root);
      }
    }
    
    public FailedJobsAdapter(final Context context) {
      super(context);
      footerCount = 0;
      setHasStableIds(true);
      colorControlNormal = Ru.getAttrColor(context, android.R.attr.colorControlNormal, Color.WHITE);
    }
    
    /**
     * Set as a side effect of getItemCount; getItemId and getItemViewType call getItemCount before
     * reading it, so they see the value for the current cursor and column count.
     */
    private int footerCount;
    
    private int colId;
    private int colName;
    private int colResource;
    private int colDateModified;
    private int colErrorCode;
    private int colType;
    
    /**
     * Column indices are looked up once per cursor so binding can read by index; a null cursor
     * leaves the old indices in place.
     */
    @Override
    public synchronized void changeCursor(Cursor cursor) {
      if (cursor != null) {
        colId = cursor.getColumnIndex("_id");
        colName = cursor.getColumnIndex("name");
        colResource = cursor.getColumnIndex("resource");
        colDateModified = cursor.getColumnIndex("_date_modified");
        colErrorCode = cursor.getColumnIndex("error_code");
        colType = cursor.getColumnIndex("type");
      }
      super.changeCursor(cursor);
    }
    
    @Override
    public int getItemCount() {
      footerCount = 0;
      final int count = super.getItemCount();
      if (getShowsDialog()) return count;
      if (count == 0) return 0;
      // Fill up the last row, plus one extra footer cell
      final int cols = Math.max(1, getColumns());
      // Pads the last grid row to full width and adds one more cell: 7 rows in 3 columns give
      // ceil(7/3)*3 - 7 + 1 = 3 footers and 10 items, while 6 rows give 1 footer. Columns are
      // clamped to at least 1 so the division never uses zero.
      footerCount = (int)(Math.ceil((float)count / cols) * cols - count + 1);
      return count + footerCount;
    }
    
    @Override
    public long getItemId(final int position) {
      final int count = getItemCount();
      // Positions at or past count - footerCount are footers: position 8 with 10 items and 3
      // footers is footer 1, id -100.
      if (position >= (count - footerCount)) {
        return FOOTER_FIRST_ID - (position - (count - footerCount));
      } else {
        // onBindJobViewHolder relies on this cursor move, since it reads the row's columns right
        // after calling this; a position the cursor cannot reach yields -1.
        return getCursor().moveToPosition(position)
            ? getCursor().getLong(colId)
            : -1;
      }
    }
    
    @Override
    public int getItemViewType(final int position) {
      // The view type is the layout resource id itself, which onCreateViewHolder inflates
      // directly.
      return position >= (getItemCount() - footerCount)
          ? d.fad7.R.layout.fad7_f5f48ccd__fragment__cppn__placeholder
          : R.layout.fragment__failed_jobs__list_item__job
      ;
    }
    
    private void onBindJobViewHolder(final JobViewHolder holder, final int position) {
      // getItemId also moves the cursor to this position, so the reads below come from the right
      // row; rowId is kept for the checks and the delete that run later.
      final long rowId = getItemId(position);
      final String name = getCursor().getString(colName);
      final String resource = getCursor().getString(colResource);
      final long dateModified = getCursor().getLong(colDateModified);
      final int errorCode = getCursor().getInt(colErrorCode);
      final String type = getCursor().getString(colType);
      // With no name, the resource URI's display name is looked up off the main thread; with
      // neither, the text is cleared so a reused holder does not keep another row's name.
      if (TextUtils.isEmpty(name)) {
        if (TextUtils.isEmpty(resource)) {
          holder.textDisplayName.setText(null);
        } else {
          new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(final Void... voids) {
              return Ssaf.getOpenableUriDisplayName(getContext(), Uri.parse(resource));
            }
            
            @Override
            protected void onPostExecute(final String text) {
              super.onPostExecute(text);
              // The holder may have been rebound to another row by the time the lookup ends, so
              // comparing stable ids drops a stale result; an empty lookup falls back to the raw
              // resource string.
              if (holder.getItemId() != rowId) return;
              holder.textDisplayName.setText(TextUtils.isEmpty(text) ? resource : text);
            }
          }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      } else {
        holder.textDisplayName.setText(name);
      }
      holder.textDateModified.setText(DateTime.formatSameDayTime(dateModified));
      int strId = R.string.text__unknown_error;
      switch (errorCode) {
        case JobsProvider.Jobs.ERROR_IO: {
          strId = R.string.text__io_error;
        } break;
        case JobsProvider.Jobs.ERROR_INTERRUPTED: {
          strId = R.string.interrupted;
        } break;
      }
      // The type column is matched against two fixed identifiers; each picks the type label and
      // may override the message for some error codes, since these switches run after the generic
      // one.
      if ("e03f95da-ee88-47fe-9f1d-29e2e4225b65".equals(type)) {
        holder.textType.setText(R.string.signing);
        switch (errorCode) {
          case 2: {
            strId = R.string.text__invalid_input;
          } break;
          case 3: {
            strId = R.string.text__failed_loading_keystore;
          } break;
        }
      } else if ("5bfb95cc-91b6-4516-880c-9393c39639d6".equals(type)) {
        holder.textType.setText(R.string.verifying);
        switch (errorCode) {
          case 1: {
            strId = R.string.text__invalid_input;
          } break;
        }
      } else {
        holder.textType.setText(R.string.unknown);
      }
      holder.textErrorMsg.setText(strId);
      // Only a click on the done icon deletes, and it removes just this row by the id captured at
      // bind time, as one batch through CPOExecutor.
      final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          if (view.getId() == R.id.image__done) {
              final Uri contentItemUri = SimpleContract.getContentItemUri(
                  getContext(),
                  JobsProvider.class,
                  JobsProvider.Jobs.class,
                  rowId
              );
              CPOExecutor.IntentBuilder.newBatchOperations(getContext(), null,
                  contentItemUri.getAuthority()
              ).addOperations(
                  new ContentProviderOperation[] {
                      CPOBuilder.newDelete(contentItemUri).build()
                  }
              ).start();
          }
        }
      };
      holder.imageDone.setColorFilter(colorControlNormal);
      holder.imageDone.setOnClickListener(onClickListener);
    }
    
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder h, final int position) {
      if (h instanceof JobViewHolder) {
        onBindJobViewHolder((JobViewHolder)h, position);
      }
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup container, final int layoutId) {
      final LayoutInflater inflater = LayoutInflater.from(container.getContext());
      final View root = inflater.inflate(layoutId, container, false);
      if (layoutId == R.layout.fragment__failed_jobs__list_item__job) {
          return new JobViewHolder(root);
      }
      if (layoutId == d.fad7.R.layout.fad7_f5f48ccd__fragment__cppn__placeholder) {
          return new FooterViewHolder(root);
      }
      return null;
    }
  }
}
