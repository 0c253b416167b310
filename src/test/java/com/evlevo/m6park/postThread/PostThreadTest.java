/*
 * Walks a new forum thread through PostThreadActivity: the login gate, pictures from the albums or
 * the camera, shrinking and uploading each picture, removing one through DeletePhoto, and posting,
 * then reads the posted thread back. The MediaPictures provider, registered under the "media"
 * authority in device(), answers the app's MediaStore queries from its static pictures list.
 * picture() fills that list with real image files written to external storage, and call() answers
 * the camera's scan. Helpers from ForumJobsTest open screens, follow the activities they start and
 * carry results back. uploadsStored() counts the files StandIn holds, so uploads are measured as a
 * before/after difference.
 */
package com.evlevo.m6park.postThread;

import static com.evlevo.m6park.forum.ForumJobsTest.answer;
import static com.evlevo.m6park.forum.ForumJobsTest.carried;
import static com.evlevo.m6park.forum.ForumJobsTest.fetch;
import static com.evlevo.m6park.forum.ForumJobsTest.forumList;
import static com.evlevo.m6park.forum.ForumJobsTest.login;
import static com.evlevo.m6park.forum.ForumJobsTest.next;
import static com.evlevo.m6park.forum.ForumJobsTest.open;
import static com.evlevo.m6park.forum.ForumJobsTest.started;
import static com.evlevo.m6park.forum.ForumJobsTest.text;
import static com.evlevo.m6park.forum.ForumJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.evlevo.m6park.Accounts;
import com.evlevo.m6park.AppRun;
import com.evlevo.m6park.COM;
import com.evlevo.m6park.R;
import com.evlevo.m6park.forum.ForumDetailActivity;
import com.evlevo.m6park.forum.ForumListActivity;
import com.evlevo.m6park.login.LoginActivity;
import com.evlevo.m6park.types.ImageType;
import com.evlevo.m6park.utils.BitmapCache;
import com.evlevo.m6park.utils.DialogAPI;
import com.evlevo.m6park.widget.ChooseAlbumActivity;
import com.evlevo.m6park.widget.DeletePhoto;
import com.evlevo.m6park.widget.PickMultplePicActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandIn;

/** A new thread with pictures from the albums (a shadowed MediaStore), shrunk, uploaded one by one, and posted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostThreadTest {

    /** Test side: the device's picture index, as MediaStore answers it (path, type, date), over files made here. */
    public static class MediaPictures extends ContentProvider {
        /**
         * Rows of path, MIME type and modified date, in the column order query() declares. The
         * list is static so picture() and the camera tests can add rows and read them by index.
         * device() clears it before each test.
         */
        static final List<Object[]> pictures = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The columns are DATA, MIME_TYPE and DATE_MODIFIED, matching the Object[] layout, so
            // each row is added unchanged.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_MODIFIED});
            List<Object[]> rows = new ArrayList<>(pictures);
            // Sorts a copy by date, oldest first, whatever order the rows were added in; the
            // caller's sortOrder is not applied.
            rows.sort((a, b) -> Long.compare((Long) a[2], (Long) b[2]));
            for (Object[] row : rows) {
                // Keeps only rows whose MIME type is among the selection args. A query asking only
                // for "image/jpeg" would leave dawn.png out. args must not be null, since
                // Arrays.asList(null) throws.
                if (java.util.Arrays.asList(args).contains(row[1])) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        /** MediaStore.scanFile (the camera's output file): indexes the path, answers its content uri. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Indexes the camera's file as a JPEG dated now. The returned uri's id is the row's
            // index in the unsorted list (pictures.size() - 1), which the camera tests turn back
            // into the file path with ContentUris.parseId.
            pictures.add(new Object[] {arg, "image/jpeg", System.currentTimeMillis()});
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictures.size() - 1));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets Robolectric keep the provider after creating it.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @BeforeClass
    public static void standIn() throws Exception {
        // StandIn is started once for the class; the upload count and the posted thread are read
        // from it.
        StandIn.start();
    }

    /**
     * Writes a 1600×1200 bitmap of one colour, as PNG when the name ends in ".png" and as JPEG at
     * quality 90 otherwise, after creating the folders. It then indexes the file with the matching
     * MIME type and the given date. The later 800-pixel width check measures the shrink against
     * this size.
     */
    static void picture(File file, int color, long date) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        boolean png = file.getName().endsWith(".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaPictures.pictures.add(new Object[] {file.getAbsolutePath(), png ? "image/png" : "image/jpeg", date});
    }

    @Before
    public void device() throws Exception {
        Accounts.fresh();
        // External storage is reported mounted, and COM.FOLDER_NAME is created, because the shrunk
        // copies are written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(COM.FOLDER_NAME).mkdirs();
        // Cleared before adding, so each test starts with exactly three pictures: harbour (date
        // 100) and fog (200) under Camera, and dawn (300) under Shots.
        MediaPictures.pictures.clear();
        File card = Environment.getExternalStorageDirectory();
        picture(new File(card, "DCIM/Camera/harbour.jpg"), 0xff3366aa, 100);
        picture(new File(card, "DCIM/Camera/fog.jpg"), 0xff999999, 200);
        picture(new File(card, "Pictures/Shots/dawn.png"), 0xffee8833, 300);
        // Registered after the rows exist, under "media", the authority MediaStore uris carry.
        Robolectric.setupContentProvider(MediaPictures.class, "media");
    }

    static int uploadsStored() throws Exception {
        // Reads the "files" map of the object kept in the system property "standin.running";
        // callers compare its size before and after an action.
        Map<?, ?> files = ReflectionHelpers.getField(System.getProperties().get("standin.running"), "files");
        return files.size();
    }

    static GridView grid(PostThreadActivity post, int block) {
        // layoutHashMap maps a content block's index to its view, and each block has its own
        // picture grid.
        return (GridView) post.layoutHashMap.get(block).findViewById(R.id.thread_GridView);
    }

    static View cell(GridView grid, int i) {
        // Builds a fresh cell through the adapter, so it shows the current state of the picture
        // list.
        return grid.getAdapter().getView(i, null, grid);
    }

    @Test
    public void aThreadWithAlbumPicturesIsPostedAndOpened() throws Exception {
        ForumListActivity forum = forumList("Photography");
        // Without a login the button opens LoginActivity; after logging in, the same button opens
        // PostThreadActivity.
        forum.findViewById(R.id.btn_craeteNews).performClick();
        started(forum, LoginActivity.class);
        login("alice", "alice123");
        forum.findViewById(R.id.btn_craeteNews).performClick();
        PostThreadActivity post = next(forum, PostThreadActivity.class);
        assertEquals(String.format(post.getString(R.string.PostThread_title), "Photography"),
                text(post.getWindow().getDecorView(), R.id.postthread_title));
        // Posting with neither text nor pictures only shows the nocontent toast.
        post.findViewById(R.id.layoutShare).performClick();
        assertEquals(post.getString(R.string.postthread_toast_nocontent), ShadowToast.getTextOfLatestToast());

        // "+" offers camera or albums; the albums list folders, the picker returns the picks
        GridView grid = grid(post, 0);
        // Cell 0 is the "+" cell while the block has no pictures; its dialog offers the camera and
        // the albums.
        grid.performItemClick(cell(grid, 0), 0, 0);
        List<String> offer = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(offer.toString(), offer.contains(post.getString(R.string.photopick_xj)) && offer.contains(post.getString(R.string.photopick_xc)));
        ShadowDialog.getLatestDialog().findViewById(R.id.mydiary_more_change).performClick();
        ChooseAlbumActivity albums = next(post, ChooseAlbumActivity.class);
        ListView folders = (ListView) albums.findViewById(R.id.ablum_list);
        List<String> rows = new ArrayList<>();
        // Each folder row's texts are joined with "|", so the first row reads as the all-pictures
        // label with 3, and the others as "Camera|2" and "Shots|1".
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            rows.add(String.join("|", texts(folders.getAdapter().getView(i, null, folders))));
        }
        assertEquals(albums.getString(R.string.ChooseAlbumActivity_all) + "|3", rows.get(0));
        assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("Camera|2", "Shots|1")));
        // Row 0, all pictures, opens the picker with all three.
        folders.performItemClick(null, 0, 0);
        PickMultplePicActivity pick = next(albums, PickMultplePicActivity.class);
        GridView pics = (GridView) pick.findViewById(R.id.multiplepic);
        assertEquals(3, pics.getAdapter().getCount());
        // Three taps on cell 1 toggle it on, off and on again, so all three pictures end up
        // picked.
        for (int i : new int[] {0, 2, 1, 1, 1}) {
            pics.getAdapter().getView(i, null, pics).performClick();
        }
        assertEquals(View.VISIBLE, pics.getAdapter().getView(2, null, pics).findViewById(R.id.picimageView2).getVisibility());
        int uploadsBefore = uploadsStored();
        // Confirming hands the picks to ChooseAlbumActivity through answer(albums, pick), and that
        // activity then finishes.
        pick.findViewById(R.id.btn_confirm).performClick();
        answer(albums, pick);
        assertTrue(albums.isFinishing());

        // shrunk copies join the block, shown uploading, then uploaded one by one
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent,
                shadowOf(albums).getResultCode(), carried(shadowOf(albums).getResultIntent()));
        List<ImageType> images = post.ImgListMap.get(0);
        // The shrunk copies arrive off the main thread, so the main looper is idled every 20 ms,
        // for up to ten seconds, until all three have joined the list.
        for (long end = System.currentTimeMillis() + 10000; images.size() < 3 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, images.size());
        // each cell shows its picture's state; how far the uploads got by now depends on the machine
        assertEquals(images.get(2).getType() == PostThreadActivity.IMG_UPLOADING ? View.VISIBLE : View.GONE,
                cell(grid, 2).findViewById(R.id.upload_uploading).getVisibility());
        // After the settle every upload has answered. Each path now lies under COM.FOLDER_NAME
        // (the shrunk copy, not the card file), and its width is 800, half of the 1600 written.
        AppRun.settle();
        for (int i = 0; i < 3; i++) {
            assertEquals(PostThreadActivity.IMG_UPLOADED, images.get(i).getType());
            assertTrue(images.get(i).getPath(), images.get(i).getPath().startsWith(COM.FOLDER_NAME));
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(images.get(i).getPath(), size);
            assertEquals(800, size.outWidth);
            assertEquals(View.VISIBLE, cell(grid, i).findViewById(R.id.upload_ok).getVisibility());
        }
        // Exactly three new files are stored, one per picture.
        assertEquals(3, uploadsStored() - uploadsBefore);
        // The pictures now fill cells 0 to 2, in this order.
        assertEquals("[dawn.png, harbour.jpg, fog.jpg]", names(images).toString());

        // a picked picture opens DeletePhoto, which removes it
        grid.performItemClick(cell(grid, 1), 1, 0);
        DeletePhoto delete = next(post, DeletePhoto.class);
        assertEquals("2/3", text(delete.getWindow().getDecorView(), R.id.photo));
        delete.findViewById(R.id.deletephoto).performClick();
        assertEquals("2/2", text(delete.getWindow().getDecorView(), R.id.photo));
        // Back hands the remaining list to post through answer(post, delete); harbour.jpg is gone.
        delete.findViewById(R.id.back).performClick();
        answer(post, delete);
        assertEquals("[dawn.png, fog.jpg]", names(post.ImgListMap.get(0)).toString());

        ((EditText) post.findViewById(R.id.thread_title)).setText("Fog at dawn");
        ((EditText) post.layoutHashMap.get(0).findViewById(R.id.thread_content)).setText("Two frames from this morning.");
        // Back with content in place asks whether to cancel; left_btn keeps the activity open.
        post.onBackPressed();
        assertEquals(post.getString(R.string.createcancle_content),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.textViewMsg1));
        ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
        assertFalse(post.isFinishing());

        String content = post.getContent();
        // The content is the text followed by one [img]…/file/N[/img] per remaining picture, two
        // after the delete.
        assertTrue(content, content.matches("Two frames from this morning\\.\\[img\\]http://\\S+/file/\\d+\\[/img\\]\\[img\\]http://\\S+/file/\\d+\\[/img\\]"));
        post.findViewById(R.id.layoutShare).performClick();
        // Posting shows the progress dialog with the creatediary_toast message. After the settle
        // the activity finishes and opens ForumDetailActivity.
        assertEquals(post.getString(R.string.creatediary_toast), shadowOf(DialogAPI.mProgressDialog).getMessage().toString());
        AppRun.settle();
        assertTrue(post.isFinishing());
        ForumDetailActivity thread = next(post, ForumDetailActivity.class);
        // Reads the private mWebView's last loaded URL; bbsid 3 is the board the Photography list
        // opens, as the other tests pass it explicitly.
        String url = shadowOf(ReflectionHelpers.<WebView>getField(thread, "mWebView")).getLastLoadedUrl();
        assertTrue(url, url.contains("bbsid=3&tid="));
        String html = fetch(url);
        assertTrue(html, html.contains("Fog at dawn") && html.contains("Two frames from this morning."));
        // Splitting on the image tag yields one more piece than there are matches, so subtracting
        // 1 counts exactly two images.
        assertEquals(2, html.split("<img src=\"http://[^\"]+/file/").length - 1);
    }

    /** The camera path: the picture the camera wrote to the offered file is shrunk and uploaded. */
    @Test
    public void aCameraPictureJoinsTheThread() throws Exception {
        login("carol", "carol123");
        // Opens the screen directly with the board's name and bbsid, skipping the forum list; the
        // login comes first.
        PostThreadActivity post = open(PostThreadActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PostThreadActivity.class).putExtra("INTENT_OBJ", "Photography").putExtra("bbsid", "3"));
        GridView grid = grid(post, 0);
        grid.performItemClick(cell(grid, 0), 0, 0);
        // mydiary_more_share starts the camera. The intent's EXTRA_OUTPUT comes from
        // MediaPictures.call, whose id indexes the pictures list and so gives the file path.
        ShadowDialog.getLatestDialog().findViewById(R.id.mydiary_more_share).performClick();
        Intent camera = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = new File((String) MediaPictures.pictures.get((int) ContentUris.parseId(output))[0]);
        assertEquals(new File(COM.FOLDER_CAMERA_PHOTO_NAME, post.mCameraPhotoPath), shot);
        // The test writes the picture the camera would have written, dated 400. The result then
        // carries no data, because the picture is already in the offered file.
        picture(shot, 0xff336633, 400);
        shadowOf(post).receiveResult(camera, Activity.RESULT_OK, null);
        AppRun.settle();
        List<ImageType> images = post.ImgListMap.get(0);
        assertEquals(1, images.size());
        // The shrunk copy keeps the shot's file name but lives under COM.FOLDER_NAME.
        assertEquals(COM.FOLDER_NAME + shot.getName(), images.get(0).getPath());
        assertEquals(PostThreadActivity.IMG_UPLOADED, images.get(0).getType());
        // total reads 2 here, and 1 in the next test once the only block is removed.
        assertEquals(2, post.total);
    }

    /** A text-less block's only picture deleted while it still uploads: the block goes, its late answer is let go. */
    @Test
    public void aBlockRemovedWhileItsPictureUploads() throws Exception {
        login("carol", "carol123");
        PostThreadActivity post = open(PostThreadActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PostThreadActivity.class).putExtra("INTENT_OBJ", "Photography").putExtra("bbsid", "3"));
        GridView grid = grid(post, 0);
        grid.performItemClick(cell(grid, 0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.mydiary_more_share).performClick();
        Intent camera = shadowOf(post).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File((String) MediaPictures.pictures.get((int) ContentUris.parseId(output))[0]), 0xff336633, 400);
        shadowOf(post).receiveResult(camera, Activity.RESULT_OK, null);
        List<ImageType> images = post.ImgListMap.get(0);
        // Polls every 5 ms until the shrunk picture joins the list, so the delete below can come
        // before its upload answers.
        for (long end = System.currentTimeMillis() + 10000; images.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // DeletePhoto's answer once its one picture is deleted, before the upload has answered
        post.onActivityResult(97, Activity.RESULT_OK, new Intent().putExtra("listfromdel", new ArrayList<ImageType>()));
        // The emptied text-less block is dropped from ImgListMap at once.
        assertEquals(null, post.ImgListMap.get(0));
        // The settle lets the late upload answer arrive; it changes nothing, total stays 1 and the
        // activity stays open.
        AppRun.settle();
        assertEquals(1, post.total);
        assertFalse(post.isFinishing());
    }

    @Test
    public void aTinyPictureIsShrunkToo() throws Exception {
        // A 1×1 PNG written straight to the card and not indexed, much smaller than the 800-wide
        // target.
        File dot = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/dot.png");
        try (FileOutputStream out = new FileOutputStream(dot)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String[] small = new String[1];
        // putBitmapInSDSmall runs on its own daemon thread, joined for up to 30 seconds, so a hang
        // ends the wait instead of the run. The returned path must exist.
        Thread shrink = new Thread(() -> small[0] = BitmapCache.putBitmapInSDSmall(dot.getAbsolutePath()));
        shrink.setDaemon(true);
        shrink.start();
        shrink.join(30000);
        assertTrue(small[0] != null && new File(small[0]).exists());
    }

    static List<String> names(List<ImageType> images) {
        // Keeps only the file names, so the order checks do not depend on the folder.
        List<String> names = new ArrayList<>();
        for (ImageType image : images) {
            names.add(new File(image.getPath()).getName());
        }
        return names;
    }
}
