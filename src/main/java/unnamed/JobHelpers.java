/*
 * Static wrappers, each making one platform or file call. They build a default-importance
 * notification channel, create temporary directories and files, build and enqueue job work items,
 * set a notification's channel id and delete files. They keep no state.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

public abstract class JobHelpers {
    public static void reset() {

    }
    public static NotificationChannel notificationChannel(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static Path createTempDirectory(FileAttribute[] attributes) throws IOException {
        // Each call makes a new directory whose name starts with "d.argon2_", followed by a part
        // that Files chooses.
        return Files.createTempDirectory("d.argon2_", attributes);
    }

    public static Path createTempFile(Path directory, FileAttribute[] attributes) throws IOException {
        // File names take the form native-lib-, then a part that Files chooses, then .tmp. The
        // directory must already exist or the call throws.
        return Files.createTempFile(directory, "native-lib-", ".tmp", attributes);
    }

    public static JobWorkItem jobWorkItem(Intent intent) {
        return new JobWorkItem(intent);
    }

    public static void enqueueWorkItem(JobScheduler scheduler, JobInfo info, JobWorkItem item) {
        scheduler.enqueue(info, item);
    }

    public static void setChannelId(Notification.Builder builder, String channelId) {
        builder.setChannelId(channelId);
    }

    public static void deleteFile(Path path) throws IOException {
        // A missing file is not an error here, but a non-empty directory still makes the call
        // throw.
        Files.deleteIfExists(path);
    }
}
