package com.galdavan.app;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

/** Drives MainActivity and ScreenRecordService as the app joins them; the test plays the system. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private ActivityController<? extends Activity> controller;
    private MainActivity activity;
    private ServiceController<ScreenRecordService> service;
    private IMediaProjectionCallback projectionCallback;

    @Before
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
                launcher).setup();
        activity = (MainActivity) controller.get();
    }

    @Test
    public void launchShowsIdleScreen() {
        assertIdle();
        assertTrue(((RadioButton) activity.findViewById(R.id.rbNone)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rbMic).getVisibility());
        assertEquals("Build: 2026-05-13 15:42:45", text(R.id.tvBuildTime));
    }

    @Test
    public void recordWithoutSound() {
        activity.findViewById(R.id.btnToggleRecord).performClick();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                answerPermission(PERMISSION_GRANTED));
        answerConsent(Activity.RESULT_OK, consentData(true));

        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals("ACTION_START", start.getAction());
        assertEquals(Activity.RESULT_OK, start.getIntExtra("EXTRA_RESULT_CODE", 0));
        assertNotNull(start.getParcelableExtra("EXTRA_DATA"));
        assertEquals(0, start.getIntExtra("EXTRA_AUDIO_SOURCE", -1));
        deliverServiceIntents();

        assertEquals(activity.getString(R.string.recording), text(R.id.tvStatus));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        ShadowMediaRecorder recorder = shadowOf(service.get().mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.DEFAULT, recorder.getAudioSource());
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        assertEquals(2, app.getSystemService(DisplayManager.class).getDisplays().length);
    }

    @Test
    public void recordWithMicrophone() {
        activity.findViewById(R.id.rbMic).performClick();
        activity.findViewById(R.id.btnToggleRecord).performClick();
        answerPermission(PERMISSION_GRANTED);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                answerPermission(PERMISSION_GRANTED));
        answerConsent(Activity.RESULT_OK, consentData(true));

        assertEquals(1, shadowOf(app).peekNextStartedService().getIntExtra("EXTRA_AUDIO_SOURCE", -1));
        deliverServiceIntents();
        ShadowMediaRecorder recorder = shadowOf(service.get().mediaRecorder);
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
    }

    @Test
    public void refusedPermissionStaysIdle() {
        activity.findViewById(R.id.btnToggleRecord).performClick();
        answerPermission(PERMISSION_DENIED);

        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(app).getNextStartedService());
        assertIdle();
    }

    @Test
    public void cancelledConsentStaysIdle() {
        activity.findViewById(R.id.btnToggleRecord).performClick();
        answerPermission(PERMISSION_GRANTED);
        answerConsent(Activity.RESULT_CANCELED, null);

        assertNull(shadowOf(app).getNextStartedService());
        assertIdle();
    }

    @Test
    public void stopSavesTheRecording() {
        startRecording(consentData(true));
        MediaRecorder recorder = service.get().mediaRecorder;
        activity = (MainActivity) controller.recreate().get(); // rotated while recording
        assertEquals(activity.getString(R.string.stop_record), text(R.id.btnToggleRecord));
        activity.findViewById(R.id.btnToggleRecord).performClick();
        deliverServiceIntents();

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(1, app.getSystemService(DisplayManager.class).getDisplays().length);
        assertSaved();
    }

    @Test
    public void projectionStoppedFromOutsideSavesTheRecording() throws Exception {
        startRecording(consentData(true));
        projectionCallback.onStop();
        shadowOf(Looper.getMainLooper()).idle();

        assertSaved();
    }

    @Test
    public void consentWithoutProjectionEndsWithoutPath() {
        startRecording(consentData(false));

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, ShadowToast.shownToastCount());
        assertIdle();
    }

    private void startRecording(Intent data) {
        activity.findViewById(R.id.btnToggleRecord).performClick();
        answerPermission(PERMISSION_GRANTED);
        answerConsent(Activity.RESULT_OK, data);
        deliverServiceIntents();
    }

    /** Answers the permission dialog the screen opened last, as the system does. */
    private String[] answerPermission(int result) {
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (result == PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        return names;
    }

    private void answerConsent(int resultCode, Intent data) {
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(app.getSystemService(MediaProjectionManager.class)
                .createScreenCaptureIntent().getComponent(), consent.getComponent());
        shadowOf(activity).receiveResult(consent, resultCode, data);
    }

    /** The consent result; with a token, it carries an IMediaProjection as the system's does. */
    private Intent consentData(boolean withToken) {
        Intent data = new Intent();
        if (withToken) {
            Binder token = new Binder();
            IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                    IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("start")) {
                            projectionCallback = (IMediaProjectionCallback) args[0];
                        }
                        Class<?> type = method.getReturnType();
                        return method.getName().equals("asBinder") ? token
                                : type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                    });
            token.attachInterface(projection, IMediaProjection.class.getName());
            Bundle extras = new Bundle();
            extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
            data.putExtras(extras);
        }
        return data;
    }

    /** Hands every Intent the screen started to the one running service, as Android does. */
    private void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(ScreenRecordService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertSaved() {
        String shown = text(R.id.tvPath);
        assertTrue(shown, shown.startsWith("保存路径: "
                + app.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getPath()) && shown.endsWith(".mp4"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvPath).getVisibility());
        assertEquals(activity.getString(R.string.record_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(activity.getString(R.string.start_record), text(R.id.tvStatus));
    }

    private void assertIdle() {
        assertEquals(activity.getString(R.string.start_record), text(R.id.tvStatus));
        assertEquals(activity.getString(R.string.start_record), text(R.id.btnToggleRecord));
        assertEquals(View.GONE, activity.findViewById(R.id.tvPath).getVisibility());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
