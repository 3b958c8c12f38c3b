package core.cloud.cache;

import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.quaravik.camera.application.MyApplication;

/**
 * The cache of cloud pictures: Glide's disk and memory caches.
 */
public class CacheManager {
    private static final CacheManager instance = new CacheManager();

    public static CacheManager getInstance() {
        return instance;
    }

    /**
     * Runs off the main thread: the disk cache is cleared here, the memory cache on the main thread.
     */
    public void clear() {
        final Glide glide = Glide.get(MyApplication.getInstance());
        // Glide requires clearDiskCache off the main thread and clearMemory on it, hence the
        // split. Calling clear() from the main thread fails at this line.
        glide.clearDiskCache();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                glide.clearMemory();
            }
        });
    }
}
