package core.cloud.album.manager;

import android.content.Context;

import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.application.MyApplication;
import com.quaravik.camera.util.CommonUtils;

import java.io.File;

/**
 * The album's local files: shots, recordings and the current user's private copies.
 */
public class FileManager {
    /**
     * Created when the class loads; it has no other fields, so all callers share one instance that
     * holds no state.
     */
    private static final FileManager instance = new FileManager();

    public static FileManager getInstance() {
        return instance;
    }

    /**
     * Deletes the local files of the album. Runs off the main thread.
     */
    public void clear() {
        Context context = MyApplication.getInstance();
        // The user id is read before anything is deleted, because it names the directory of that
        // user's private copies.
        String userId = context.getSharedPreferences("pre_calc", Context.MODE_PRIVATE).getString(AppConfig.userIdKey, "");
        CommonUtils.deleteRecursively(new File(AppConfig.imageDir), context);
        CommonUtils.deleteRecursively(new File(AppConfig.videoDir), context);
        CommonUtils.deleteRecursively(new File(AppConfig.recordDir), context);
        // DownloadService and UploadService keep the user's private copies here.
        CommonUtils.deleteRecursively(new File(context.getFilesDir(), userId), context);
    }
}
