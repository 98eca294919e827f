/*
 * Walks the user through a sequence of full-screen pages, one per flow step, each rebuilt from
 * scratch by renderStep into a single root frame. Buttons are bound to numbered
 * OnboardingActivityTask instances. The check, the import and the add run on the single worker
 * thread and post their results back to main. Each result handler first checks that flow is still
 * on its step. Building the done page writes the finished flag that onCreate reads.
 */
package io.github.dorrovio.mibandoplusbridge.fly.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ralbevio.coui.host.CouiActionButtonView;

import io.github.dorrovio.mibandoplusbridge.fly.DialogChoiceClick;
import io.github.dorrovio.mibandoplusbridge.fly.R;
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.data.MiFitnessDatabase;
import io.github.dorrovio.mibandoplusbridge.fly.service.EnvironmentTargets;
import io.github.dorrovio.mibandoplusbridge.fly.service.LsposedEnvironment$ProcessStatus;
import io.github.dorrovio.mibandoplusbridge.fly.service.LsposedEnvironment$Status;
import io.github.dorrovio.mibandoplusbridge.fly.service.LsposedEnvironment$TargetStatus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The onboarding: one page per {@link OnboardingFlow.Step}, from the welcome through the environment
 * check, the binding import from Mi Fitness and adding the band to Health. Each button runs an
 * {@link OnboardingActivityTask}; blocking work runs on {@link #worker} and comes back through
 * {@link #main}.
 */
public class OnboardingActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds before the follow-up task is posted after a successful import (task
     * 10) or add (task 9).
     */
    private static final long AUTO_ADVANCE_MS = 1200;

    /**
     * Holds the current step; renderStep sets it, and the result handlers compare against it so
     * that late answers are dropped.
     */
    public final OnboardingFlow flow = new OnboardingFlow();
    public final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so the check, the imports and the adds run one at a time in submission
     * order.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();

    private FrameLayout root;
    /**
     * Non-null only while the welcome page is shown; leaveWelcome clears it, and the lifecycle
     * callbacks and fitVideo test it first.
     */
    private WelcomeBackdrop backdrop;
    /**
     * Caption of the current page, or null on pages without one; renderStep clears it so a page
     * without a caption does not keep the previous page's view.
     */
    private TextView status;
    /**
     * These three point at the buttons of the most recently built import or add page.
     */
    private CouiActionButtonView importButton;
    private CouiActionButtonView confirmButton;
    private CouiActionButtonView addButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Once finished, the onboarding opens again only as the settings row's replay.
        if (finished(this) && !getIntent().getBooleanExtra("io.github.dorrovio.mibandoplusbridge.fly.extra.ONBOARDING_REPLAY", false)) {
            // Finishes and returns before the root view is created, so nothing is drawn.
            finish();
            return;
        }
        root = new FrameLayout(this);
        setContentView(root);
        // A first run and a replay from the settings row both start at the welcome.
        renderStep(OnboardingFlow.Step.WELCOME.ordinal(), false);
    }

    /** Whether the onboarding once reached its last page. */
    public static boolean finished(Context context) {
        // A missing key counts as not finished; donePage is what writes true.
        return LocalPrefs.open(context, "onboarding").json.optBoolean("finished", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the welcome video's playback in step with the activity's visibility.
        if (backdrop != null) backdrop.content.resume();
    }

    @Override
    protected void onPause() {
        if (backdrop != null) backdrop.content.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the welcome player before the worker is shut down; shutdown lets already queued
        // tasks run but accepts no new ones.
        leaveWelcome();
        worker.shutdown();
        super.onDestroy();
    }

    /** Shows the page of step index and makes it the current step; animate fades the page in. */
    public void renderStep(int index, boolean animate) {
        // Enum order is page order; an index outside 0 to the number of steps minus one throws.
        OnboardingFlow.Step step = OnboardingFlow.Step.values()[index];
        // Set before the page is built, because importPage's call to resetImportPrompt returns
        // early unless the flow is on the import step.
        flow.current = step;
        // Releases the welcome video whichever page comes next; it does nothing when the welcome
        // was not showing.
        leaveWelcome();
        root.removeAllViews();
        status = null;
        View page = switch (step) {
            case WELCOME -> welcomePage();
            case TIPS -> textPage("使用前须知",
                    "本应用通过蓝牙直接连接小米手环，并让它以设备的身份出现在 OPPO 健康里。连接期间，小米运动健康会被暂停。");
            case TERMS -> textPage("使用条款",
                    "本应用需要 Root 和 LSPosed，手环的数据只在本机处理。继续即表示你了解并同意这些条件。");
            case ENVIRONMENT -> environmentPage();
            case IMPORT -> importPage();
            case ADD -> addPage();
            case DONE -> donePage();
        };
        root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Only advance and goBack fade pages in; onCreate shows the first page at once.
        if (animate) {
            page.setAlpha(0f);
            page.animate().alpha(1f).setDuration(220).start();
        }
    }

    public void advance() {
        int next = flow.current.ordinal() + 1;
        // A next index of PAGE_COUNT or more leaves the current page in place.
        if (next < OnboardingFlow.PAGE_COUNT) renderStep(next, true);
    }

    public void goBack() {
        int previous = flow.current.ordinal() - 1;
        // On the first step, previous is -1 and the call does nothing.
        if (previous >= 0) renderStep(previous, true);
    }

    /** Runs the environment check (task 11) on the worker; it answers through onEnvironmentChecked. */
    public void runEnvironmentCheck() {
        worker.execute(task(11));
    }

    public void onEnvironmentChecked(LsposedEnvironment$Status environment, boolean root) {
        // Drops a result that arrives after the user has left the environment page.
        if (!flow.is(OnboardingFlow.Step.ENVIRONMENT) || status == null) return;
        StringBuilder text = new StringBuilder();
        text.append("Root：").append(root ? "已获取" : "未获取").append('\n');
        text.append("模块：").append(moduleState(environment.moduleState)).append('\n');
        // Target statuses are matched to EnvironmentTargets.ALL by position, so the i-th status is
        // labelled with the i-th target's label and package.
        for (int i = 0; i < environment.targets.size(); i++) {
            LsposedEnvironment$TargetStatus target = environment.targets.get(i);
            text.append(EnvironmentTargets.ALL.get(i).label).append('（')
                    .append(EnvironmentTargets.ALL.get(i).packageName).append("）：");
            // Each target has three outcomes: not installed; installed but with no process list or
            // an empty one; or each process name followed by its state.
            if (!target.installed) {
                text.append("未安装");
            } else if (target.processes == null || target.processes.isEmpty()) {
                text.append("未见");
            } else {
                for (LsposedEnvironment$ProcessStatus process : target.processes) {
                    text.append(process.processName).append(' ').append(process.state).append(' ');
                }
            }
            text.append('\n');
        }
        text.append("已加载的目标：").append(environment.loadedTargetCount());
        status.setText(text);
    }

    private static String moduleState(int state) {
        // Codes 5, 4, 2 and 3 have labels; any other code, such as 0 or 1, is shown as unknown.
        return switch (state) {
            case 5 -> "已激活";
            case 4 -> "已启用，等待目标应用加载";
            case 2 -> "已停用";
            case 3 -> "未找到 LSPosed";
            default -> "未知";
        };
    }

    /**
     * Imports the band of that MAC from Mi Fitness on the worker. A blank MAC asks Mi Fitness for
     * its bands: one is imported, several are offered in a list whose item imports that band.
     */
    public void importBinding(String mac) {
        worker.execute(() -> {
            // candidates stays null when an import is attempted, and code stays empty unless a
            // Failure is thrown, so empty means success.
            String[] candidates = null;
            String code = "";
            try {
                String chosen = mac;
                if (chosen.isBlank()) {
                    String[] found = MiFitnessDatabase.candidates(this);
                    // Exactly one band is imported directly; zero or several go to the list, so
                    // zero bands yields a dialog with no items.
                    if (found.length == 1) chosen = found[0];
                    else candidates = found;
                }
                if (candidates == null) MiFitnessDatabase.importBand(this, chosen);
            } catch (MiFitnessDatabase.Failure failure) {
                code = failure.code;
            }
            // Copies into effectively final locals so the main-thread lambda can capture them.
            String[] choices = candidates;
            String result = code;
            main.post(() -> {
                // Skips the result if the user has left the import page or the activity is gone.
                if (!flow.is(OnboardingFlow.Step.IMPORT) || isDestroyed()) return;
                if (choices != null) {
                    DialogChoiceClick pick = new DialogChoiceClick((byte) 3);
                    pick.first = this;
                    pick.second = choices;
                    ComponentDialog list = new ComponentDialog(this);
                    BridgeScreen content = dialogContent(list, "选择手环", "小米运动健康里有多只手环。");
                    for (int i = 0; i < choices.length; i++) {
                        // A fixed copy of the index for the item's click lambda.
                        int which = i;
                        content.action(content.column, choices[i], () -> {
                            // Each item closes the list before handing its index to the
                            // DialogChoiceClick, which holds this activity and the choices.
                            list.dismiss();
                            pick.onClick(list, which);
                        }, 2);
                    }
                    list.show();
                } else if (!result.isEmpty()) {
                    status.setText("导入失败：" + result);
                } else {
                    status.setText("已导入：" + importedBand());
                    // Hides the import button once a band is in; the follow-up task is posted
                    // after AUTO_ADVANCE_MS.
                    importButton.setVisibility(View.GONE);
                    main.postDelayed(task(10), AUTO_ADVANCE_MS);
                }
            });
        });
    }

    /** Asks whether the band already imported is the one to use. */
    public void confirmImport() {
        OnboardingActivityClickListener yes = new OnboardingActivityClickListener((byte) 0);
        yes.activity = this;
        OnboardingActivityClickListener no = new OnboardingActivityClickListener((byte) 1);
        no.activity = this;
        OnboardingActivityCancelListener cancel = new OnboardingActivityCancelListener();
        cancel.activity = this;
        ComponentDialog dialog = new ComponentDialog(this);
        BridgeScreen content = dialogContent(dialog, "使用这只手环？", importedBand());
        // Both buttons dismiss the dialog first, then forward to the matching listener with the
        // standard positive or negative button constant.
        content.action(content.column, "使用", () -> {
            dialog.dismiss();
            yes.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }, 1);
        content.action(content.column, "重新导入", () -> {
            dialog.dismiss();
            no.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }, 2);
        // Cancelling the dialog, as with the back key, goes to the cancel listener instead of
        // either button.
        dialog.setOnCancelListener(cancel);
        dialog.show();
    }

    /** A dialog built from the app's own rows (views made in code), its title and message on top. */
    private BridgeScreen dialogContent(ComponentDialog dialog, String title, String message) {
        BridgeScreen content = new BridgeScreen(this);
        content.title(content.column, title);
        content.bodyText(content.column, message);
        // The title feature must be requested before setContentView, because Android rejects the
        // request once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content.scroll);
        return content;
    }

    /** Offers the import again in place of the band already imported. */
    public void resetImportPrompt() {
        // Only acts while the import page is current, since status and the buttons belong to that
        // page.
        if (!flow.is(OnboardingFlow.Step.IMPORT)) return;
        status.setText("从小米运动健康读取手环的配对和密钥。");
        importButton.setVisibility(View.VISIBLE);
        // Confirm is hidden here, while importPage leaves it visible when a band was already
        // imported.
        confirmButton.setVisibility(View.GONE);
    }

    /** Registers the band and starts the link on the worker (the default task). */
    public void startAddToHealth() {
        // Stays disabled until onAddToHealthResult re-enables it on the same page.
        addButton.setEnabled(false);
        status.setText("正在添加…");
        worker.execute(task(12));
    }

    public void onAddToHealthResult(String code) {
        if (!flow.is(OnboardingFlow.Step.ADD)) return;
        addButton.setEnabled(true);
        // An empty code means success; any other text is shown as the failure reason, and the
        // re-enabled button allows a retry.
        if (code.isEmpty()) {
            status.setText("已添加到健康，正在同步。");
            main.postDelayed(task(9), AUTO_ADVANCE_MS);
        } else {
            status.setText("添加失败：" + code);
        }
    }

    /** Covers the stage with the video at its size, then fades it in. */
    public void fitVideo(FrameLayout stage, WelcomeVideoView video, int width, int height) {
        // A size report that arrives after the welcome page was left is ignored.
        if (backdrop == null) return;
        backdrop.stage = stage;
        backdrop.content = video;
        backdrop.applyVideoBounds(width, height);
    }

    private View welcomePage() {
        FrameLayout page = new FrameLayout(this);
        backdrop = new WelcomeBackdrop(this);
        backdrop.setBackgroundColor(0xFF1A7F37);
        FrameLayout stage = new FrameLayout(this);
        backdrop.addView(stage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WelcomeVideoView video = new WelcomeVideoView(this);
        video.rawResource = R.raw.welcome;
        video.looping = true;
        // Stays invisible until fitVideo has sized it.
        video.setAlpha(0f);
        // Each size report posts a fit task carrying the stage, the video and the size to the main
        // handler, rather than fitting inline.
        video.sizeChanged = (width, height) -> {
            OnboardingActivityDeferredTask fit = new OnboardingActivityDeferredTask((byte) 0);
            fit.setFirst(this);
            fit.setSecond(stage);
            fit.setThird(video);
            fit.setFirstInt(width);
            fit.setSecondInt(height);
            main.post(fit);
        };
        stage.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        backdrop.stage = stage;
        backdrop.content = video;
        // Marks the welcome as active with its reveal still pending; leaveWelcome clears
        // welcomeActive.
        backdrop.welcomeActive = true;
        backdrop.revealPending = true;
        page.addView(backdrop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        GreetingView greeting = new GreetingView(this);
        // 40 sp converted to pixels for the current display.
        greeting.textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40,
                getResources().getDisplayMetrics()));
        greeting.textPaint.setColor(0xFFFFFFFF);
        greeting.caretPaint.setColor(0xFFFFFFFF);
        greeting.caretPaint.setStrokeWidth(2 * greeting.density);
        greeting.caretPaint.setStrokeCap(Paint.Cap.ROUND);
        page.addView(greeting, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(120), Gravity.CENTER));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(dp(16), 0, dp(16), dp(32));
        // The start button uses task 2, the same task as the next button on each text page.
        button(bottom, "开始", 2, true).setDarkTheme(true);
        page.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return page;
    }

    /** Stops the welcome video once its page is gone. */
    private void leaveWelcome() {
        if (backdrop == null) return;
        backdrop.welcomeActive = false;
        // The released flag is set before the player is released; backdrop is then dropped, so a
        // second call returns early.
        backdrop.content.released = true;
        backdrop.content.releasePlayer();
        backdrop = null;
    }

    private BridgeScreen page(String title, String body) {
        BridgeScreen page = new BridgeScreen(this);
        // Uses a larger top padding than BridgeScreen's default 16 dp, because these pages have no
        // top bar.
        page.column.setPadding(dp(16), dp(48), dp(16), dp(16));
        page.title(page.column, title).setTextSize(26);
        page.bodyText(page.column, body);
        return page;
    }

    private View textPage(String title, String body) {
        BridgeScreen page = page(title, body);
        // Across pages, buttons labelled next use task 2 and buttons labelled back use task 0.
        button(page.column, "下一步", 2, true);
        button(page.column, "返回", 0, false);
        return page.scroll;
    }

    private View environmentPage() {
        BridgeScreen page = page("环境检查", "检查 Root、LSPosed 模块，以及模块是否已在各目标应用中加载。");
        status = page.caption(page.column, "正在检查…");
        button(page.column, "下一步", 2, true);
        button(page.column, "返回", 0, false);
        // Starts the check synchronously while the page is built; status is already set and flow
        // already points at this step.
        task(1).run();
        return page.scroll;
    }

    private View importPage() {
        BridgeScreen page = page("导入绑定", "手环的配对和密钥由小米运动健康保存，导入后本应用才能直接连接手环。");
        status = page.caption(page.column, "");
        importButton = button(page.column, "从小米运动健康导入", 3, true);
        confirmButton = button(page.column, "确认这只手环", 4, true);
        button(page.column, "跳过", 5, false);
        button(page.column, "返回", 0, false);
        // A blank stored MAC means nothing has been imported yet, so the import prompt is shown;
        // otherwise the stored band is shown with import hidden and confirm left visible.
        if (LocalPrefs.open(this, "band-state").getString("mac", "").isBlank()) {
            resetImportPrompt();
        } else {
            status.setText("已导入：" + importedBand());
            importButton.setVisibility(View.GONE);
        }
        return page.scroll;
    }

    private View addPage() {
        BridgeScreen page = page("添加到健康",
                "注册手环，由本应用接管连接（小米运动健康会被暂停），然后开始同步。");
        status = page.caption(page.column, "");
        // Kept in a field so startAddToHealth and onAddToHealthResult can toggle it.
        addButton = button(page.column, "添加", 6, true);
        button(page.column, "跳过", 7, false);
        button(page.column, "返回", 0, false);
        return page.scroll;
    }

    private View donePage() {
        // The finished flag is committed as soon as this page is built, before its button is
        // pressed.
        LocalPrefs.Editor editor = LocalPrefs.open(this, "onboarding").edit();
        editor.putBoolean("finished", true);
        editor.commit();
        BridgeScreen page = page("完成", "手环已经可以使用。以后可以在设置里再次打开引导。");
        button(page.column, "完成", 8, true);
        return page.scroll;
    }

    /** The imported band as the user knows it: its name and MAC address. */
    private String importedBand() {
        LocalPrefs state = LocalPrefs.open(this, "band-state");
        // Name and MAC joined by a space; a missing value is empty, which leaves a lone space when
        // both are absent.
        return state.getString("name", "") + " " + state.getString("mac", "");
    }

    private CouiActionButtonView button(ViewGroup group, String label, int task, boolean primary) {
        CouiActionButtonView button = new CouiActionButtonView(this);
        button.setText(label);
        button.setPrimary(primary);
        button.setOnAction(task(task));
        group.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    private OnboardingActivityTask task(int classId) {
        // The id is narrowed to a byte; every id used here, up to 12, fits.
        OnboardingActivityTask task = new OnboardingActivityTask((byte) classId);
        task.activity = this;
        return task;
    }

    private int dp(float value) {
        // Converts dp to pixels with rounding: 16 dp at a density of 2.75 gives 44 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
