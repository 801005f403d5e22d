/*
 * Stands in for Android's JobScheduler as Robolectric's own shadow does, and also keeps the work
 * items enqueued with enqueue(JobInfo, JobWorkItem), which that shadow drops, so that
 * Host.runEnqueuedWork can hand each one to its service as Android would. Registered with
 * "shadows=" in robolectric.properties; reset() runs after every test through
 * HostShadowResetProvider.
 */
package openvpn.vpn.host;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class HostJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    // Static: JobIntentService keeps its JobScheduler from the first enqueue for the whole run.
    private static final List<Object[]> enqueued = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (enqueued) {
            enqueued.add(new Object[]{job, work});
        }
        return super.enqueue(job, work);
    }

    /** The (JobInfo, JobWorkItem) pairs enqueued since the last call, oldest first. */
    static List<Object[]> takeEnqueued() {
        synchronized (enqueued) {
            List<Object[]> taken = new ArrayList<>(enqueued);
            enqueued.clear();
            return taken;
        }
    }

    public static void reset() {
        takeEnqueued();
    }
}
