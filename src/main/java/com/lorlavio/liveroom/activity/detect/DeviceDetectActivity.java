/*
 * Runs a paged device check before joining a live room: a welcome page, then network, camera,
 * microphone and sound playback pages in a flipper, then a result page. The activity renders pages
 * and styles, and a presenter drives the detectors registered in numbered slots. Detectors and the
 * presenter call back through the UI interface methods to report progress, sound levels, camera
 * ratio and pass or fail. One click listener routes every button by set membership or by identity.
 * Detection starts only once the user leaves the welcome page, pauses on every onPause, and is
 * gated on camera and microphone permissions.
 */
package com.lorlavio.liveroom.activity.detect;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.pm.PackageManager;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ConvertUtils;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.lorlavio.liveroom.LiveRoom;
import com.lorlavio.liveroom.LiveRoomBrand;
import com.lorlavio.liveroom.R;
import com.lorlavio.liveroom.activity.detect.detector.CameraDetector;
import com.lorlavio.liveroom.activity.detect.detector.NetworkDetector;
import com.lorlavio.liveroom.activity.detect.detector.VoicePlayerDetector;
import com.lorlavio.liveroom.activity.detect.theme.DeviceDetectThemeManager;
import com.lorlavio.liveroom.databinding.ActivityDeviceDetectBinding;
import com.lorlavio.liveroom.extension.DataEventCheckedListener;
import com.lorlavio.liveroom.extension.DataEventClickListener;
import com.lorlavio.liveroom.extension.DeduplicateClickListener;
import com.lorlavio.liveroom.extension.RoundOutlineProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * Lifecycle order matters: onCreate applies the theme, inflates and registers detectors, initView
 * wires listeners, and only then can callbacks reach the views.
 */
public class DeviceDetectActivity extends AppCompatActivity implements IDeviceDetect.UI {

    /**
     * Matched in onRequestPermissionsResult to tell this activity's permission request apart from
     * others.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1001;
    private static final String[] REQUIRED_PERMISSIONS;

    static {
        // Both permissions must be granted for checkPermission to report true.
        REQUIRED_PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    }

    /**
     * Inflated in onCreate; if anything in the themed setup throws, the activity leaves for the
     * room before this is used further.
     */
    private ActivityDeviceDetectBinding binding;
    private ProgressUI progressUI;
    /**
     * Read once at creation so the theme, the brand layout and ProgressUI all see the same brand
     * value.
     */
    private LiveRoomBrand brandSnapshot;

    private IDeviceDetect.Presenter presenter;
    /**
     * Voice selection state: -2 before the voice container is ever tapped, -1 after a tap while
     * waiting for a choice, and 0 to 2 once onClickVoiceIndex records a choice. Only -1 blocks the
     * voice page's next step.
     */
    private int clickVoiceIndex = -2;
    /**
     * Spins the voice guide circle; created in initView and cancelled in onPlayCompleted.
     */
    private ObjectAnimator mVoiceAnimator;

    /**
     * Membership in these sets, filled in initView, decides which presenter step a click triggers.
     */
    private HashSet<View> passButtonList;
    private HashSet<View> unPassButtonList;
    private HashSet<View> lastStepButtonList;
    /**
     * A list rather than a set because a tab's position is the page index passed to
     * presenter.showIndex.
     */
    private ArrayList<View> tabList;

    /**
     * onValidClick runs two independent checks. The first routes by set membership to the
     * presenter's step methods. The second matches single views by identity. A view in a set is
     * not also matched below, so each click does one thing.
     */
    private final DeduplicateClickListener onClickListener = new DataEventClickListener() {
        @Override
        public void onValidClick(View v) {
            if (passButtonList.contains(v)) {
                presenter.nextStep();
            } else if (unPassButtonList.contains(v)) {
                presenter.setPassed(false);
            } else if (lastStepButtonList.contains(v)) {
                presenter.lastStep();
            } else if (tabList.contains(v)) {
                // Position in tabList is the page index: network 0, camera 1, microphone 2, player
                // 3, result 4.
                int index = tabList.indexOf(v);
                presenter.showIndex(index);
            }

            if (v == binding.microphoneLayout.replay) {
                // Goes through the permission check first, since the microphone step needs
                // RECORD_AUDIO.
                tryStartDetect();
            } else if (v == binding.networkLayout.replay) {
                // Network replay needs no permission, so it asks the presenter to rerun the
                // current step directly.
                presenter.restartCurrent();
            } else if (v == binding.resultLayoutNew.nextStep || v == binding.resultLayoutNew.nextStepCenter) {
                // Both the normal and the centered variant of the result button continue into the
                // room.
                goLiveRoom();
            } else if (v == binding.resultLayoutNew.tvFinish || v == binding.resultLayoutNew.tvFinishCenter) {
                finish();
            } else if (v == binding.voiceLayout.nextStep) {
                // Blocks advancing only while a playback is armed and no sound has been chosen yet
                // (-1). At -2, with no playback yet, the step can be skipped.
                if (clickVoiceIndex != -1) {
                    presenter.nextStep();
                }
            } else if (v == binding.welcomeLayout.start) {
                // 用户点击"开始进行设备检测"按钮
                detectStarted = true;
                // Swaps the welcome page for the main flow. detectStarted lets onResume restart
                // detection after this point.
                binding.mainLayout.setVisibility(View.VISIBLE);
                binding.welcomeLayout.getRoot().setVisibility(View.GONE);

                presenter.tryStartDetect();
            } else if (v == binding.voiceLayout.voiceContainer) {
                // Tapping the voice container starts a round: hide the guide animation, spin the
                // circle, show the disabled guide image, arm the selection with -1, reset the
                // three options, start playback and grey out next step. onClickVoiceIndex restores
                // the enabled look once a choice is recorded.
                binding.voiceLayout.voiceGuideAnim.setVisibility(View.INVISIBLE);
                mVoiceAnimator.start();
                binding.voiceLayout.ivVoiceGuideBg.setImageResource(
                        DeviceDetectThemeManager.resolveDrawable(
                                DeviceDetectActivity.this,
                                R.attr.deviceDetectVoiceGuideDisabledImage
                        )
                );
                // Arming with -1 is what lets the next onClickVoiceIndex call record a choice.
                clickVoiceIndex = -1;
                onVoiceInitUI(false);
                tryStartDetect();
                binding.voiceLayout.nextStep.setBackgroundResource(
                        DeviceDetectThemeManager.resolveDrawable(
                                DeviceDetectActivity.this,
                                R.attr.deviceDetectDisabledButtonBackground
                        )
                );
                binding.voiceLayout.nextStep.setTextColor(
                        DeviceDetectThemeManager.resolveColor(
                                DeviceDetectActivity.this,
                                R.attr.deviceDetectDisabledTextColor
                        )
                );
            } else if (v == binding.close) {
                // 跳转直播间
                goLiveRoom();

            } else if (v == binding.ivDeviceBack) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place when the layout inflates.
        // Any exception in this block abandons detection and goes straight to the room, and the
        // return skips the remaining setup.
        try {
            brandSnapshot = LiveRoom.getInstance().getBrand();
            DeviceDetectThemeManager.applyTheme(this, brandSnapshot);
            super.onCreate(savedInstanceState);
            binding = ActivityDeviceDetectBinding.inflate(getLayoutInflater());
            setContentView(binding.getRoot());
            DeviceDetectThemeManager.applyBrandLayout(binding, this, brandSnapshot);
        }catch (Exception exp){
            goLiveRoom();
            return;
        }

        // A touch outside the window does not finish the activity.
        setFinishOnTouchOutside(false);

        // Runs only when the isTablet resource flag is true.
        if (getResources().getBoolean(R.bool.isTablet)) {
            setupWindowSize();
        }

        // 初始化 Presenter
        presenter = new DeviceDetectPresenter(this, getApplicationContext());
        // 注册检测器
        presenter.setDetector(0, new NetworkDetector(this));
        // Detectors are keyed by slot. Slot 3 is the one the voice option listeners reach through
        // getDetector(3). The camera detector gets the preview view it draws into.
        presenter.setDetector(1, new CameraDetector(this, binding.cameraLayout.cameraPreview));
        presenter.setDetector(3, new VoicePlayerDetector(getApplicationContext(), this));

        // The presenter receives this activity's lifecycle events as an observer.
        getLifecycle().addObserver(presenter);
        // Runs after the presenter exists, because ProgressUI and the click handlers use it.
        initView();
    }

    private void setupWindowSize() {
        WindowManager windowManager = getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
    }

    /**
     * Set only by the welcome start button. Until then onResume starts nothing.
     */
    private boolean detectStarted = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPause so detection resumes when the user returns, but never before the
        // welcome page is left.
        if (detectStarted) {
            presenter.tryStartDetect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, even before detection started, so the presenter has to tolerate
        // pausing while idle.
        presenter.pauseDetect();
    }

    private void initView() {
        // Hides the navigation bar for the whole check.
        ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).init();
        progressUI = new ProgressUI(this, presenter, binding, brandSnapshot);

        binding.cameraLayout.checkbox.setOnCheckedChangeListener(new DataEventCheckedListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                super.onCheckedChanged(buttonView, isChecked);
                // Unchecked flips the preview container by 180 degrees around the Y axis, which
                // mirrors it horizontally. Checked shows it unmirrored.
                binding.cameraLayout.cameraContainer.setRotationY(isChecked ? 0f : 180f);
                binding.cameraLayout.checkboxIcon.setImageResource(
                        DeviceDetectThemeManager.resolveDrawable(
                                DeviceDetectActivity.this,
                                isChecked ? R.attr.deviceDetectCheckboxChecked : R.attr.deviceDetectCheckboxUnchecked
                        )
                );
            }
        });

        binding.voiceLayout.llDog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Options map to selection indexes dog 0, bird 1, music 2 on the slot 3 detector.
                // The outcome returns through onClickVoiceIndex with the same index.
                presenter.getDetector(3).setSelectIndex(0);
            }
        });

        binding.voiceLayout.llBird.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.getDetector(3).setSelectIndex(1);
            }
        });

        binding.voiceLayout.llMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.getDetector(3).setSelectIndex(2);
            }
        });

        Drawable drawable = binding.voiceLayout.voiceGuideAnim.getDrawable();
        // Starts the guide animation only if the drawable supports it. A static drawable is left
        // as is.
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }

        // Clips the camera preview to rounded corners with a 10dp radius.
        RoundOutlineProvider roundOutlineProvider = new RoundOutlineProvider(ConvertUtils.dp2px(10));
        binding.cameraLayout.cameraPreview.setOutlineProvider(roundOutlineProvider);
        binding.cameraLayout.cameraPreview.setClipToOutline(true);

        passButtonList = new HashSet<>(Arrays.asList(
                binding.cameraLayout.pass,
                binding.microphoneLayout.pass,
                binding.networkLayout.pass
        ));

        unPassButtonList = new HashSet<>(Arrays.asList(
                binding.microphoneLayout.continueUnPass,
                binding.networkLayout.continueUnPass
        ));

        lastStepButtonList = new HashSet<>(Arrays.asList(
                binding.cameraLayout.lastStep,
                binding.voiceLayout.lastStep,
                binding.microphoneLayout.lastStep,
                binding.resultLayoutNew.lastStep
        ));

        // Order must match the flipper's page order. Reordering here changes which page each tab
        // opens.
        tabList = new ArrayList<>(Arrays.asList(
                binding.progressLayout.networkIcon,
                binding.progressLayout.cameraIcon,
                binding.progressLayout.microphoneIcon,
                binding.progressLayout.playerIcon,
                binding.progressLayout.resultIcon
        ));

        // Every routed view shares the single onClickListener, so routing lives only in
        // onValidClick.
        for (View value : passButtonList) {
            value.setOnClickListener(onClickListener);
        }

        for (View value : unPassButtonList) {
            value.setOnClickListener(onClickListener);
        }

        for (View value : lastStepButtonList) {
            value.setOnClickListener(onClickListener);
        }

        for (View value : tabList) {
            value.setOnClickListener(onClickListener);
        }

        binding.voiceLayout.nextStep.setOnClickListener(onClickListener);
        binding.microphoneLayout.replay.setOnClickListener(onClickListener);
        binding.networkLayout.replay.setOnClickListener(onClickListener);
        binding.resultLayoutNew.tvFinish.setOnClickListener(onClickListener);
        binding.resultLayoutNew.tvFinishCenter.setOnClickListener(onClickListener);
        binding.resultLayoutNew.nextStep.setOnClickListener(onClickListener);
        binding.resultLayoutNew.nextStepCenter.setOnClickListener(onClickListener);
        binding.welcomeLayout.start.setOnClickListener(onClickListener);
        binding.voiceLayout.voiceContainer.setOnClickListener(onClickListener);
        binding.close.setOnClickListener(onClickListener);
        binding.ivDeviceBack.setOnClickListener(onClickListener);

        // One full turn per second, repeating until onPlayCompleted cancels it.
        mVoiceAnimator = ObjectAnimator.ofFloat(binding.voiceLayout.ivVoiceGuideCircleBg, "rotation", 0, 360);
        mVoiceAnimator.setDuration(1000);
        mVoiceAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    private boolean checkPermission() {
        // Returns false at the first permission not granted. True only when all required
        // permissions are held.
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Grant results are not inspected here. For this request code the presenter is asked to
        // start detection either way.
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS:
                presenter.tryStartDetect();
                break;
        }
    }

    @Override
    public void showNext() {
        // ViewFlipper.showNext wraps to the first child after the last, so this guard keeps the
        // result page from sliding back to the start.
        if (binding.flipper.getDisplayedChild() >= binding.flipper.getChildCount() - 1) {
            return;
        }
        // Slide animations are set on every call because showIndex clears them.
        binding.flipper.setInAnimation(this, R.anim.slide_in_right);
        binding.flipper.setOutAnimation(this, R.anim.slide_out_left);
        binding.flipper.showNext();
    }

    @Override
    public void showIndex(int index) {
        // Direct jumps from tabs happen without a slide. The animations are cleared so the
        // transition is immediate.
        binding.flipper.setInAnimation(null);
        binding.flipper.setOutAnimation(null);
        binding.flipper.setDisplayedChild(index);
    }

    @Override
    public void updateProgress(int step, int totalStep, boolean success) {
        progressUI.update(step, totalStep, success);
    }

    @Override
    public void showToast(String msg) {
        // Null or empty messages are dropped instead of showing a blank toast.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLoading() {
        // Shows the loading dialog with no text. hideLoading dismisses it.
        WaitDialog.show("");
    }

    @Override
    public void hideLoading() {
        WaitDialog.dismiss();
    }

    /**
     * Shared exit into the room, used by the close button, the result page buttons and a failed
     * onCreate. It resumes the join and then closes this screen.
     */
    private void goLiveRoom() {
        LiveRoom.getInstance().continueJoinRoom();
        finish();
    }

    private void tryStartDetect() {
        // When permission is missing, the request is made instead. onRequestPermissionsResult then
        // starts detection.
        if (checkPermission()) {
            presenter.tryStartDetect();
        } else {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS);
        }
    }

    @Override
    public void onListenVoice(int db) {
        // Clamps the level to 0 to 120 before showing it: 135 becomes 120, and -5 becomes 0.
        db = Math.max(0, Math.min(db, 120));
        binding.microphoneLayout.microphoneProgress.setProgress(db);
    }

    @Override
    public void onClickVoiceIndex(int index, boolean isPass) {
        // Acts only while armed (-1). The first reported choice is locked in, and later calls are
        // ignored until another tap on the voice container re-arms it. An index outside 0 to 2 is
        // still recorded and reported, but no option is restyled.
        if (clickVoiceIndex == -1) {
            clickVoiceIndex = index;
            // Tells the presenter whether the chosen sound matched what was played.
            presenter.setDetectPassed(isPass);

            // Restores the enabled next step look that the voice container tap greyed out.
            binding.voiceLayout.nextStep.setBackgroundResource(
                    DeviceDetectThemeManager.resolveDrawable(
                            this,
                            R.attr.deviceDetectButtonBackground
                    )
            );
            binding.voiceLayout.nextStep.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            if (index == 0) {
                // The chosen option shows its checkbox with success or failure styling, and the
                // other two are reset to normal below. The same pattern repeats for indexes 1 and
                // 2.
                binding.voiceLayout.ivCheckboxDog.setVisibility(View.VISIBLE);
                if (isPass) {
                    binding.voiceLayout.llDog.setBackgroundResource(
                            DeviceDetectThemeManager.resolveDrawable(
                                    this,
                                    R.attr.deviceDetectVoiceSuccessBackground
                            )
                    );
                    binding.voiceLayout.ivCheckboxDog.setImageResource(
                            DeviceDetectThemeManager.resolveDrawable(
                                    this,
                                    R.attr.deviceDetectVoiceSuccessIcon
                            )
                    );
                    binding.voiceLayout.checkboxDog.setTextColor(
                            DeviceDetectThemeManager.resolveColor(
                                    this,
                                    R.attr.deviceDetectProgressHighlightColor
                            )
                    );
                } else {
                    binding.voiceLayout.llDog.setBackgroundResource(
                            DeviceDetectThemeManager.resolveDrawable(
                                    this,
                                    R.attr.deviceDetectVoiceFailedBackground
                            )
                    );
                    binding.voiceLayout.ivCheckboxDog.setImageResource(
                            DeviceDetectThemeManager.resolveDrawable(
                                    this,
                                    R.attr.deviceDetectVoiceFailedIcon
                            )
                    );
                    binding.voiceLayout.checkboxDog.setTextColor(
                            DeviceDetectThemeManager.resolveColor(
                                    this,
                                    R.attr.deviceDetectTextErrorColor
                            )
                    );
                }

                // Resets the two options not chosen so styling left from an earlier round does not
                // remain.
                binding.voiceLayout.checkboxBird.setTextColor(
                        DeviceDetectThemeManager.resolveColor(
                                this,
                                R.attr.deviceDetectAccentTextColor
                        )
                );
                binding.voiceLayout.checkboxMusic.setTextColor(
                        DeviceDetectThemeManager.resolveColor(
                                this,
                                R.attr.deviceDetectAccentTextColor
                        )
                );

                binding.voiceLayout.llBird.setBackgroundResource(
                        DeviceDetectThemeManager.resolveDrawable(
                                this,
                                R.attr.deviceDetectVoiceNormalBackground
                        )
                );
                binding.voiceLayout.llMusic.setBackgroundResource(
                        DeviceDetectThemeManager.resolveDrawable(
                                this,
                                R.attr.deviceDetectVoiceNormalBackground
                        )
                );
                binding.voiceLayout.ivCheckboxBird.setVisibility(View.INVISIBLE);
                binding.voiceLayout.ivCheckboxMusic.setVisibility(View.INVISIBLE);
            } else if (index == 1) {
                binding.voiceLayout.ivCheckboxBird.setVisibility(View.VISIBLE);
                if (isPass) {
                    binding.voiceLayout.llBird.setBackgroundResource(
                            DeviceDetectThemeManager.resolveDrawable(
                                    this,
                                    R.attr.deviceDetectVoiceSuccessBackground
                            )
                    );
                    binding.voiceLayout.ivCheckboxBird.setImageResource(
                            DeviceDetectThemeManager.resolveDrawable(
                                    this,
                                    R.attr.deviceDetectVoiceSuccessIcon
                            )
                    );
                    binding.voiceLayout.checkboxBird.setTextColor(
                            DeviceDetectThemeManager.resolveColor(
                                    this,
                                    R.attr.deviceDetectProgressHighlightColor
                            )
                    );
                } else {
                    binding.voiceLayout.llBird.setBackgroundResource(
                            DeviceDetectThemeManager.resolveDrawable(
                                    this,
                                    R.attr.deviceDetectVoiceFailedBackground
                            )
                    );
                    binding.voiceLayout.ivCheckboxBird.setImageResource(
                            DeviceDetectThemeManager.resolveDrawable(
                                    this,
                                    R.attr.deviceDetectVoiceFailedIcon
                            )
                    );
                    binding.voiceLayout.checkboxBird.setTextColor(
                            DeviceDetectThemeManager.resolveColor(
                                    this,
                                    R.attr.deviceDetectTextErrorColor
                            )
                    );
                }

                binding.voiceLayout.checkboxDog.setTextColor(
                        DeviceDetectThemeManager.resolveColor(
                                this,
                                R.attr.deviceDetectAccentTextColor
                        )
                );
                binding.voiceLayout.checkboxMusic.setTextColor(
                        DeviceDetectThemeManager.resolveColor(
                                this,
                                R.attr.deviceDetectAccentTextColor
                        )
                );
                binding.voiceLayout.llDog.setBackgroundResource(
                        DeviceDetectThemeManager.resolveDrawable(
                                this,
                                R.attr.deviceDetectVoiceNormalBackground
                        )
                );
                binding.voiceLayout.llMusic.setBackgroundResource(
                        DeviceDetectThemeManager.resolveDrawable(
                                this,
                                R.attr.deviceDetectVoiceNormalBackground
                        )
                );
                binding.voiceLayout.ivCheckboxDog.setVisibility(View.INVISIBLE);
                binding.voiceLayout.ivCheckboxMusic.setVisibility(View.INVISIBLE);
            } else if (index == 2) {
                binding.voiceLayout.ivCheckboxMusic.setVisibility(View.VISIBLE);
                if (isPass) {
                    binding.voiceLayout.llMusic.setBackgroundResource(
                            DeviceDetectThemeManager.resolveDrawable(
                                    this,
                                    R.attr.deviceDetectVoiceSuccessBackground
                            )
                    );
                    binding.voiceLayout.ivCheckboxMusic.setImageResource(
                            DeviceDetectThemeManager.resolveDrawable(
                                    this,
                                    R.attr.deviceDetectVoiceSuccessIcon
                            )
                    );
                    binding.voiceLayout.checkboxMusic.setTextColor(
                            DeviceDetectThemeManager.resolveColor(
                                    this,
                                    R.attr.deviceDetectProgressHighlightColor
                            )
                    );
                } else {
                    binding.voiceLayout.llMusic.setBackgroundResource(
                            DeviceDetectThemeManager.resolveDrawable(
                                    this,
                                    R.attr.deviceDetectVoiceFailedBackground
                            )
                    );
                    binding.voiceLayout.ivCheckboxMusic.setImageResource(
                            DeviceDetectThemeManager.resolveDrawable(
                                    this,
                                    R.attr.deviceDetectVoiceFailedIcon
                            )
                    );
                    binding.voiceLayout.checkboxMusic.setTextColor(
                            DeviceDetectThemeManager.resolveColor(
                                    this,
                                    R.attr.deviceDetectTextErrorColor
                            )
                    );

                }

                binding.voiceLayout.checkboxBird.setTextColor(
                        DeviceDetectThemeManager.resolveColor(
                                this,
                                R.attr.deviceDetectAccentTextColor
                        )
                );
                binding.voiceLayout.checkboxDog.setTextColor(
                        DeviceDetectThemeManager.resolveColor(
                                this,
                                R.attr.deviceDetectAccentTextColor
                        )
                );
                binding.voiceLayout.llBird.setBackgroundResource(
                        DeviceDetectThemeManager.resolveDrawable(
                                this,
                                R.attr.deviceDetectVoiceNormalBackground
                        )
                );
                binding.voiceLayout.llDog.setBackgroundResource(
                        DeviceDetectThemeManager.resolveDrawable(
                                this,
                                R.attr.deviceDetectVoiceNormalBackground
                        )
                );
                binding.voiceLayout.ivCheckboxBird.setVisibility(View.INVISIBLE);
                binding.voiceLayout.ivCheckboxDog.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onPlayCompleted() {
        // Playback ended: stop the spin and switch back from the disabled guide image to the
        // normal one.
        mVoiceAnimator.cancel();
        binding.voiceLayout.ivVoiceGuideBg.setImageResource(
                DeviceDetectThemeManager.resolveDrawable(
                        this,
                        R.attr.deviceDetectVoiceGuideImage
                )
        );
    }

    @Override
    public void onVoiceInitUI(boolean isPass) {
        // true shows the guide animation. false removes it from layout (GONE) while a playback
        // runs. All three options are reset either way.
        if (isPass) {
            binding.voiceLayout.voiceGuideAnim.setVisibility(View.VISIBLE);
        } else {
            // 点击按钮时的操作
            binding.voiceLayout.voiceGuideAnim.setVisibility(View.GONE);
        }
        // Resolved once and reused for all three options, unlike the per-call lookups in
        // onClickVoiceIndex.
        int accentTextColor = DeviceDetectThemeManager.resolveColor(this, R.attr.deviceDetectAccentTextColor);
        int normalVoiceBackground = DeviceDetectThemeManager.resolveDrawable(this,
                R.attr.deviceDetectVoiceNormalBackground);
        binding.voiceLayout.checkboxBird.setTextColor(accentTextColor);
        binding.voiceLayout.checkboxMusic.setTextColor(accentTextColor);
        binding.voiceLayout.checkboxDog.setTextColor(accentTextColor);

        binding.voiceLayout.llBird.setBackgroundResource(normalVoiceBackground);
        binding.voiceLayout.llMusic.setBackgroundResource(normalVoiceBackground);
        binding.voiceLayout.llDog.setBackgroundResource(normalVoiceBackground);

        binding.voiceLayout.ivCheckboxBird.setVisibility(View.INVISIBLE);
        binding.voiceLayout.ivCheckboxMusic.setVisibility(View.INVISIBLE);
        binding.voiceLayout.ivCheckboxDog.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDetectSuccess() {
        // Detector outcomes are forwarded as the current step's pass state.
        presenter.setDetectPassed(true);
    }

    @Override
    public void onDetectFailure() {
        presenter.setDetectPassed(false);
    }

    @Override
    public void onCameraRatioChanged(int width, int height) {
        // The container keeps the camera's aspect ratio: 1280 by 720 becomes "1280:720", and the
        // report value becomes "1280*720".
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) binding.cameraLayout.cameraContainer.getLayoutParams();
        layoutParams.dimensionRatio = width + ":" + height;
        binding.cameraLayout.cameraContainer.setLayoutParams(layoutParams);

        presenter.updateParam("cameraResolution", width + "*" + height);
    }

    @Override
    public void onSizeChanged(int width, int height) {
    }

    @Override
    public void onProgress(int percent) {
        // Fixed locale so the digits format the same on every device. For example, 42 gives "42%",
        // and the same value drives the bar.
        binding.networkLayout.progressText.setText(String.format(Locale.CHINA, "%d%%", percent));
        binding.networkLayout.networkProgress.setProgress(percent);
    }

    @Override
    public void onNetworkError() {
        // Network failures are handed to the presenter to decide the step's outcome.
        presenter.onNetworkError();
    }

    @Override
    public void onReport(String key, Object value) {
        // Detector report values are passed through unchanged under their key.
        presenter.updateParam(key, value);
    }

}
