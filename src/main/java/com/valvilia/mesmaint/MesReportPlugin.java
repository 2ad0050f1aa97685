/*
 * Takes a base64 PDF from the web layer and checks it. It then either writes the PDF to a location
 * the user picks in the system document creator, or copies it to the cache and offers it through a
 * share chooser. Decoding, validation and file writes run on one shared background executor, while
 * save state is changed from tasks posted to the main thread. A generation counter, bumped by
 * cancellation and by teardown, is captured when work starts, and later steps drop their result
 * when it has moved or the plugin is destroyed. Only one save may be pending at a time.
 */
package com.valvilia.mesmaint;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@CapacitorPlugin(name = "MesReport")
public class MesReportPlugin extends Plugin {
    // Base64 of 20 MiB takes at most 27,962,028 characters.
    private static final int MAX_BYTES = 20 * 1024 * 1024;
    /**
     * Fifteen minutes; shared copies older than this are deleted and their read grants revoked.
     */
    private static final long SHARE_TTL_MS = 15L * 60L * 1000L;
    /**
     * Static and single-threaded, so background tasks from every instance run one at a time in
     * submission order.
     */
    private static final ScheduledExecutorService IO =
            Executors.newSingleThreadScheduledExecutor();

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Stamp for in-flight work; a task whose captured value differs from the current one discards
     * its result.
     */
    private final AtomicLong generation = new AtomicLong();

    /**
     * The save call waiting on the document picker, set before validation starts so cancellation
     * and teardown can reject it.
     */
    private PluginCall pendingCall;
    private byte[] pendingBytes;
    /**
     * Set while a save is between its start and its resolve or reject; a second savePDF is
     * rejected meanwhile.
     */
    private boolean busy;
    /**
     * Volatile because background tasks read it through usable.
     */
    private volatile boolean destroyed;

    @Override
    public void load() {
        // Removes shared copies left from earlier runs whose TTL has passed.
        IO.execute(this::cleanExpiredShares);
    }

    /**
     * Returns the decoded bytes or throws IllegalArgumentException, which callers turn into a
     * generic message. A missing base64 key becomes the empty string, which passes the text check,
     * decodes to zero bytes and fails the length test.
     */
    private byte[] validate(PluginCall call) {
        String encoded = call.getString("base64", "");
        // Drop the payload from the call data once it has been read.
        call.getData().remove("base64");

        // Size and alphabet are checked before decoding, so oversize input is refused without
        // allocating the decoded buffer; only the standard alphabet with at most two trailing pad
        // characters passes.
        if (encoded == null
                || encoded.length() > ((MAX_BYTES + 2) / 3) * 4
                || !encoded.matches("[A-Za-z0-9+/]*={0,2}")) {
            throw new IllegalArgumentException();
        }
        byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
        // The first five bytes must be the PDF header "%PDF-". The size test is repeated because
        // the character limit allows 6,990,507 four-character groups, which decode to up to
        // 20,971,521 bytes, one over MAX_BYTES.
        if (bytes.length < 5
                || bytes.length > MAX_BYTES
                || bytes[0] != '%'
                || bytes[1] != 'P'
                || bytes[2] != 'D'
                || bytes[3] != 'F'
                || bytes[4] != '-') {
            throw new IllegalArgumentException();
        }
        return bytes;
    }

    private String filename(PluginCall call) {
        // Path separators, reserved characters and control characters each become an underscore,
        // so "a/b:c" turns into "a_b_c.pdf".
        String value = call.getString("filename", "안전관리 보고서.pdf")
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        // Truncation happens before the extension is added, so the result can reach 104
        // characters.
        if (value.length() > 100) value = value.substring(0, 100);
        // The extension test ignores case, so "Report.PDF" is kept as is.
        return value.toLowerCase(Locale.ROOT).endsWith(".pdf") ? value : value + ".pdf";
    }

    /**
     * True only while the plugin is alive and no cancel or teardown has happened since the caller
     * captured export.
     */
    private boolean usable(long export) {
        return !destroyed && generation.get() == export;
    }

    private void resetPending() {
        pendingBytes = null;
        pendingCall = null;
        busy = false;
    }

    @PluginMethod
    public void savePDF(PluginCall call) {
        // State checks and changes run on the main thread, so busy and pendingCall are read and
        // written from one thread here.
        main.post(() -> {
            if (busy) {
                call.reject("다른 PDF 저장을 먼저 완료하세요.");
                return;
            }
            if (destroyed || getActivity() == null || getActivity().isFinishing()) {
                call.reject("앱 화면을 다시 열어 주세요.");
                return;
            }
            busy = true;
            pendingCall = call;
            // If cancelPending runs before the picker returns, every later step sees a new value
            // and stops.
            long export = generation.get();
            // Decoding runs off the main thread since the payload can be tens of megabytes of
            // text.
            IO.execute(() -> {
                byte[] bytes;
                try {
                    bytes = validate(call);
                } catch (Exception validationError) {
                    main.post(() -> {
                        // After a cancel or teardown the call was already rejected there, so it is
                        // not rejected again.
                        if (usable(export)) {
                            resetPending();
                            call.reject("올바른 PDF 파일이 아닙니다 (최대 20MB).");
                        }
                    });
                    return;
                }
                main.post(() -> {
                    if (!usable(export)) return;
                    // Held until the picker returns; documentCreated takes the bytes from here.
                    pendingBytes = bytes;
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/pdf");
                    intent.putExtra(Intent.EXTRA_TITLE, filename(call));
                    try {
                        startActivityForResult(call, intent, "documentCreated");
                    } catch (Exception startError) {
                        resetPending();
                        call.reject("저장 위치 선택기를 열지 못했습니다.");
                    }
                });
            });
        });
    }

    @ActivityCallback
    private void documentCreated(PluginCall call, ActivityResult result) {
        // Drops results that do not belong to the current save, such as one arriving after a
        // cancel cleared pendingCall.
        if (call == null || call != pendingCall || pendingBytes == null) {
            if (call != null) call.reject("앱 상태가 바뀌었습니다. 보고서를 다시 열어 저장하세요.");
            return;
        }
        byte[] bytes = pendingBytes;
        // Cleared before the write so only the background task still holds the array.
        pendingBytes = null;
        // A back press or a result without a URI counts as a user cancel and resolves with
        // cancelled set instead of rejecting.
        if (result.getResultCode() != Activity.RESULT_OK
                || result.getData() == null
                || result.getData().getData() == null) {
            resetPending();
            JSObject response = new JSObject();
            response.put("cancelled", true);
            call.resolve(response);
            return;
        }
        Uri destination = result.getData().getData();
        // Captured here, so a cancel during the write suppresses the resolve.
        long export = generation.get();
        // Only content URIs are written to; file or other schemes are refused.
        if (!"content".equals(destination.getScheme())) {
            resetPending();
            call.reject("허용되지 않는 저장 위치입니다.");
            return;
        }
        IO.execute(() -> {
            try {
                if (!usable(export)) return;
                // A null stream from the resolver is treated as a write failure.
                try (OutputStream output = getContext().getContentResolver()
                        .openOutputStream(destination, "w")) {
                    if (output == null) throw new IllegalStateException();
                    output.write(bytes);
                    output.flush();
                }
                main.post(() -> {
                    if (usable(export)) {
                        resetPending();
                        call.resolve();
                    }
                });
            } catch (Exception writeError) {
                main.post(() -> {
                    if (usable(export)) {
                        resetPending();
                        call.reject("PDF 저장에 실패했습니다. 저장 공간과 권한을 확인하세요.");
                    }
                });
            }
        });
    }

    @PluginMethod
    public void sharePDF(PluginCall call) {
        // Sharing uses neither busy nor pendingCall, so several shares may run at once and
        // cancelPending does not reject them.
        long export = generation.get();
        IO.execute(() -> {
            File target = null;
            try {
                byte[] bytes = validate(call);
                // Checked after decoding, since a cancel may have happened meanwhile.
                if (!usable(export)) {
                    call.reject("보고서를 다시 열어 주세요.");
                    return;
                }
                // Clears stale copies before adding one, so the directory does not grow across
                // shares.
                cleanExpiredShares();
                File directory = new File(getContext().getCacheDir(), "safety-reports");
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException();
                // The random prefix keeps two shares with the same filename from overwriting each
                // other.
                target = new File(directory, UUID.randomUUID() + "-" + filename(call));
                try (FileOutputStream output = new FileOutputStream(target)) {
                    output.write(bytes);
                }
                File finalFile = target;
                main.post(() -> {
                    if (!usable(export)) {
                        finalFile.delete();
                        call.reject("보고서를 다시 열어 주세요.");
                        return;
                    }
                    try {
                        String authority = getContext().getPackageName() + ".reportprovider";
                        // getUriForFile throws if the file lies outside the provider's configured
                        // paths, which lands in the catch below.
                        Uri uri = FileProvider.getUriForFile(getContext(), authority, finalFile);
                        Intent send = new Intent(Intent.ACTION_SEND)
                                .setType("application/pdf");
                        send.putExtra(Intent.EXTRA_STREAM, uri);
                        // ClipData plus the read flag on both the send intent and the chooser lets
                        // the chosen app read the URI.
                        send.setClipData(ClipData.newRawUri("PDF 보고서", uri));
                        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(send, "PDF 보고서 공유");
                        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getActivity().startActivity(chooser);
                        Context revokeContext = getContext().getApplicationContext();
                        // Scheduled tasks are lost if the process ends; cleanExpiredShares then
                        // removes those copies on a later load or share.
                        IO.schedule(() -> {
                            revokeContext.revokeUriPermission(
                                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Revoke access and remove the shared copy once the TTL has passed.
                            finalFile.delete();
                        }, SHARE_TTL_MS, TimeUnit.MILLISECONDS);
                        call.resolve();
                    } catch (Exception shareError) {
                        finalFile.delete();
                        call.reject("PDF를 공유할 앱을 열지 못했습니다.");
                    }
                });
            } catch (Exception error) {
                // Removes a partly written file when writing or directory creation failed.
                if (target != null) target.delete();
                call.reject("PDF 공유 준비에 실패했습니다 (최대 20MB).");
            }
        });
    }

    @PluginMethod
    public void cancelPending(PluginCall call) {
        main.post(() -> {
            // Bumped first so background tasks already running for the pending save see themselves
            // as stale.
            generation.incrementAndGet();
            if (pendingCall != null) {
                pendingCall.reject("저장이 취소되었습니다.");
            }
            resetPending();
            call.resolve();
        });
    }

    private void cleanExpiredShares() {
        File directory = new File(getContext().getCacheDir(), "safety-reports");
        File[] files = directory.listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        for (File file : files) {
            // A file written 20 minutes ago is deleted; one written 10 minutes ago stays.
            if (file.isFile() && file.lastModified() < now - SHARE_TTL_MS) file.delete();
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Set before the pending call is rejected, so tasks finishing later see the plugin as
        // gone.
        destroyed = true;
        generation.incrementAndGet();
        if (pendingCall != null) pendingCall.reject("앱이 종료되어 저장을 취소했습니다.");
        resetPending();
        super.handleOnDestroy();
    }
}
