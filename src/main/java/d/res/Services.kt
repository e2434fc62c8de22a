/*
 * Looks up the foregroundServiceType that the package manifest declares for a given Service class.
 * A NameNotFoundException propagates when the component is not found.
 */
package d.res

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

class Services private constructor()
	{
		companion object
			{
				@Throws(PackageManager.NameNotFoundException::class)
				fun <T : Service> get_foreground_service_type(context : Context, service_class : Class<T>) : Int
					=	context
								.packageManager
								.run {
									// API 33 and later take the ComponentInfoFlags overload, while
									// older levels use the deprecated int-flags call; both pass
									// flags of zero.
									if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
										this.getServiceInfo(ComponentName(context,service_class),PackageManager.ComponentInfoFlags.of(0L))
									else
										(@Suppress("DEPRECATION") this.getServiceInfo(ComponentName(context,service_class),0))
								}
								.foregroundServiceType
			}
	}
