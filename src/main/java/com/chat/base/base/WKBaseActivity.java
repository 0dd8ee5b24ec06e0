package com.chat.base.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.chat.base.R;
import com.chat.base.databinding.WkTitleBarLayoutBinding;
import com.chat.base.utils.ActManagerUtils;
import com.chat.base.utils.AndroidUtilities;
import com.chat.base.utils.WKToastUtils;
import com.chat.base.utils.WindowInsetsSanitizer;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.LoadingPopupView;

/**
 * Base of the app's screens: the subclass's layout under the title bar (wk_title_bar_layout; a
 * layout that includes the title bar itself keeps its own), the title-bar hooks, edge-to-edge
 * insets, a loading popup and swipe-back from the left edge. onCreate runs initPresenter, the
 * title-bar hooks (setTitle and the rest), initView, initListener and initData in that order.
 */
public abstract class WKBaseActivity<VB extends ViewBinding> extends AppCompatActivity {
    /** The title-bar back icon was tapped. */
    public static final int BACK_TITLE_BAR = 1;

    protected VB wkVBinding;
    protected View titleRightLayout;
    protected LoadingPopupView loadingPopup;
    private WkTitleBarLayoutBinding titleBar;
    private float swipeStartX = -1;
    private float swipeStartY;

    protected abstract VB getViewBinding();

    public VB getWkVBinding() {
        return wkVBinding;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so this activity is tracked from its creation on.
        ActManagerUtils.getInstance().register(getApplication());
        super.onCreate(savedInstanceState);
        wkVBinding = getViewBinding();
        View root = wkVBinding.getRoot();
        View includedBar = root.findViewById(R.id.titleBarLayout);
        if (includedBar != null) {
            titleBar = WkTitleBarLayoutBinding.bind((View) includedBar.getParent());
            setContentView(root);
        } else {
            LinearLayout content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);
            titleBar = WkTitleBarLayoutBinding.inflate(getLayoutInflater(), content, true);
            content.addView(root, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            setContentView(content);
        }
        loadingPopup = new XPopup.Builder(this).asLoading("");
        initPresenter();
        initTitleBar();
        applyWindowInsets();
        initView();
        initListener();
        initData();
    }

    private void initTitleBar() {
        titleRightLayout = titleBar.titleRightLayout;
        int backRes = getBackResourceID(titleBar.backIv);
        if (backRes > 0) titleBar.backIv.setImageResource(backRes);
        titleBar.backIv.setOnClickListener(v -> backListener(BACK_TITLE_BAR));
        titleBar.titleCenterTv.setText("");
        setTitle(titleBar.titleCenterTv);
        int rightIv = getRightIvResourceId(titleBar.titleRightIv);
        if (rightIv > 0) {
            titleBar.titleRightIv.setImageResource(rightIv);
            titleBar.titleRightIv.setVisibility(View.VISIBLE);
        }
        String rightText = getRightTvText(titleBar.titleRightTv);
        if (!TextUtils.isEmpty(rightText)) {
            titleBar.titleRightTv.setText(rightText);
            titleBar.titleRightTv.setVisibility(View.VISIBLE);
        }
        String btnText = getRightBtnText(titleBar.titleRightBtn);
        if (!TextUtils.isEmpty(btnText)) {
            titleBar.titleRightBtn.setText(btnText);
            titleBar.titleRightBtn.setVisibility(View.VISIBLE);
        }
        View.OnClickListener right = v -> rightLayoutClick();
        titleRightLayout.setOnClickListener(right);
        titleBar.titleRightIv.setOnClickListener(right);
        titleBar.titleRightTv.setOnClickListener(right);
        titleBar.titleRightTV.setOnClickListener(right);
        titleBar.titleRightBtn.setOnClickListener(v -> rightButtonClick());
    }

    protected void setTitle(TextView titleTv) {
    }

    protected void initPresenter() {
    }

    protected void initView() {
    }

    protected void initListener() {
    }

    protected void initData() {
    }

    /** An icon for the back button; 0 or less keeps the default. */
    protected int getBackResourceID(ImageView backIv) {
        return 0;
    }

    /** An icon for the right of the title bar; 0 or less shows none. */
    protected int getRightIvResourceId(ImageView rightIv) {
        return 0;
    }

    /** Text for the right of the title bar; empty shows none. */
    protected String getRightTvText(TextView textView) {
        return "";
    }

    /** Text for the title bar's right button; empty shows none. */
    protected String getRightBtnText(Button rightBtn) {
        return "";
    }

    protected void rightLayoutClick() {
    }

    protected void rightButtonClick() {
    }

    /** Back was asked for (type: where from, e.g. BACK_TITLE_BAR); the default closes the screen. */
    protected void backListener(int type) {
        finish();
    }

    /** Whether a swipe from the left edge closes the screen. */
    protected boolean supportSlideBack() {
        return true;
    }

    /** What a completed swipe-back does; the default closes the screen. */
    protected void scrollToFinishActivity() {
        finish();
    }

    /**
     * Marks the window's insets as handled, gives the title bar's status-bar strip the status bar's
     * height and keeps the content clear of the navigation bar.
     */
    protected void applyWindowInsets() {
        getWindow().getDecorView().setTag(R.id.tag_window_insets_applied, Boolean.TRUE);
        ViewGroup frame = findViewById(android.R.id.content);
        if (frame == null || frame.getChildCount() == 0) return;
        View content = frame.getChildAt(0);
        View statusBar = titleBar.statusBarView;
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, raw) -> {
            WindowInsetsCompat insets = WindowInsetsSanitizer.sanitize(raw);
            ViewGroup.LayoutParams lp = statusBar.getLayoutParams();
            lp.height = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            statusBar.setLayoutParams(lp);
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                    insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(content);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (supportSlideBack()) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    swipeStartX = ev.getX() <= AndroidUtilities.dp(20) ? ev.getX() : -1;
                    swipeStartY = ev.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    if (swipeStartX >= 0) {
                        float dx = ev.getX() - swipeStartX, dy = Math.abs(ev.getY() - swipeStartY);
                        swipeStartX = -1;
                        if (dx > getWindow().getDecorView().getWidth() / 3f && dx > 2 * dy) {
                            scrollToFinishActivity();
                            return true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    swipeStartX = -1;
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void showToast(String text) {
        WKToastUtils.getInstance().showToast(text);
    }

    public void showToast(@StringRes int textId) {
        WKToastUtils.getInstance().showToast(getString(textId));
    }

    /** A vertical list. */
    protected void initAdapter(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter) {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    protected void showTitleRightView() {
        titleRightLayout.setVisibility(View.VISIBLE);
    }

    protected void hideTitleRightView() {
        titleRightLayout.setVisibility(View.GONE);
    }

    /** A spinner in place of the title bar's right side, which cannot be tapped meanwhile. */
    protected void showTitleRightLoading() {
        titleBar.titleRightLoadingIv.setVisibility(View.VISIBLE);
        setRightViewEnabled(false);
    }

    protected void hideTitleRightLoading() {
        titleBar.titleRightLoadingIv.setVisibility(View.GONE);
        setRightViewEnabled(true);
    }

    protected void setRightViewEnabled(boolean enabled) {
        float alpha = enabled ? 1f : 0.4f;
        for (View v : new View[]{titleRightLayout, titleBar.titleRightTv, titleBar.titleRightTV, titleBar.titleRightIv, titleBar.titleRightBtn}) {
            v.setEnabled(enabled);
        }
        titleBar.titleRightTv.setAlpha(alpha);
        titleBar.titleRightTV.setAlpha(alpha);
        titleBar.titleRightIv.setAlpha(alpha);
        titleBar.titleRightBtn.setAlpha(alpha);
    }

    protected void showLoading(String text) {
        loadingPopup.setTitle(text);
        loadingPopup.show();
    }

    protected void dismissLoading() {
        loadingPopup.dismiss();
    }

    /** Opens the in-app web page (started by name, as the web screen belongs to its own module). */
    public void showWebView(String url) {
        Intent intent = new Intent();
        intent.setClassName(this, "com.chat.base.act.WKWebViewActivity");
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        if (loadingPopup != null) loadingPopup.dismiss();
        super.onDestroy();
    }
}
