/*
 * Builds, entirely in code, a screen for exchanging a crystal balance with a packet balance in
 * either direction, and keeps it in step with the server. A main-thread Runnable reloads the
 * summary every 15 seconds while the activity is resumed, and reloads history only while page is
 * 1; renderSummary copies the summary JSON into the balance, minimum and submit views. send checks
 * the amount against the summary's minimum and precision, saves the request body in activity
 * preferences before posting it, and removes it only on success or a 422 failure, so an
 * unconfirmed request survives a restart and is resent with the same request_id. loadHistory tags
 * each call with a generation number so only the newest response is drawn.
 */
package cn.telrenix.im.crystalgift.view;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import cn.telrenix.im.crystalgift.R;
import cn.telrenix.im.crystalgift.databinding.ActCrystalExchangeBinding;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKConfig;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.utils.WKToastUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class CrystalExchangeActivity extends WKBaseActivity<ActCrystalExchangeBinding> {
    /**
     * direction is either "CRYSTAL_IN" or "CRYSTAL_OUT" and picks which summary keys the form
     * reads (crystal_available or packet_available, minimum_in or minimum_out); filter is the
     * status code sent with history requests, empty for all statuses.
     */
    private String direction = "CRYSTAL_IN", filter = "";
    /**
     * page is the last history page requested; generation is bumped by every loadHistory call so
     * that late responses from older calls can be recognised and dropped.
     */
    private int page = 1, generation = 0;
    /**
     * sending blocks a second submit and any tab switch while a request is in flight; active is
     * true only between onResume and onPause and is what stops the refresh loop.
     */
    private boolean sending, active;
    private TextView crystalBalance, packetBalance, frozenBalance, minimum, state;
    private EditText amount;
    private Button inTab, outTab, submit, more;
    private LinearLayout history;
    /**
     * Last summary from the server; null until the first successful load, and the fill-all button,
     * send and renderSummary all do nothing while it is null.
     */
    private JSONObject summary;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        // Reposts itself only while active; once the user has paged past page 1 the history is
        // left alone so appended pages are not wiped by the periodic reload.
        @Override public void run() { if (active) { loadSummary(); if (page == 1) loadHistory(false); handler.postDelayed(this, 15000); } }
    };
    @Override protected ActCrystalExchangeBinding getViewBinding() { return ActCrystalExchangeBinding.inflate(getLayoutInflater()); }
    @Override protected void setTitle(TextView titleTv) { titleTv.setText("金豆兑换"); }
    /**
     * Converts dp to whole pixels by rounding, e.g. 16 dp at density 2.75 is 44 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size) { TextView item = new AppCompatTextView(this); item.setText(value); item.setTextSize(size); item.setTextColor(Color.rgb(0, 76, 85)); return item; }
    private GradientDrawable rounded(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
    private GradientDrawable blue(int radius) { GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.rgb(0, 108, 101), Color.rgb(0, 108, 101) }); drawable.setCornerRadius(dp(radius)); return drawable; }
    private Button button(String value) {
        Button item = new Button(this); item.setText(value); item.setAllCaps(false); item.setTextSize(15); item.setTypeface(null, Typeface.BOLD);
        item.setPadding(dp(10), 0, dp(10), 0);
        // A ColorStateList takes the first matching state set, so a button that is both disabled
        // and selected shows the disabled grey; the empty set is the teal fallback.
        item.setTextColor(new ColorStateList(new int[][] { new int[] { -android.R.attr.state_enabled }, new int[] { android.R.attr.state_selected }, new int[] {} }, new int[] { Color.rgb(86, 116, 119), Color.WHITE, Color.rgb(0, 108, 101) }));
        // The drawable states are matched in the same first-match order, so the empty state set
        // must stay last or it would hide the selected and pressed looks.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { -android.R.attr.state_enabled }, rounded(Color.rgb(230, 250, 246), 10));
        background.addState(new int[] { android.R.attr.state_selected }, blue(24));
        background.addState(new int[] { android.R.attr.state_pressed }, rounded(Color.rgb(181, 240, 230), 10));
        background.addState(new int[] {}, rounded(Color.rgb(230, 250, 246), 10));
        // Clearing the tint keeps a theme tint from recolouring the state backgrounds set just
        // below.
        item.setBackgroundTintList(null);
        item.setBackground(background);
        // TextView and View each keep their own minimum size, so both pairs are reset to let
        // buttons fit the 40 dp and 34 dp heights used elsewhere.
        item.setMinHeight(0);
        item.setMinimumHeight(0);
        item.setMinWidth(0);
        item.setMinimumWidth(0);
        return item;
    }
    private LinearLayout column() { LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); return item; }
    private LinearLayout row() { LinearLayout item = new LinearLayout(this); item.setGravity(Gravity.CENTER_VERTICAL); return item; }
    /**
     * Appends a white rounded column with a 12 dp top margin to root and returns it for the caller
     * to fill; -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
     */
    private LinearLayout card(LinearLayout root) { LinearLayout item = column(); item.setPadding(dp(16), dp(16), dp(16), dp(16)); item.setBackground(rounded(Color.WHITE, 12)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(12); root.addView(item, p); return item; }
    private void sectionTitle(LinearLayout parent, String title) {
        LinearLayout r = row(); View mark = new View(this); mark.setBackground(blue(2)); LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(dp(4), dp(18)); mp.rightMargin=dp(10); r.addView(mark, mp);
        TextView t = text(title, 19); t.setTypeface(null, Typeface.BOLD); r.addView(t, new LinearLayout.LayoutParams(0, -2, 1)); parent.addView(r, new LinearLayout.LayoutParams(-1,-2));
    }
    /**
     * The selected state drives both the text colours and the background of each tab, so only the
     * tab for the current direction shows the filled style.
     */
    private void updateTabs() { inTab.setSelected("CRYSTAL_IN".equals(direction)); outTab.setSelected("CRYSTAL_OUT".equals(direction)); }
    private void showEmptyHistory() {
        LinearLayout empty = column(); empty.setGravity(Gravity.CENTER); empty.setPadding(0, dp(12), 0, dp(4));
        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.crystal_exchange_empty);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        empty.addView(image, new LinearLayout.LayoutParams(dp(184), dp(82)));
        TextView caption = text("暂无兑换记录", 14); caption.setTextColor(Color.rgb(86, 116, 119)); empty.addView(caption);
        history.addView(empty, new LinearLayout.LayoutParams(-1, -2));
    }
    private void toast(String value) { WKToastUtils.getInstance().showToast(value); }
    /**
     * stripTrailingZeros turns "10.500" into "10.5" and toPlainString avoids exponent form; any
     * input BigDecimal cannot parse, null included, is shown as a dash.
     */
    private String display(String value) { try { return new BigDecimal(value).stripTrailingZeros().toPlainString(); } catch (Exception e) { return "—"; } }
    /**
     * Keeps at least two decimals: "10.500" strips to scale 1 and is padded to "10.50", "100"
     * strips to scale -2 and becomes "100.00", while "0.125" keeps its scale of 3.
     */
    private String displayBalance(String value) { try { BigDecimal parsed = new BigDecimal(value).stripTrailingZeros(); return parsed.setScale(Math.max(2, parsed.scale())).toPlainString(); } catch (Exception e) { return "—"; } }
    // Key for the not yet confirmed request of the current user
    private String storeKey() { return "exchange.pending." + WKConfig.getInstance().getUid(); }

    /**
     * Builds the page top to bottom into the binding's content column: tabs, balance card, form,
     * notes, then records. A saved pending request is restored last, so its direction overrides
     * the default, and updateTabs runs again at the end to reflect it.
     */
    @Override protected void initView() {
        LinearLayout root = wkVBinding.content;
        View titleBar = findViewById(com.chat.base.R.id.titleBarLayout);
        // The title bar, its parent and the status bar are painted the page colour; each is
        // null-checked because the ids come from the base layout.
        if (titleBar != null) { titleBar.setBackgroundColor(Color.rgb(230, 250, 246)); if (titleBar.getParent() instanceof View) ((View) titleBar.getParent()).setBackgroundColor(Color.rgb(230, 250, 246)); }
        View statusBar = findViewById(com.chat.base.R.id.statusBarView);
        if (statusBar != null) statusBar.setBackgroundColor(Color.rgb(230, 250, 246));

        LinearLayout tabs = row(); tabs.setPadding(dp(1), dp(1), dp(1), dp(1));
        GradientDrawable tabBg = rounded(Color.rgb(247, 251, 255), 24); tabBg.setStroke(dp(1), Color.WHITE); tabs.setBackground(tabBg);
        inTab = button("金豆 → 红包余额"); outTab = button("红包余额 → 金豆"); inTab.setTextSize(14); outTab.setTextSize(14);
        tabs.addView(inTab, new LinearLayout.LayoutParams(0, dp(40), 1)); tabs.addView(outTab, new LinearLayout.LayoutParams(0, dp(40), 1));
        root.addView(tabs, new LinearLayout.LayoutParams(-1,-2));
        // Both tabs go through choose, which ignores taps while a submit is in flight.
        inTab.setOnClickListener(v -> choose("CRYSTAL_IN")); outTab.setOnClickListener(v -> choose("CRYSTAL_OUT")); updateTabs();

        LinearLayout balanceCard = card(root); GradientDrawable balanceBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { Color.rgb(230,250,246), Color.rgb(230, 250, 246), Color.rgb(230,250,246) }); balanceBg.setCornerRadius(dp(12)); balanceBg.setStroke(dp(1), Color.WHITE); balanceCard.setBackground(balanceBg);
        LinearLayout primary = row(); ImageView gem = new ImageView(this); gem.setImageResource(R.drawable.crystal_exchange_gem); gem.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(dp(88), dp(88)); gp.rightMargin = dp(10); primary.addView(gem, gp);
        LinearLayout mainBalance = column(); TextView label = text("金豆余额", 17); label.setTypeface(null, Typeface.BOLD); mainBalance.addView(label);
        // Auto-size shrinks large balances from 38 sp down to 16 sp in 1 sp steps within two lines
        // instead of cutting them off.
        crystalBalance = text("—", 38); crystalBalance.setTextColor(Color.rgb(0, 108, 101)); crystalBalance.setTypeface(null, Typeface.BOLD); crystalBalance.setMaxLines(2); TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(crystalBalance, 16, 38, 1, TypedValue.COMPLEX_UNIT_SP); mainBalance.addView(crystalBalance, new LinearLayout.LayoutParams(-1,-2)); primary.addView(mainBalance, new LinearLayout.LayoutParams(0,-2,1)); balanceCard.addView(primary);
        LinearLayout secondary = row(); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1,-2); sp.topMargin = dp(10); balanceCard.addView(secondary, sp);
        packetBalance = balanceColumn(secondary, "金豆红包余额"); frozenBalance = balanceColumn(secondary, "冻结中");

        LinearLayout form = card(root); sectionTitle(form, "兑换数量"); LinearLayout input = row(); GradientDrawable inputBg = rounded(Color.WHITE, 9); inputBg.setStroke(dp(1), Color.rgb(230, 250, 246)); input.setBackground(inputBg); input.setPadding(dp(12), dp(5), dp(5), dp(5)); LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, dp(54)); ip.topMargin = dp(14); form.addView(input, ip);
        // The input type allows digits and one decimal point but no sign; send still does its own
        // validation.
        amount = new EditText(this); amount.setSingleLine(true); amount.setTextSize(16); amount.setTextColor(Color.rgb(0, 76, 85)); amount.setHintTextColor(Color.rgb(86, 116, 119)); amount.setPadding(0,0,dp(8),0); amount.setBackground(null); amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); amount.setHint("请输入兑换数量"); input.addView(amount, new LinearLayout.LayoutParams(0,-1,1));
        Button all = button("全部"); input.addView(all, new LinearLayout.LayoutParams(dp(60),-1));
        // Fills the available balance for the current direction, cut down (RoundingMode.DOWN) to
        // the server precision so it never exceeds the balance: 12.3456 with precision 2 gives
        // 12.34. A missing or unparseable value shows a toast instead.
        all.setOnClickListener(v -> { if (summary != null) try { BigDecimal available = new BigDecimal(summary.getString(direction.equals("CRYSTAL_IN") ? "crystal_available" : "packet_available")); amount.setText(available.setScale(summary.getIntValue("precision"), RoundingMode.DOWN).stripTrailingZeros().toPlainString()); } catch (Exception e) { toast("余额暂不可用，请稍后重试"); } });
        LinearLayout limits = row(); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1,-2); lp.topMargin = dp(10); form.addView(limits, lp); minimum = text("最低兑换数量：加载中", 12); minimum.setTextColor(Color.rgb(86, 116, 119)); limits.addView(minimum, new LinearLayout.LayoutParams(0,-2,1)); TextView ratio = text("兑换比例 1:1", 12); ratio.setTextColor(Color.rgb(86, 116, 119)); limits.addView(ratio);
        // Only a disabled look and a default look are given; whether submit is enabled is set by
        // renderSummary and send.
        submit = button("提交申请"); submit.setTextColor(Color.WHITE); StateListDrawable submitBg = new StateListDrawable(); submitBg.addState(new int[] { -android.R.attr.state_enabled }, rounded(Color.rgb(181, 240, 230), 10)); submitBg.addState(new int[] {}, blue(10)); submit.setBackground(submitBg); submit.setTextSize(18); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1,dp(50)); bp.topMargin=dp(16); form.addView(submit, bp); submit.setOnClickListener(v -> send());
        state = text("", 13); state.setTextColor(Color.rgb(86, 116, 119)); LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(-1,-2); stp.topMargin=dp(8); form.addView(state, stp);

        LinearLayout note = card(root); sectionTitle(note, "兑换说明"); String[] explanations = new String[] { "金豆与金豆红包余额按 1:1 双向兑换。", "提交后由管理员审核，通过后自动到账。", "红包余额换回金豆时，申请金额暂时冻结；拒绝后解除冻结。", "审核前未到账的红包余额不能用于发红包。" };
        for (int index = 0; index < explanations.length; index++) { LinearLayout r = row(); r.setGravity(Gravity.TOP); TextView number = text(String.valueOf(index + 1), 14); number.setTypeface(null, Typeface.BOLD); number.setGravity(Gravity.CENTER); number.setTextColor(Color.rgb(0, 108, 101)); number.setBackground(rounded(Color.rgb(230, 250, 246), 14)); LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(dp(26),dp(26)); np.rightMargin=dp(10); r.addView(number, np); TextView explanation = text(explanations[index], 13); explanation.setLineSpacing(dp(3), 1); explanation.setPadding(0, dp(3), 0, 0); r.addView(explanation, new LinearLayout.LayoutParams(0,-2,1)); LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-1,-2); ep.topMargin=dp(10); note.addView(r, ep); }

        LinearLayout records = card(root); LinearLayout recordsHeader = row(); LinearLayout heading = column(); sectionTitle(heading, "兑换记录"); recordsHeader.addView(heading, new LinearLayout.LayoutParams(0,-2,1));
        // The spinner position indexes into the status-code array, so the labels and codes must
        // stay in the same order and length; each choice resets to page 1 and replaces the list.
        records.addView(recordsHeader); Spinner statuses = new Spinner(this); statuses.setBackground(rounded(Color.rgb(230, 250, 246), 18)); statuses.setPadding(dp(6),0,dp(6),0); statuses.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[] { "全部 ▾", "待审核 ▾", "已通过 ▾", "已拒绝 ▾", "到账中 ▾", "到账失败 ▾", "待核对 ▾" })); recordsHeader.addView(statuses, new LinearLayout.LayoutParams(dp(110), dp(34))); statuses.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){ public void onItemSelected(AdapterView<?> p, View v, int pos, long id){ filter = new String[]{"", "PENDING", "APPROVED", "REJECTED", "PROCESSING", "FAILED", "MANUAL_REVIEW"}[pos]; page=1; loadHistory(false);} public void onNothingSelected(AdapterView<?> p){}});
        // Load more disables itself at once against double taps and bumps page before the request;
        // a failed append rolls page back and re-enables the button.
        history = column(); records.addView(history, new LinearLayout.LayoutParams(-1,-2)); more = button("加载更多"); more.setVisibility(View.GONE); LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1,dp(40)); mp.topMargin=dp(10); records.addView(more, mp); more.setOnClickListener(v -> { more.setEnabled(false); page++; loadHistory(true); });

        // Restores a saved, unconfirmed request into direction and the amount field and shows a
        // notice; a body that fails to parse is ignored.
        String pending = getPreferences(MODE_PRIVATE).getString(storeKey(), ""); if (!pending.isEmpty()) try { JSONObject old = JSONObject.parseObject(pending); direction=old.getString("direction"); amount.setText(old.getString("amount")); state.setText("上一笔提交结果待确认，请重试原申请或查看记录。"); } catch (Exception ignored) {}
        updateTabs();
    }
    /**
     * Adds a divider and a titled value column with weight 1, so the two balance columns share the
     * row equally, and returns the value view for renderSummary to update.
     */
    private TextView balanceColumn(LinearLayout parent, String title) { LinearLayout r = row(); View divider = new View(this); divider.setBackgroundColor(Color.rgb(230, 250, 246)); LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(dp(1), dp(36)); vp.rightMargin = dp(14); r.addView(divider, vp); LinearLayout values = column(); values.addView(text(title,13)); TextView value = text("—", 22); value.setTypeface(null, Typeface.BOLD); value.setMaxLines(2); TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(value, 12, 22, 1, TypedValue.COMPLEX_UNIT_SP); values.addView(value, new LinearLayout.LayoutParams(-1,-2)); r.addView(values, new LinearLayout.LayoutParams(0,-2,1)); parent.addView(r, new LinearLayout.LayoutParams(0,-2,1)); return value; }
    /**
     * Clears the amount because the available balance and minimum depend on direction;
     * renderSummary then redraws the minimum label for the new direction.
     */
    private void choose(String value) { if (sending) return; direction=value; updateTabs(); amount.setText(""); renderSummary(); }
    /**
     * Removing callbacks before posting keeps repeated resumes from starting a second loop; the
     * post runs the first refresh right away.
     */
    @Override protected void onResume() { super.onResume(); active=true; handler.removeCallbacks(refresh); handler.post(refresh); }
    /**
     * active is cleared first, so a refresh already queued finds it false and does not reschedule.
     */
    @Override protected void onPause() { active=false; handler.removeCallbacks(refresh); super.onPause(); }
    /**
     * A failed load only shows the message; the previous summary stays and is still used.
     */
    private void loadSummary() { CrystalGiftModel.getInstance().exchangeSummary(new IRequestResultListener<JSONObject>(){ public void onSuccess(JSONObject result){ if(isFinishing()) return; summary=result; renderSummary(); } public void onFail(int code,String msg){ if(state!=null) state.setText(msg); }}); }
    /**
     * Submit is enabled only when nothing is being sent and the server reports enabled.
     */
    private void renderSummary() { if(summary==null) return; crystalBalance.setText(displayBalance(summary.getString("crystal_available"))); packetBalance.setText(displayBalance(summary.getString("packet_available"))); frozenBalance.setText(displayBalance(summary.getString("packet_frozen"))); minimum.setText("最低兑换数量："+display(summary.getString(direction.equals("CRYSTAL_IN")?"minimum_in":"minimum_out"))); submit.setEnabled(!sending&&summary.getBooleanValue("enabled")); if(!summary.getBooleanValue("enabled")) state.setText("兑换服务暂未开放，请稍后再试"); }
    /**
     * Accepts up to 16 integer and 18 fraction digits, positive, with no more decimals than
     * precision once trailing zeros are stripped, and not below the minimum: with precision 2,
     * "1.230" passes and "1.234" fails. The BigDecimal parse comes first, so "" or "abc" reach the
     * catch and its different toast, and the pattern rejects forms such as "1e3" that BigDecimal
     * accepts.
     */
    private void send() { if(sending||summary==null) return; String value=amount.getText().toString().trim(); try { BigDecimal d=new BigDecimal(value); BigDecimal min=new BigDecimal(summary.getString(direction.equals("CRYSTAL_IN")?"minimum_in":"minimum_out")); if(!value.matches("[0-9]{1,16}(\\.[0-9]{1,18})?")||d.signum()<=0||d.stripTrailingZeros().scale()>summary.getIntValue("precision")||d.compareTo(min)<0){toast("请检查兑换数量和最低门槛"); return;} } catch(Exception e){toast("请输入有效兑换数量"); return;}
        // A new request_id is made for each attempt unless a saved body replaces it below.
        JSONObject body=new JSONObject(); body.put("direction",direction); body.put("amount",value); body.put("request_id",UUID.randomUUID().toString());
        // An unconfirmed earlier request is resent unchanged so the server can deduplicate it
        String saved=getPreferences(MODE_PRIVATE).getString(storeKey(),""); if(!saved.isEmpty()){ JSONObject old=JSONObject.parseObject(saved); if(!direction.equals(old.getString("direction"))||new BigDecimal(value).compareTo(new BigDecimal(old.getString("amount")))!=0){toast("上一笔结果待确认，请先重试原申请"); return;} body=old; }
        // The body is stored before the network call, so if the app dies mid-request the same body
        // and id can be resent later.
        getPreferences(MODE_PRIVATE).edit().putString(storeKey(),body.toJSONString()).apply(); sending=true; submit.setEnabled(false); state.setText("正在提交…");
        // Success drops the saved body and reloads summary and the first history page. A 422 also
        // drops it; any other failure keeps it so a retry reuses the same request_id, and
        // renderSummary re-enables submit.
        CrystalGiftModel.getInstance().submitExchange(body,new IRequestResultListener<JSONObject>(){ public void onSuccess(JSONObject result){ sending=false; getPreferences(MODE_PRIVATE).edit().remove(storeKey()).apply(); state.setText("申请已提交，请在兑换记录中查看处理结果"); amount.setText(""); page=1; loadSummary(); loadHistory(false);} public void onFail(int code,String msg){ sending=false; if(code==422){ getPreferences(MODE_PRIVATE).edit().remove(storeKey()).apply(); state.setText(msg);} else state.setText(msg+"\n可重试原申请，避免重复提交。"); renderSummary(); }});
    }
    /**
     * current and requestedPage are captured per call, so a response whose generation is no longer
     * newest is ignored and hasMore uses the page actually asked for: page 2 with count 45 gives
     * 40 < 45, so load more stays; count 40 hides it. created_at is read as seconds and multiplied
     * by 1000 for Date, and a non-append load clears the list before adding rows.
     */
    private void loadHistory(boolean append) { if(history==null) return; final int current=++generation, requestedPage=page; CrystalGiftModel.getInstance().exchangeHistory(filter,page,new IRequestResultListener<JSONObject>(){ public void onSuccess(JSONObject result){ if(current!=generation||isFinishing()) return; if(!append) history.removeAllViews(); JSONArray list=result.getJSONArray("list"); if(list!=null) for(int i=0;i<list.size();i++){ JSONObject row=list.getJSONObject(i); TextView card=text(("CRYSTAL_IN".equals(row.getString("direction"))?"金豆 → 红包余额":"红包余额 → 金豆")+"    "+status(row.getString("status"))+"\n"+display(row.getString("amount"))+"\n"+new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.CHINA).format(new Date(row.getLongValue("created_at")*1000))+"\n"+row.getString("remark"),15); card.setPadding(dp(12),dp(12),dp(12),dp(12)); history.addView(card); } if(history.getChildCount()==0) showEmptyHistory(); boolean hasMore=requestedPage*20<result.getIntValue("count"); more.setEnabled(hasMore); more.setVisibility(hasMore?View.VISIBLE:View.GONE);} public void onFail(int code,String msg){ if(current!=generation) return; if(append){page=Math.max(1,page-1); more.setEnabled(true);} state.setText(msg);}}); }
    /**
     * Maps status codes to labels; MANUAL_REVIEW and any unknown code fall through to the default
     * label.
     */
    private String status(String value) { switch(value){case "PENDING": return "待审核"; case "APPROVED": return "已通过"; case "REJECTED": return "已拒绝"; case "PROCESSING": return "审核通过，到账中"; case "FAILED": return "到账失败"; default: return "待核对";} }
}
