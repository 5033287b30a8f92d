// Stand-in for support-compat's android.support.v4.app.JobIntentService (not served by any registry here):
// a started Service that hands each queued intent to onHandleWork on one background thread, one
// intent at a time, and stops itself once the latest intent has been handled. The job id is unused.
package android.support.v4.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class JobIntentService extends Service {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * jobId is ignored here. The support library schedules work under it on Android O and later.
     */
    public static void enqueueWork(@NonNull Context context, @NonNull Class<?> cls, int jobId,
                                   @NonNull Intent work) {
        context.startService(new Intent(work).setClass(context, cls));
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (intent != null) {
                        onHandleWork(intent);
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    protected abstract void onHandleWork(@NonNull Intent intent);
}
