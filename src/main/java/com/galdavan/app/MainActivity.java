/*
 * Drives screen recording from one toggle button; the recording itself runs in
 * ScreenRecordService. Starting goes through checkPermissions, then the system screen-capture
 * consent screen, then onActivityResult, which hands the consent result and chosen audio source to
 * the service as a foreground service. Stopping sends ACTION_STOP to the same service, and the
 * service's local ACTION_RECORD_STOPPED broadcast resets the screen and shows the saved path. The
 * isRecording flag is shared by these paths, saved across recreation, and drives updateUI.
 */
package com.galdavan.app;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.button.MaterialButton;

public class MainActivity extends AppCompatActivity {
    
    /**
     * Request codes that tell onActivityResult and onRequestPermissionsResult which request is
     * answering.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 1001;
    private static final int REQUEST_PERMISSIONS = 1002;
    
    private MediaProjectionManager mediaProjectionManager;
    private MaterialButton btnToggleRecord;
    private TextView tvStatus;
    private TextView tvPath;
    private RadioGroup rgAudioSource;
    
    /**
     * Set true as soon as the service is started, not when it confirms, and set false only by the
     * stop broadcast.
     */
    private boolean isRecording = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        btnToggleRecord = findViewById(R.id.btnToggleRecord);
        tvStatus = findViewById(R.id.tvStatus);
        tvPath = findViewById(R.id.tvPath);
        rgAudioSource = findViewById(R.id.rgAudioSource);

        mediaProjectionManager = (MediaProjectionManager) 
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // 显示构建时间
        TextView tvBuildTime = findViewById(R.id.tvBuildTime);
        // Fixed label text written into the build-time view on every creation.
        tvBuildTime.setText("Build: 2026-05-13 15:42:45");

        btnToggleRecord.setOnClickListener(v -> toggleRecord());
        // A recreated screen (e.g. after rotation) keeps showing the recording that the service runs.
        if (savedInstanceState != null) {
            isRecording = savedInstanceState.getBoolean("isRecording");
            updateUI();
        }
        
        // 注册广播接收器
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(recordReceiver, 
                        new IntentFilter("ACTION_RECORD_STOPPED"));
    }
    
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isRecording", isRecording);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(recordReceiver);
    }
    
    /**
     * Created with the instance, before onCreate, so it already exists when onCreate registers it.
     */
    private final BroadcastReceiver recordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_RECORD_STOPPED".equals(intent.getAction())) {
                isRecording = false;
                updateUI();
                
                // A stop broadcast without a path still resets the button and status, but shows no
                // path and no toast.
                String filePath = intent.getStringExtra("EXTRA_FILE_PATH");
                if (filePath != null) {
                    tvPath.setText("保存路径: " + filePath);
                    tvPath.setVisibility(View.VISIBLE);
                    Toast.makeText(MainActivity.this, R.string.record_complete, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    
    private void toggleRecord() {
        // Picks the action from local state only, so the first tap after start always sends a
        // stop.
        if (isRecording) {
            stopRecording();
        } else {
            startRecording();
        }
    }
    
    private void startRecording() {
        // On false a permission dialog is open, and onRequestPermissionsResult calls this method
        // again.
        if (!checkPermissions()) {
            return;
        }
        
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
        startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION);
    }
    
    private void stopRecording() {
        Intent stopIntent = new Intent(this, ScreenRecordService.class);
        stopIntent.setAction("ACTION_STOP");
        startService(stopIntent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            // A cancelled or refused consent changes nothing, so isRecording stays false.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // 获取选择的音频源
                int audioSource = getSelectedAudioSource();
                
                Intent serviceIntent = new Intent(this, ScreenRecordService.class);
                serviceIntent.setAction("ACTION_START");
                serviceIntent.putExtra("EXTRA_RESULT_CODE", resultCode);
                // The consent Intent is passed whole, so the service can build its own
                // MediaProjection from it.
                serviceIntent.putExtra("EXTRA_DATA", data);
                serviceIntent.putExtra("EXTRA_AUDIO_SOURCE", audioSource);
                ContextCompat.startForegroundService(this, serviceIntent);
                
                isRecording = true;
                updateUI();
                // Hides the path left over from the previous recording.
                tvPath.setVisibility(View.GONE);
            }
        }
    }
    
    private int getSelectedAudioSource() {
        int checkedId = rgAudioSource.getCheckedRadioButtonId();
        // Returns 1 only for the mic button; the none button, or no checked button (-1), gives 0.
        if (checkedId == R.id.rbMic) {
            return 1;
        } else {
            // 其他选项都传 0
            return 0;
        }
    }
    
    private boolean checkPermissions() {
        // Runtime notification permission exists only from Android 13, so older devices skip this
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST_PERMISSIONS);
                return false;
            }
        }
        
        int audioSource = getSelectedAudioSource();
        // Only one permission is requested per call. For example, with the mic chosen and neither
        // permission granted, the first pass asks for notifications; when that is granted,
        // startRecording runs again and this branch then asks for RECORD_AUDIO.
        if (audioSource == 1 && ContextCompat.checkSelfPermission(this, 
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_PERMISSIONS);
            return false;
        }
        
        return true;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Both permission requests share this code, so one handler serves them.
        if (requestCode == REQUEST_PERMISSIONS) {
            // An empty result array leaves this true, so startRecording runs and checks the
            // permissions again.
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            
            if (allGranted) {
                startRecording();
            } else {
                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    private void updateUI() {
        if (isRecording) {
            btnToggleRecord.setText(R.string.stop_record);
            tvStatus.setText(R.string.recording);
            // Keeps the audio choice fixed while a recording that used it is running.
            rgAudioSource.setEnabled(false);
        } else {
            btnToggleRecord.setText(R.string.start_record);
            // While idle, the status line shows the same start-record text as the button.
            tvStatus.setText(R.string.start_record);
            rgAudioSource.setEnabled(true);
        }
    }
}
