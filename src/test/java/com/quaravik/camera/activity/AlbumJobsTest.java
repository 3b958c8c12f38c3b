package com.quaravik.camera.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lzy.okgo.OkGo;
import com.quaravik.camera.Jobs;
import com.quaravik.camera.R;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.data.FileInfo;
import com.quaravik.camera.data.FolderInfo;
import com.quaravik.camera.data.LoadInfoForDB;
import com.quaravik.camera.data.UserInfo;
import com.quaravik.camera.service.DownloadService;
import com.quaravik.camera.service.UploadService;
import com.quaravik.camera.util.FileCipher;
import com.quaravik.camera.util.PermissionConstants;
import com.quaravik.camera.view.jcvideoplayer.FullScreenActivity;
import com.quaravik.camera.view.jcvideoplayer.JCVideoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import standin.BackendServer;

/** The album jobs, each from its start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumJobsTest {
    private BackendServer server;
    private Application app;
    private String userId;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        // Granted up front so screens that check storage permission go on without asking.
        shadowOf(app).grantPermissions(PermissionConstants.STORAGE_PERMISSIONS);
        userId = Jobs.signUp();
        // Opening the main tab fetches the upload tokens. The wait makes sure a picture token is
        // stored before any test step uploads.
        Robolectric.buildActivity(MainTabActivity.class).setup();
        Jobs.waitUntil(() -> !Jobs.prefs().getString(AppConfig.uptokenPicKey, "").isEmpty());
        // on mobile data until the user allows it
        AppConfig.enabled = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The phone album (MediaStore) as AlbumImageGridActivity queries it. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself. album() fills it before
         * each use.
         */
        static MatrixCursor rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Every query gets the same cursor, whatever its URI, projection or selection.
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** A red 400x300 JPEG. */
    static byte[] jpeg() throws Exception {
        // 400x300 and not square, so a square cover in setsAFolderCover shows the crop took
        // effect.
        BufferedImage red = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = red.getGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 400, 300);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(red, "jpg", out);
        return out.toByteArray();
    }

    /** Whether the view shows a red picture (the plain bytes of a stored one). */
    static boolean showsRed(View view) {
        Drawable d = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
        // No drawable, or one without an intrinsic size such as a ColorDrawable, counts as not
        // red.
        if (d == null || d.getIntrinsicWidth() <= 0) {
            return false;
        }
        Bitmap bm = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, bm.getWidth(), bm.getHeight());
        d.draw(new Canvas(bm));
        // Only the centre pixel is checked. Red above 200 and green below 60 leave room for JPEG
        // colour drift.
        int px = bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
        return Color.red(px) > 200 && Color.green(px) < 60;
    }

    /** Puts JPEG files into the phone album. */
    private void album(String... names) throws Exception {
        Media.rows = new MatrixCursor(new String[]{"_id", "title", "_data", "_size", "duration"});
        // Registered under "media", the authority MediaStore URIs use, so the screen's queries
        // reach this provider.
        Robolectric.buildContentProvider(Media.class).create("media");
        for (int i = 0; i < names.length; i++) {
            // The files are real JPEGs, so the paths in _data can be opened and decoded.
            File f = new File(app.getExternalFilesDir(null), names[i]);
            Files.write(f.toPath(), jpeg());
            Media.rows.addRow(new Object[]{i + 1, names[i], f.getPath(), f.length(), 0});
        }
    }

    /** Starts the activity the screen asked for. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // peek leaves the intent on the started list.
        return Jobs.open(type, shadowOf(from).peekNextStartedActivity());
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private static void back(Activity to, Activity from) {
        // The start must have been made for result. Its intent is handed back with the finished
        // screen's code and data.
        ShadowActivity.IntentForResult asked = shadowOf(to).getNextStartedActivityForResult();
        shadowOf(to).receiveResult(asked.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Header rows are skipped. Every position after them holds a FolderInfo.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            names.add(((FolderInfo) list.getItemAtPosition(i)).getFolderName());
        }
        return names;
    }

    static List<String> names(Activity folders) {
        return names((ListView) folders.findViewById(R.id.lv_folder));
    }

    static PrivacyFolderActivity folders(int type) {
        PrivacyFolderActivity pfa = Robolectric.buildActivity(PrivacyFolderActivity.class,
                new Intent().putExtra("intent_type", type)).setup().get();
        // the local cache shows first: wait for the server's list to replace it
        Jobs.waitUntil(() -> OkGo.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);
        // One more idle so the main-thread callback of the list reply has run.
        shadowOf(Looper.getMainLooper()).idle();
        return pfa;
    }

    /** Taps a folder row in a folder list. */
    static void tap(Activity folders, String name) {
        ListView list = folders.findViewById(R.id.lv_folder);
        // Positions count header rows, so the folder index is shifted by the header count. An
        // unknown name gives -1 plus that count, which is a header row.
        int row = names(list).indexOf(name) + list.getHeaderViewsCount();
        // A fresh adapter view is passed because performItemClick needs a row view, and an
        // off-screen row has none.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Opens a folder from the album tab and waits for its files. */
    static PrivacyPicDetailActivity open(int type, String name, int files) {
        PrivacyFolderActivity pfa = folders(type);
        tap(pfa, name);
        PrivacyPicDetailActivity detail = next(pfa, PrivacyPicDetailActivity.class);
        // files is the expected cell count. With 0 the wait ends at once on an empty grid.
        Jobs.waitUntil(() -> grid(detail).getCount() == files);
        return detail;
    }

    static GridView grid(Activity a) {
        return a.findViewById(R.id.gv_pic_detail);
    }

    /** Taps a grid cell. */
    static void tap(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** Opens a folder's menu through its row's ll_down button and taps the item. */
    private static void menu(PrivacyFolderActivity pfa, String folder, int item) {
        ListView list = pfa.findViewById(R.id.lv_folder);
        int row = names(list).indexOf(folder) + list.getHeaderViewsCount();
        list.getAdapter().getView(row, null, list).findViewById(R.id.ll_down).performClick();
        Jobs.popup(item);
    }

    /** Types a name into the folder dialog and confirms it. */
    private static void name(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.et)).setText(text);
        d.findViewById(R.id.tv_confirm).performClick();
    }

    /** Runs the download service over the queued rows until they are done. */
    private void runDownloads() {
        Intent start;
        // Skips other started services until the DownloadService start. If there is none,
        // getNextStartedService returns null and the loop throws.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(DownloadService.class.getName()));
        // The service is driven by hand: created, then given one start command.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        // Done means no download row (loadtype 2) has a status other than 6.
        Jobs.waitUntil(() -> DataSupport.where("loadtype = ? and status <> ?", "2", "6").find(LoadInfoForDB.class).isEmpty());
    }

    private static FileInfo file(int id) {
        return DataSupport.where("fileid = ?", "" + id).findFirst(FileInfo.class);
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void listsPictureAndVideoFolders() {
        PrivacyFolderActivity pfa = folders(0);
        // A new account has one picture folder.
        assertEquals("[默认相册]", names(pfa).toString());
        // the ad banner above the folders shows once the server sends it, and opens the ad page
        View banner = pfa.findViewById(R.id.iv_adv);
        Jobs.waitUntil(() -> banner.getLayoutParams().height > 0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        assertEquals(System.getProperty("album.server") + "ad.html", Jobs.next(pfa).getStringExtra("intent_url"));
        pfa.findViewById(R.id.rl_folder_video).performClick();
        Jobs.waitUntil(() -> names(pfa).toString().equals("[默认视频]"));
    }

    @Test
    public void createsRenamesAndDeletesAFolder() {
        PrivacyFolderActivity pfa = folders(0);
        pfa.findViewById(R.id.toolbar_iv_right).performClick();
        name("旅行");
        Jobs.waitUntil(() -> names(pfa).contains("旅行"));
        menu(pfa, "旅行", R.id.ll_edit_foldername);
        name("旅行2019");
        Jobs.waitUntil(() -> names(pfa).toString().equals("[默认相册, 旅行2019]"));
        menu(pfa, "旅行2019", R.id.ll_folder_delete);
        Jobs.waitUntil(() -> names(pfa).size() == 1);
    }

    @Test
    public void setsAFolderCover() throws Exception {
        album("a.jpg");
        PrivacyFolderActivity pfa = folders(0);
        menu(pfa, "默认相册", R.id.ll_folder_pic);
        AlbumImageGridActivity pick = next(pfa, AlbumImageGridActivity.class);
        tap((GridView) pick.findViewById(R.id.myGrid), 0);
        back(pfa, pick);
        ImageFilterCropActivity crop = next(pfa, ImageFilterCropActivity.class);
        crop.findViewById(R.id.toolbar_tv_right).performClick();
        Jobs.waitUntil(crop::isFinishing);
        back(pfa, crop);
        ListView list = pfa.findViewById(R.id.lv_folder);
        // Position 1 follows the single header, so it is the default folder. picNew fills once the
        // cover upload has finished.
        Jobs.waitUntil(() -> !((FolderInfo) list.getItemAtPosition(1)).getPicNew().isEmpty());
        String url = ((FolderInfo) list.getItemAtPosition(1)).getPicNew();
        // Passing the stored bytes through FileCipher.encrypt gives bytes that decode as a
        // picture.
        byte[] cover = FileCipher.encrypt(server.stored(url.substring(url.lastIndexOf('/') + 1)));
        Bitmap bm = BitmapFactory.decodeByteArray(cover, 0, cover.length);
        // The source is 400x300, so equal sides show the crop made it square.
        assertEquals(bm.getWidth(), bm.getHeight());
        // the "uploading" spinner is gone
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void opensAFolderAndShowsThumbnails() throws Exception {
        byte[] pic = jpeg();
        // 101 files are one full page of 100 plus one. The 101st reaches the grid only with the
        // next page.
        for (int i = 0; i < 101; i++) {
            server.addFile(userId, "默认相册", i + ".jpg", pic);
        }
        PrivacyFolderActivity pfa = folders(0);
        tap(pfa, "默认相册");
        PrivacyPicDetailActivity detail = next(pfa, PrivacyPicDetailActivity.class);
        // Cell 1 drawn red shows its thumbnail was fetched and decoded, not merely laid out.
        Jobs.waitUntil(() -> grid(detail).getChildAt(1) != null && showsRed(grid(detail).getChildAt(1).findViewById(R.id.iv_pic)));
        // the last cell of a full page (100) brings the next page
        grid(detail).setSelection(99);
        Jobs.waitUntil(() -> grid(detail).getCount() == 101);
    }

    @Test
    public void viewsPicturesFullScreen() throws Exception {
        server.addFile(userId, "默认相册", "a.jpg", jpeg());
        int b = server.addFile(userId, "默认相册", "b.jpg", jpeg());
        PrivacyPicDetailActivity detail = open(0, "默认相册", 2);
        tap(grid(detail), 0);
        GestureImagePagerActivity pager = next(detail, GestureImagePagerActivity.class);
        String[] images = pager.getIntent().getStringArrayExtra("intent_images");
        // The first image path carries the id of b, the file added last.
        assertTrue(images[0], images[0].endsWith("/DD." + b + ".jpg"));
        Jobs.waitUntil(() -> showsRed(((ViewGroup) pager.findViewById(R.id.pager)).getChildAt(0)));
    }

    @Test
    public void playsAVideoAfterFetchingIt() throws Exception {
        byte[] video = "video bytes".getBytes();
        int id = server.addFile(userId, "默认视频", "v.mp4", video);
        PrivacyPicDetailActivity detail = open(1, "默认视频", 1);
        tap(grid(detail), 0);
        // The first confirm agrees to fetch the video before it plays.
        Jobs.confirm();
        // on mobile data: the user allows it
        Jobs.confirm();
        // Queuing the download closes the detail screen.
        assertTrue(detail.isFinishing());
        runDownloads();
        assertArrayEquals(video, read(file(id).getSaveLocalName()));

        // Reopened after the download, so the tap plays the local copy.
        detail = open(1, "默认视频", 1);
        String url = "file://" + file(id).getSaveLocalName();
        // ShadowMediaPlayer needs media info for the data source, here 5000 ms long, or preparing
        // it fails.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        tap(grid(detail), 0);
        FullScreenActivity player = next(detail, FullScreenActivity.class);
        assertEquals(url, FullScreenActivity.videoUrl);
        JCVideoPlayer view = player.findViewById(R.id.jcvideoplayer);
        // The start button switching to the pause icon shows playback began.
        Jobs.waitUntil(() -> shadowOf(view.startButton.getDrawable()).getCreatedFromResId() == R.drawable.i_pause);
    }

    @Test
    public void importsFromThePhoneAlbum() throws Exception {
        album("a.jpg", "b.jpg", "c.jpg");
        PrivacyPicDetailActivity detail = open(0, "默认相册", 0);
        detail.findViewById(R.id.toolbar_iv_right1).performClick();
        AlbumImageGridActivity grid = next(detail, AlbumImageGridActivity.class);
        GridView gv = grid.findViewById(R.id.myGrid);
        tap(gv, 0);
        tap(gv, 2);
        TextView upload = grid.findViewById(R.id.tv_upload);
        assertEquals("上传（2）", upload.getText().toString());
        // Service starts from setUp are dropped, so the next one seen comes from this upload.
        shadowOf(app).clearStartedServices();
        upload.performClick();
        Jobs.confirm();
        assertTrue(grid.isFinishing());
        Jobs.waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(UploadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        List<LoadInfoForDB> rows = DataSupport.where("loadtype = ?", "1").find(LoadInfoForDB.class);
        assertEquals(2, rows.size());
        for (LoadInfoForDB row : rows) {
            // Both rows target the folder the detail screen was opened for, each with status 1 and
            // an existing file.
            assertEquals(detail.getIntent().getIntExtra("intent_folderid", -1), row.getFolderID());
            assertEquals(1, row.getStatus());
            assertTrue(new File(row.getFilePath()).exists());
        }
        back(detail, grid);
        // Receiving the picker's result finishes the detail screen too.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void downloadsToTheAppAndToThePhoneAlbum() throws Exception {
        byte[] a = jpeg();
        int first = server.addFile(userId, "默认相册", "a.jpg", a);
        int second = server.addFile(userId, "默认相册", "b.jpg", a);
        PrivacyPicDetailActivity detail = open(0, "默认相册", 2);
        // The right toolbar icon puts the grid into selection mode. It is tapped again before each
        // download below.
        detail.findViewById(R.id.toolbar_iv_right).performClick();
        tap(grid(detail), 1);
        detail.findViewById(R.id.tv_load).performClick();
        Jobs.popup(R.id.ll_download_to_app);
        // With AppConfig.enabled false, the download asks before using mobile data.
        Jobs.confirm();
        assertEquals("已添加到传输列表", ShadowToast.getTextOfLatestToast());
        runDownloads();
        assertArrayEquals(a, read(file(first).getSaveLocalName()));

        detail.findViewById(R.id.toolbar_iv_right).performClick();
        tap(grid(detail), 0);
        detail.findViewById(R.id.tv_load).performClick();
        // No prompt is answered here, yet the download runs.
        Jobs.popup(R.id.ll_download_album);
        runDownloads();
        // A download to the phone album lands under cameraDir and also keeps the app's own copy.
        assertTrue(file(second).getDownloadPath().startsWith(AppConfig.cameraDir));
        assertArrayEquals(a, read(file(second).getDownloadPath()));
        assertArrayEquals(a, read(file(second).getSaveLocalName()));
    }

    @Test
    public void movesFilesToAnotherFolder() throws Exception {
        int moved = server.addFile(userId, "默认相册", "a.jpg", jpeg());
        server.addFile(userId, "默认相册", "b.jpg", jpeg());
        PrivacyPicDetailActivity detail = open(0, "默认相册", 2);
        detail.findViewById(R.id.toolbar_iv_right).performClick();
        tap(grid(detail), 1);
        detail.findViewById(R.id.tv_move).performClick();
        ChooseFolderActivity choose = next(detail, ChooseFolderActivity.class);
        // The chooser starts with only the default folder. The target folder is created from the
        // chooser itself.
        Jobs.waitUntil(() -> names(choose).size() == 1);
        choose.findViewById(R.id.toolbar_iv_right).performClick();
        name("旅行");
        Jobs.waitUntil(() -> names(choose).size() == 2);
        tap(choose, "旅行");
        back(detail, choose);
        Jobs.waitUntil(() -> grid(detail).getCount() == 1);
        // After the move one file is left here, and the screen's result is RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        PrivacyPicDetailActivity other = open(0, "旅行", 1);
        assertEquals(moved, ((FileInfo) grid(other).getAdapter().getItem(0)).getFileID());
    }

    @Test
    public void deletesFilesToTheRecycleBin() throws Exception {
        server.addFile(userId, "默认相册", "a.jpg", jpeg());
        server.addFile(userId, "默认相册", "b.jpg", jpeg());
        PrivacyPicDetailActivity detail = open(0, "默认相册", 2);
        detail.findViewById(R.id.toolbar_iv_right).performClick();
        TextView all = detail.findViewById(R.id.tv_select_all);
        all.performClick();
        detail.findViewById(R.id.tv_delete).performClick();
        Jobs.popup(R.id.ll_delete);
        Jobs.waitUntil(() -> grid(detail).getCount() == 0);
        // The select-all label goes back to its unselected text once the grid is empty.
        assertEquals("全选", all.getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // After the delete, the locally stored free space matches the server's figure.
        assertEquals(server.account(userId).availableKb(), DataSupport.findFirst(UserInfo.class).getAvailable());
    }

    @Test
    public void folderRules() {
        // a blank name is refused
        PrivacyFolderActivity pfa = folders(0);
        pfa.findViewById(R.id.toolbar_iv_right).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.et)).setText("  ");
        // A name made only of spaces keeps confirm disabled.
        assertFalse(d.findViewById(R.id.tv_confirm).isEnabled());
        // a lapsed VIP: the folders stay closed behind the renewal prompt
        server.account(userId).expired = 1;
        PrivacyFolderActivity closed = folders(0);
        shadowOf(closed).clearNextStartedActivities();
        tap(closed, "默认相册");
        // The tap opens no screen. The renewal prompt shows instead.
        assertNull(shadowOf(closed).getNextStartedActivity());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("会员已过期", ((TextView) prompt.findViewById(R.id.tv_title)).getText().toString());
        prompt.findViewById(R.id.tv_confirm1).performClick();
        assertEquals(2, next(closed, VIPCenterFragmentActivty.class).getIntent().getIntExtra("intent_buy_type", 0));
    }

    @Test
    public void queueRules() throws Exception {
        // an import needs a folder: refused without one, chosen in the folder list
        album("a.jpg");
        AlbumImageGridActivity grid = Robolectric.buildActivity(AlbumImageGridActivity.class,
                new Intent().putExtra("intent_is_upload", true)).setup().get();
        tap((GridView) grid.findViewById(R.id.myGrid), 0);
        grid.findViewById(R.id.tv_upload).performClick();
        // Uploading before a folder is chosen only shows a toast.
        assertEquals("请选择要上传到的文件夹", ShadowToast.getTextOfLatestToast());
        grid.findViewById(R.id.tv_choose_folder).performClick();
        ChooseFolderActivity choose = next(grid, ChooseFolderActivity.class);
        Jobs.waitUntil(() -> names(choose).size() == 1);
        tap(choose, "默认相册");
        back(grid, choose);
        assertEquals("上传到：默认相册", ((TextView) grid.findViewById(R.id.tv_choose_folder)).getText().toString());
        grid.findViewById(R.id.tv_upload).performClick();
        Jobs.confirm();
        assertTrue(grid.isFinishing());
        // a file already waiting for download is not queued again
        server.addFile(userId, "默认相册", "a.jpg", jpeg());
        PrivacyPicDetailActivity detail = open(0, "默认相册", 1);
        // The same file is queued twice. The second request adds no row.
        for (int i = 0; i < 2; i++) {
            detail.findViewById(R.id.toolbar_iv_right).performClick();
            tap(grid(detail), 0);
            detail.findViewById(R.id.tv_load).performClick();
            Jobs.popup(R.id.ll_download_to_app);
        }
        assertEquals(1, DataSupport.where("loadtype = ?", "2").find(LoadInfoForDB.class).size());
        assertTrue(detail.findViewById(R.id.ll_operation_panel).isShown());
    }
}
