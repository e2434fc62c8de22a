/*
 * Helpers that post jobs to the main-thread looper, plus a click wrapper that briefly disables the
 * clicked view.
 */
package d.res

import android.os.Handler
import android.os.Looper
import android.view.View

class UI private constructor()
	{
		companion object
			{
				fun set_view_click_listener(view : View, listener : View.OnClickListener)
					{
						// the clicked view stays disabled for a second after each click
						view.setOnClickListener { v ->
								v.isEnabled=false
								// The view is already disabled while the listener runs, so taps
								// during the call and for the next second are ignored.
								listener.onClick(v)
								run_after(1000L) { v.isEnabled=true }
							}
					}
				
				// Every call builds a fresh Handler on the main looper, so run and run_after
				// execute jobs on the UI thread whichever thread calls them.
				fun new_handler()
										= Handler(Looper.getMainLooper())
				
				fun run(job : () -> Unit)
					{
						new_handler().post { job() }
					}
				
				fun run_after(millis : Long, job : () -> Unit)
					{
						new_handler().postDelayed({ job() },millis)
					}
			}
	}
