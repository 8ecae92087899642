/*
 * Robolectric tests call GameActivity's Unity-facing methods and read the replies Unity would get
 * through TestSupport's await, take and settle. The startup test follows the storage-permission
 * prompt through PermissionActivity. The download test runs a local HttpServer that sends its body
 * slowly, so it can cover fresh, resumed, already complete, missing, Range-ignoring, truncated and
 * stopped downloads. The gallery test adds a shadow so ImageDecoder can read file descriptors. The
 * other tests check clipboard, toast, dialog, codec support, version, XG token and the calls
 * passed to the GATAAgent stub fields. BODY is shared static state, filled with seeded random
 * bytes only by the download test.
 */
package com.norravex.aotu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageDecoder;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.provider.MediaStore;

import com.gata.android.gatasdkbase.GATAAgent;
import com.unity3d.player.UnityPlayer;
import com.welbetec.gaeagame.base.permission.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

/** GameActivity's device jobs as Unity calls them: start permissions, download, gallery, clipboard, UI, codecs, XG and GATA. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * The 64 KB body is served in 4 KB pieces and compared byte for byte with each downloaded
     * file.
     */
    private static final byte[] BODY = new byte[64 * 1024];

    @Test
    public void startAsksForStorageAndGoesOnWhenGranted() {
        TestSupport.startServer();
        // Messages left by earlier tests are cleared before the game starts.
        UnityPlayer.messages.clear();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The first activity the game starts is the permission prompt.
        Intent prompt = shadowOf(game).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), prompt.getComponent().getClassName());
        PermissionActivity permissionActivity = Robolectric.buildActivity(PermissionActivity.class, prompt).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissionActivity).getLastRequestedPermission();
        // Write storage is requested before read storage, and the result arrays below must follow
        // the same order.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int granted = PackageManager.PERMISSION_GRANTED;
        permissionActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted, granted});
        // After a full grant the prompt finishes itself and logs "授权成功" under the tag aotu.
        assertTrue(permissionActivity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("aotu").stream().anyMatch(log -> log.msg.equals("授权成功")));
        TestSupport.await("OnInitSuccess");
        // Held already: granted at once, no prompt.
        while (shadowOf(game).getNextStartedActivity() != null) {
        }
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // With the permissions already held, the second game starts nothing, meaning no prompt.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /** Messages on callback up to the completion ("true"/"false"). */
    private static List<String> download(String callback) {
        List<String> messages = new ArrayList<>();
        String message;
        do {
            // Each await blocks for the next message; progress values accumulate until a terminal
            // "true" or "false".
            messages.add(message = TestSupport.await(callback));
        } while (!message.equals("true") && !message.equals("false"));
        return messages;
    }

    @Test
    public void httpDownloadFetchesResumesStopsAndFails() throws Exception {
        // Seed 7 makes the body the same on every run.
        new Random(7).nextBytes(BODY);
        // The server's pool threads add to this list while the test thread reads it, hence a
        // copy-on-write list.
        List<String> ranges = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which is read back when building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // 64 KB in 4 KB pieces every 100 ms, from the Range start when there is one.
        // "?whole" ignores the Range; "?short" announces the rest of the file and stops at half of it.
        server.createContext("/file.bin", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String range = query.equals("whole") ? null : exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Stripping non-digits turns "bytes=40000-" into 40000; this only works for open-ended
            // ranges.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // "?short" stops at 32768 bytes, half the body.
            int to = query.equals("short") ? BODY.length / 2 : BODY.length;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (BODY.length - 1) + "/" + BODY.length);
            // The announced length is always the rest of the file, so "?short" promises 65536
            // bytes but sends 32768.
            exchange.sendResponseHeaders(range == null ? 200 : 206, BODY.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // 16 pieces 100 ms apart take about 1.6 s for a full body, long enough for
                // progress messages and for StopDownload to land mid-transfer.
                for (int i = from; i < to; i += 4096) {
                    out.write(BODY, i, Math.min(4096, to - i));
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (Exception clientLeft) {
                // A client that disconnects makes the write throw, and the exchange is closed.
                exchange.close();
            }
            if (to < BODY.length) {
                // Throwing after a short body drops the connection instead of finishing the
                // response normally.
                throw new IOException("cut short"); // the server drops the connection
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin";
            GameActivity activity = TestSupport.launch();
            File dir = new File(activity.getExternalFilesDir(null), "res");

            activity.HttpDownload(url, dir.getPath(), "a.bin", "", "OnDown");
            List<String> messages = download("OnDown");
            assertEquals("true", messages.get(messages.size() - 1));
            // At least one progress value below the full size comes before the final "true".
            assertTrue(messages.size() > 1 && Long.parseLong(messages.get(0)) < BODY.length);
            assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "a.bin").toPath()));

            Files.write(new File(dir, "b.bin").toPath(), Arrays.copyOf(BODY, 40000));
            // With 40000 bytes already on disk, the request should resume with Range
            // "bytes=40000-".
            activity.HttpDownload(url, dir.getPath(), "b.bin", "", "OnDown");
            messages = download("OnDown");
            assertEquals("true", messages.get(messages.size() - 1));
            assertTrue(ranges.contains("bytes=40000-"));
            assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "b.bin").toPath()));
            // Complete already: the size and "true" at once.
            activity.HttpDownload(url, dir.getPath(), "b.bin", "", "OnDown");
            // A file that is already complete produces exactly two messages: its size, 65536, and
            // "true".
            assertEquals(Arrays.asList(String.valueOf(BODY.length), "true"), download("OnDown"));

            // "/missing.bin" has no handler, so the download fails with a single "false".
            activity.HttpDownload(url.replace("file", "missing"), dir.getPath(), "c.bin", "", "OnDown");
            assertEquals(Arrays.asList("false"), download("OnDown"));
            // A server that ignores the Range sends the whole file: it replaces the partial one.
            Files.write(new File(dir, "e.bin").toPath(), Arrays.copyOf(BODY, 40000));
            activity.HttpDownload(url + "?whole", dir.getPath(), "e.bin", "", "OnDown");
            messages = download("OnDown");
            assertEquals("true", messages.get(messages.size() - 1));
            // The file must equal BODY, not the 40000 partial bytes followed by the whole body.
            assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "e.bin").toPath()));
            // A body that ends before the announced length is incomplete.
            activity.HttpDownload(url + "?short", dir.getPath(), "f.bin", "", "OnDown");
            messages = download("OnDown");
            assertEquals("false", messages.get(messages.size() - 1));

            activity.HttpDownload(url, dir.getPath(), "d.bin", "", "OnDown");
            // Waiting for the first progress message makes sure the transfer is running before it
            // is stopped.
            TestSupport.await("OnDown");
            activity.StopDownload();
            TestSupport.settle(1500);
            // Nothing further arrives within 1.5 s, so a stopped download sends no completion, and
            // the file stays partial.
            assertNull(TestSupport.take("OnDown"));
            assertTrue(new File(dir, "d.bin").length() < BODY.length);
        } finally {
            server.stop(0);
        }
    }

    /** Legacy graphics decode no ImageDecoder file descriptor (MediaStore.insertImage(path) on API 35): read it as a stream. */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
            // The descriptor is reopened as a stream with a 16 KB buffer, so the stream-based
            // decode does the work.
            return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, source);
        }
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void galleryJobsPutImagesIntoTheGallery() throws Exception {
        GameActivity activity = TestSupport.launch();
        File shot = new File(activity.getExternalFilesDir(null), "shot.png");
        // The 30x20 PNG is written into the external files directory, where saveToAlbum looks it
        // up by name alone.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", shot);
        activity.saveToAlbum("shot.png");
        activity.RefreshPhoto(shot.getPath());
        List<String> names = shadowOf(activity.getContentResolver()).getInsertStatements().stream()
                .filter(insert -> insert.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
                .map(insert -> insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).collect(Collectors.toList());
        // Two MediaStore image inserts are expected: saveToAlbum adds a "shot_" name with a
        // numeric suffix, and RefreshPhoto uses the bare name.
        assertEquals(2, names.size());
        assertTrue(names.get(0).matches("shot_\\d+"));
        assertEquals("shot", names.get(1));

        activity.UpdateAlbum(shot.getPath());
        // The first broadcast is the media-scanner request for the shot's path.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(shot.getPath(), scan.getData().getPath());
        // The success text arrives on the GetPhotoError_SdkBack callback.
        assertEquals("保存成功", TestSupport.await("GetPhotoError_SdkBack"));
    }

    @Test
    public void clipboardToastDialogCodecsVersionAndXgToken() {
        GameActivity activity = TestSupport.launch();
        activity.copyTextToClipboard("邀请码 A1B2");
        assertEquals("邀请码 A1B2", activity.getTextFromClipboard());

        activity.showToast("toast");
        // settle lets the work posted to the UI thread run before the toast is read.
        TestSupport.settle(50);
        assertEquals("toast", ShadowToast.getTextOfLatestToast());
        GameActivity.Test("test");
        TestSupport.settle(50);
        assertEquals("test", ShadowToast.getTextOfLatestToast());
        activity.showDialog("title", "text");
        TestSupport.settle(50);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("title", shadowOf(dialog).getTitle().toString());
        assertEquals("text", shadowOf(dialog).getMessage().toString());

        // A 4K-capable decoder does not count; only the 1080p encoder does.
        ShadowMediaCodecList.addCodec(avc("decoder", false, MediaCodecInfo.CodecProfileLevel.AVCLevel52));
        ShadowMediaCodecList.addCodec(avc("encoder", true, MediaCodecInfo.CodecProfileLevel.AVCLevel4));
        assertTrue(activity.areSizeAndRateSupported(1920, 1080, 30));
        assertFalse(activity.areSizeAndRateSupported(3840, 2160, 30));

        assertEquals("1", activity.getVersionCode());
        String token = TestSupport.await("GetXgToken_SdkBack");
        // The token sent to Unity matches both the getter and the token handed to GATAAgent.
        assertEquals(token, activity.GetXGDeviceToken());
        assertEquals(token, GATAAgent.deviceToken);
    }

    private static MediaCodecInfo avc(String name, boolean encoder, int level) {
        // One High-profile entry at the given level is the only capability each test codec
        // advertises.
        MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
        profileLevel.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        profileLevel.level = level;
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setIsEncoder(encoder).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{profileLevel})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build();
    }

    @Test
    public void gataCallsReachGata() {
        GameActivity activity = TestSupport.launch();
        assertTrue(activity.isInitialized());
        assertEquals("1.0", activity.gataGetVersionName());
        activity.gaeaLogin("guid-1");
        activity.roleCreate("r1", "hero");
        activity.roleLogin("s1", "r1", 12.9);
        // A level of 12.9 is stored as 12, so the fraction is truncated; 13.5 below becomes 13.
        assertEquals("guid-1|r1|hero|s1|12", GATAAgent.accountId + "|" + GATAAgent.roleId + "|" + GATAAgent.roleName + "|" + GATAAgent.serverId + "|" + GATAAgent.level);
        activity.setLevel(13.5);
        assertEquals(13, GATAAgent.level);

        activity.beginEvent("battle");
        activity.endEvent("battle", "");
        // Ending with an empty parameter string leaves the event running.
        assertTrue(GATAAgent.runningEvents.containsKey("battle"));
        activity.endEvent("battle", "a:1|b|c:2:3");
        assertFalse(GATAAgent.runningEvents.containsKey("battle"));
        // "a:1|b|c:2:3" ends up as {a=1, b=, c=2}: items split on "|", key and value split on ":",
        // a missing value becomes empty and extra parts are dropped.
        assertTrue(ShadowLog.getLogsForTag("GATAAgent").stream().anyMatch(log -> log.msg.matches("endEvent battle after \\d+ ms \\{a=1, b=, c=2\\}")));

        activity.checkNetworkStatus("a.example|b.example");
        // The host list is split on "|" in order.
        assertEquals(Arrays.asList("a.example", "b.example"), GATAAgent.networkHosts);
    }
}
