/*
 * Runs a transfer screen for one chain and, on EVM chains, optionally one token, from address
 * entry to broadcast. startLoad fetches prices, gas price and balances on a worker thread, and
 * requestQuote fetches non-EVM fee quotes the same way. The text watchers and speed chips feed
 * recompute, which rebuilds warnings, the fee card and whether the send button is enabled. The
 * loadSeq and quoteSeq counters make stale background results drop out, and the loading flag holds
 * recompute back until the first load lands. Sending runs in this order: review, confirmSheet,
 * askPassword, then perform or performNonEvm, which log the transaction and open the result
 * screen.
 */
package com.galtelin.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 转账页。
 *
 * 链取自 EXTRA_CHAIN；token 取自 EXTRA_TOKEN(合约地址，仅 EVM)，为 null 则原币转账。
 * EVM：RpcClient 读 gasPrice / 余额 / nonce，本机签名后 sendRawTransaction 广播。
 * 非 EVM：报价与发送都交给 NonEvmSender。
 * 风控：锁定或黑名单命中即禁发；限额 minSend/maxSend、余额不足、requireMemo 必填备注只提示并禁用发送钮。
 */
public class SendActivity extends BaseActivity {

    private static final boolean AA_ENGINE = false;

    /**
     * Request code that onActivityResult matches to pick out the result returned by the scanner
     * screen started in scan().
     */
    private static final int REQ_SCAN = 23809;

    /** Intent 携带的链 id。 */
    public static final String EXTRA_CHAIN = "chainId";

    /** Intent 携带的代币合约地址(空 = 原币)。 */
    public static final String EXTRA_TOKEN = "tokenAddress";

    /**
     * Session profile read once in onCreate. Its watch, hardware and multisig flags pick the alert
     * rows, and a watch-only profile never gets an enabled send button in recompute.
     */
    private WalletProfile me;
    /**
     * Active chain. It is replaced only in pickChain, which also resets the token, fee, balance
     * and price state before reloading.
     */
    private Chain chain;
    /** 选中的代币;null 表示原币转账。 */
    private Token token;
    /** 当前链是否 EVM(影响地址提示、费预估入口、gas/nonce 参数)。 */
    private boolean evm;

    // ---- 链上状态 ----
    private BigInteger gasPrice;            // 节点报的当前 gasPrice
    /**
     * Every assignment in this class sets 21000 or 65000, or a parsed value of at least 21000 in
     * applyGasInputs, so the limit never falls below 21000.
     */
    private long gasLimit = 21000;          // 原币 21000 / 转代币 65000(按所选 token 自动设,可微调)
    /** 费档:0=慢 1=标 2=快。EVM gasPrice 分别 ×0.9/×1/×1.2;非 EVM 交给 NonEvmSender。 */
    private int speed = 1;
    /**
     * While true, recompute returns at once and fillMax ignores EVM taps. Only the UI callback of
     * the latest startLoad round clears it, so a dropped stale round leaves it set.
     */
    private boolean loading = true;         // 正在拉报价 + 链上数据
    private BigDecimal nativeBalance;       // 当前地址该链原币余额
    private BigDecimal tokenBalance;        // 当前地址该代币余额(仅 token 时有)
    private double priceNative;             // 该链原币 USD 价
    private double priceAsset;              // 当前资产 USD 价
    private boolean priceReady;
    /** 非 EVM 报价结果；null = 尚未拿到/没填够转账参数。evm 用不到。 */
    private NonEvmSender.Preview nonEvmQuote;
    /** 非 EVM 报价代次：每起一次新报价自增，旧轮迟到结果对不上代次 → 直接丢弃。 */
    private int quoteSeq = 0;
    /** 加载代次：每次 startLoad 自增，换链 / 换币后旧轮迟到的结果对不上代次 → 丢弃。 */
    private int loadSeq = 0;

    // ---- 控件 ----
    private LinearLayout alertHost, gasHost, feeCard, advCard;
    private TextView tvChainVal, tvTokenVal, tvSym, tvToIssue, tvAvail, tvFiat, tvAmtWarn, tvNoteWarn, tvNoteLabel;
    private EditText edTo, edAmount, edNote;
    private EditText edGasLimit, edGasPrice, edNonce;
    private TextView tvFeeTitle, tvFeeLink;
    private TextView spdSlow, spdNormal, spdFast, spdLabel, nonceLabel, nonceHelp;
    private View spdDiv, spdRow, nonceDiv;
    private Button btnNext;
    /**
     * Flipped by the fee section link. It only controls whether advCard is visible and which label
     * the link shows. The gas values are read whatever the panel state.
     */
    private boolean advanced = false;          // 高级参数折叠，默认折叠

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_send);

        I18n.apply(this);
        RemoteConfig.load(this);   // 先加载远控配置(风控 / 限额 / 链与代币开关)

        me = WalletSession.get(this).getProfile();
        // Without a profile nothing below can build alerts or sign, so the screen closes right
        // after the toast and skips all view setup.
        if (me == null) { toast(getString(R.string.sd_no_wallet)); finish(); return; }

        // 链：从 Intent 取，缺省走会话当前链
        long cid = getIntent().getLongExtra(EXTRA_CHAIN, WalletSession.get(this).getChain().id);
        // The chain id falls back to the session's current chain when the Intent carries none. evm
        // is derived once here and recomputed only on a chain switch.
        chain = Chains.byId(cid);
        evm = Chains.isEvm(chain);

        // 代币：仅 EVM，从代币清单里按链 + 合约地址回填 token(无:原币)。
        String tAddr = getIntent().getStringExtra(EXTRA_TOKEN);
        // A token address is ignored on non-EVM chains. An address with no match for this chain in
        // TokenRepo leaves token null, so the screen falls back to a native transfer.
        if (tAddr != null && evm) {
            for (Token t : TokenRepo.all()) {
                // Hex addresses are compared ignoring case, so checksummed and all-lowercase forms
                // of the same contract both match.
                if (t.chain.id == chain.id && t.address.equalsIgnoreCase(tAddr)) { token = t; break; }
            }
        }
        // ERC-20 转账 gas 比原币高,按 65000 起估。
        gasLimit = token == null ? 21000 : 65000;

        // Order matters. Views must be bound before wire attaches listeners and before
        // renderChrome, refreshAlerts and buildFeeCard write into them, and startLoad runs last so
        // its callback finds every widget ready.
        bindViews();
        wire();
        tvFeeTitle.setText(R.string.sd_fee_head);
        tvFeeLink.setText(R.string.sd_adv_on);
        renderChrome();
        refreshAlerts();
        buildFeeCard();
        buildGasNote();
        startLoad();
    }

    // =====================================================
    // 视图绑定 / 事件
    // =====================================================

    private void bindViews() {
        ((TextView) findViewById(R.id.ph_title)).setText(R.string.sd_title);
        findViewById(R.id.ph_back).setOnClickListener(v -> Ui.pop(this));

        alertHost = findViewById(R.id.sd_alerts);
        gasHost = findViewById(R.id.sd_gas_host);
        feeCard = findViewById(R.id.sd_fee_card);
        advCard = findViewById(R.id.sd_adv);

        tvChainVal = findViewById(R.id.sd_chain_val);
        tvTokenVal = findViewById(R.id.sd_token_val);
        tvSym = findViewById(R.id.sd_sym);
        edTo = findViewById(R.id.sd_to);
        edAmount = findViewById(R.id.sd_amount);
        edNote = findViewById(R.id.sd_note);

        edGasLimit = findViewById(R.id.sd_gas_limit);
        edGasPrice = findViewById(R.id.sd_gas_price);
        edNonce = findViewById(R.id.sd_nonce);
        spdSlow = findViewById(R.id.sd_spd_slow);
        spdNormal = findViewById(R.id.sd_spd_normal);
        spdFast = findViewById(R.id.sd_spd_fast);
        spdLabel = findViewById(R.id.sd_spd_label);
        nonceLabel = findViewById(R.id.sd_nonce_label);
        nonceHelp = findViewById(R.id.sd_nonce_help);
        spdDiv = findViewById(R.id.sd_spd_div);
        spdRow = findViewById(R.id.sd_spd_row);
        nonceDiv = findViewById(R.id.sd_nonce_div);

        tvToIssue = findViewById(R.id.sd_to_issue);
        tvAvail = findViewById(R.id.sd_avail);
        tvFiat = findViewById(R.id.sd_fiat);
        tvAmtWarn = findViewById(R.id.sd_amt_warn);
        tvNoteWarn = findViewById(R.id.sd_note_warn);
        tvNoteLabel = findViewById(R.id.sd_note_label);
        tvFeeTitle = findViewById(R.id.section_title);
        tvFeeLink = findViewById(R.id.section_link);
        btnNext = findViewById(R.id.sd_next);
        btnNext.setEnabled(false);   // 链上数据没回来前是 disabled
    }

    /**
     * Attaches every listener. The watchers fire on each keystroke, so on a non-EVM chain each
     * edit of the address or amount starts a new background quote.
     */
    private void wire() {
        findViewById(R.id.sd_chain_row).setOnClickListener(v -> pickChain());
        findViewById(R.id.sd_token_row).setOnClickListener(v -> pickToken());
        findViewById(R.id.sd_book).setOnClickListener(v -> pickFromBook());
        findViewById(R.id.sd_scan).setOnClickListener(v -> scan());
        findViewById(R.id.sd_max).setOnClickListener(v -> fillMax());
        // The toggle only changes visibility and link text. It does not recompute, because the
        // advanced values are applied on focus loss instead.
        tvFeeLink.setOnClickListener(v -> {
            advanced = !advanced;
            advCard.setVisibility(advanced ? View.VISIBLE : View.GONE);
            tvFeeLink.setText(advanced ? R.string.sd_adv_off : R.string.sd_adv_on);
        });
        btnNext.setOnClickListener(v -> review());

        // 收款地址:实时校验格式 + 刷新风控提示
        edTo.addTextChangedListener(new SimpleWatcher() {
            @Override public void afterTextChanged(Editable s) {
                // bindToIssue and refreshAlerts run before recompute, so the address error row and
                // the risk alerts update even while loading makes recompute return early.
                bindToIssue(); refreshAlerts();
                if (!evm) requestQuote();   // 非 EVM 地址变化后重新报价
                recompute();
            }
        });
        // 金额：非 EVM 重新报价 + 触发重算
        edAmount.addTextChangedListener(new SimpleWatcher() {
            // Amount edits re-quote only on non-EVM chains. EVM fees do not depend on the amount,
            // so recompute alone rebuilds warnings and button state.
            @Override public void afterTextChanged(Editable s) { if (!evm) requestQuote(); recompute(); }
        });
        edNote.addTextChangedListener(new SimpleWatcher() {
            @Override public void afterTextChanged(Editable s) { recompute(); }
        });
        // 高级参数:gas 输入框失焦即按输入重算费
        android.view.View.OnFocusChangeListener adv = (v, hasFocus) -> {
            // Only losing focus applies the typed gas limit, so half-typed digits never reach the
            // fee while the user is still editing.
            if (!hasFocus) applyGasInputs();
        };
        edGasLimit.setOnFocusChangeListener(adv);
        edGasPrice.setOnFocusChangeListener(adv);
        // 费档三选一
        spdSlow.setOnClickListener(v -> setSpeed(0));
        // The three chips share setSpeed. Their indices line up with the cases in adjustedGasPrice
        // and with the chip styling in applySpeedVisual.
        spdNormal.setOnClickListener(v -> setSpeed(1));
        spdFast.setOnClickListener(v -> setSpeed(2));
    }

    /** 切费档并重算。 */
    private void setSpeed(int s) {
        // The value is stored as given. adjustedGasPrice treats anything other than 0 and 2 as
        // standard, and applySpeedVisual highlights only the chip matching 0, 1 or 2.
        speed = s;
        applySpeedVisual();
        if (!evm) requestQuote();   // 非 EVM 换档就重报价
        recompute();
    }

    /** 把 speed 反映到三个档按钮样式(选中=bg_chip_on + 品牌上文字色,未选=bg_chip + 次文字色)。 */
    private void applySpeedVisual() {
        spdSlow.setBackgroundResource(speed == 0 ? R.drawable.bg_chip_on : R.drawable.bg_chip);
        spdNormal.setBackgroundResource(speed == 1 ? R.drawable.bg_chip_on : R.drawable.bg_chip);
        spdFast.setBackgroundResource(speed == 2 ? R.drawable.bg_chip_on : R.drawable.bg_chip);
        int onColor = getResources().getColor(R.color.text_on_brand);
        int offColor = getResources().getColor(R.color.text_2);
        spdSlow.setTextColor(speed == 0 ? onColor : offColor);
        spdNormal.setTextColor(speed == 1 ? onColor : offColor);
        spdFast.setTextColor(speed == 2 ? onColor : offColor);
    }

    /** 高级参数输入框失焦 → 取 gasLimit 写回，并按输入重算。 */
    private void applyGasInputs() {
        // Non-EVM chains have no gas fields, so this returns before reading anything and also
        // skips recompute.
        if (!evm) return;
        try {
            String gl = edGasLimit.getText().toString().trim();
            if (!gl.isEmpty()) {
                // Long.parseLong throws on decimals, letters or out-of-range digits, and the catch
                // then keeps the previous gasLimit. Example: "21000.5" throws, and "20000" parses
                // but fails the floor, so both leave the old value.
                long v = Long.parseLong(gl);
                if (v >= 21000) gasLimit = v;   // 低于 21000 不采用
            }
        } catch (Exception ignore) {}
        // recompute rebuilds the fee card with the new limit. For example, 65000 gas at a 20 gwei
        // node price shows a fee of 0.0013.
        recompute();
    }

    // =====================================================
    // 渲染
    // =====================================================

    /** 按 chain/token 切换文案、显隐(gas/nonce 只对 EVM 可见)。 */
    private void renderChrome() {
        // Called on create, after a chain change and after a token change. Every label and
        // visibility is set from the current chain, token and evm values rather than toggled, so
        // repeated calls give the same result.
        tvChainVal.setText(chain.name);
        tvTokenVal.setText(sym());
        tvSym.setText(sym());
        // 收款地址占位：evm 用 EVM 占位；否则按 chain.id 选对应链的占位
        edTo.setHint(evm ? getString(R.string.sd_to_hint_evm)
                : chain.id == 100000001L ? getString(R.string.sd_to_hint_btc)   // 比特币
                : chain.id == 100000003L ? getString(R.string.sd_to_hint_tron)  // 波场
                : getString(R.string.sd_to_hint_sol));                          // Solana 及其余

        // 收款备注：requireMemo 开了 → 必填，否则选填
        RemoteConfig.Limits lim = RemoteConfig.limits();
        // The memo label and hint are chosen here, but whether an empty memo blocks sending is
        // decided in recompute from the same limits flag.
        boolean memo = lim.requireMemo;
        tvNoteLabel.setText(memo ? R.string.sd_note_required : R.string.sd_note);
        edNote.setHint(memo ? R.string.sd_note_hint_req : R.string.sd_note_hint);
        Ui.show(tvNoteWarn, false);   // 是否显示由 recompute() 决定

        if (evm) {
            // 高级参数:把默认 gasLimit 推到表单(用户可改);gasPrice 由节点给出,输入框只显示提示且不可编辑
            edGasLimit.setText(String.valueOf(gasLimit));
            // The price field is cleared and disabled on EVM. The fee always comes from the node
            // price scaled by speed, and applyGasInputs reads only the limit field.
            edGasPrice.setText("");
            edGasPrice.setHint(R.string.sd_gas_price_node);
            edGasPrice.setEnabled(false);
        }
        // The nonce field is shown only on EVM. perform uses its text whenever it is non-empty, so
        // a value left there replaces the nonce fetched from the node.
        Ui.show(edNonce, evm);
        Ui.show(nonceDiv, evm);
        Ui.show(nonceLabel, evm);
        Ui.show(nonceHelp, evm);
        Ui.show(findViewById(R.id.sd_gas_limit), evm);
        Ui.show(findViewById(R.id.sd_gas_limit_label), evm);
        Ui.show(findViewById(R.id.sd_gas_limit_help), evm);
        Ui.show(findViewById(R.id.sd_gas_price), evm);
        Ui.show(findViewById(R.id.sd_gas_price_label), evm);
        Ui.show(findViewById(R.id.sd_gas_price_help), evm);
        applySpeedVisual();   // 费档 chip 按 speed 着色
    }

    /** 提示列表，替换 alertHost 子树：按钱包类型 / 多签 / 风控状态各建一行。 */
    private void refreshAlerts() {
        // Each tone is wrapped in a one-element array at the same index as its message. The two
        // lists are always appended together, so index i pairs one tone code with one text.
        List<int[]> tone = new ArrayList<>();   // Alerts.bind 的样式值
        List<String> msg = new ArrayList<>();
        StringBuilder sig = new StringBuilder();
        // Exactly one of these three wallet-kind rows is always added first, so the list is never
        // empty. A watch wallet takes precedence over the hardware check.
        if (me.isWatch()) {
            tone.add(new int[]{1}); msg.add(getString(R.string.sd_watch_tip));
        } else if (me.isHardware()) {
            tone.add(new int[]{0}); msg.add(getString(R.string.sd_hw_tip));
        } else {
            tone.add(new int[]{0}); msg.add(getString(R.string.sd_real_tip, chain.name));
        }
        if ("multisig".equals(me.type)) {
            tone.add(new int[]{0}); msg.add(getString(R.string.sd_ms_tip, me.multisigM, me.multisigN));
        }

        // 风控:锁定 / 黑名单命中各一行;近似命中在文案后追加说明。
        if (RemoteConfig.riskLock()) {
            tone.add(new int[]{2}); msg.add(getString(R.string.sd_lock_tip));
        }
        String toNow = edTo.getText().toString().trim();
        // The address is looked up on every refresh. A null result means no blacklist entry
        // matched the current text, including when the field is empty.
        RemoteConfig.Black hit = RemoteConfig.riskHit(toNow);
        // guardOn needs both the transfer protection switch and at least one of the three named
        // rules. Example: protection on with all three rules off still counts as off and adds the
        // warning row.
        boolean guardOn = RemoteConfig.riskProtOn("transfer")
                && (RemoteConfig.riskRuleOn("r5") || RemoteConfig.riskRuleOn("r6") || RemoteConfig.riskRuleOn("r7"));
        // While the lock is active its own row already covers the state, so a blacklist hit adds
        // no second row.
        if (hit != null && !RemoteConfig.riskLock()) {
            String hitTip = getString(R.string.sd_hit_tip, hit.label);
            tone.add(new int[]{2});
            msg.add(hit.near ? hitTip + getString(R.string.sd_hit_near) : hitTip);
        }
        // 转账防护关闭时提示;锁定时不提示。
        if (!RemoteConfig.riskLock() && !guardOn) {
            tone.add(new int[]{1}); msg.add(getString(R.string.sd_guard_off));
        }

        // The signature joins tone, a bar, the message and a newline for each row. Identical
        // sequences give identical strings, so the early return skips rebuilding views on
        // keystrokes that change nothing.
        for (int i = 0; i < msg.size(); i++) sig.append(tone.get(i)[0]).append('|').append(msg.get(i)).append('\n');
        if (sig.toString().equals(lastAlertSig)) return;   // 没变不重绘(避免每次输入都闪)
        lastAlertSig = sig.toString();
        alertHost.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(this);
        for (int i = 0; i < msg.size(); i++) {
            View row = inf.inflate(R.layout.comp_alert, alertHost, false);
            Alerts.bind(row, tone.get(i)[0], msg.get(i));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only rows after the first get a top margin, which spaces the rows without a gap
            // above the first one.
            if (i > 0) lp.topMargin = Ui.dpInt(this, R.dimen.sp2);
            alertHost.addView(row, lp);
        }
    }

    /** 上次绘制的提示列表签名，内容不变就不重绘。 */
    private String lastAlertSig = "";

    /** 收款地址框下的实时错误行：地址格式不对就显示，review() 会再验一次。 */
    private void bindToIssue() {
        String to = edTo.getText().toString().trim();
        if (to.isEmpty()) { Ui.show(tvToIssue, false); return; }
        // The validator is keyed by the chain's key, so the same text can pass on one chain and
        // fail on another. EVM and non-EVM chains show different error strings.
        boolean ok = Multichain.isValidAddress(Multichain.chainKeyOf(chain), to);
        Ui.show(tvToIssue, !ok);
        if (!ok) tvToIssue.setText(evm ? R.string.sd_addr_bad : R.string.sd_addr_mismatch);
    }

    // =====================================================
    // 启动加载 —— 拉报价 / gasPrice / 余额
    // =====================================================

    private void startLoad() {
        loading = true;
        // The captured seq is compared in the UI callback. Example: round 3 starts for one chain
        // and round 4 after a switch; if round 3 returns last, 3 ≠ loadSeq 4 and its results are
        // dropped.
        final int seq = ++loadSeq;
        btnNext.setEnabled(false);
        btnNext.setText(R.string.sd_fee_loading);

        // The address and price ids are captured before the thread starts, so the price request
        // and balance queries of this round use the chain and token current at launch.
        String addr = WalletSession.get(this).getAddressFor(chain);
        // 报价用 CoinGecko id(资产 / 原币各一)
        final String cgAsset = token == null ? chain.coingecko : token.coingecko;
        final String cgNative = chain.coingecko;

        new Thread(() -> {
            double pa = 0, pn = 0;
            boolean ready = false;
            BigInteger gp = null;
            BigDecimal nat = null, tkn = null;
            String err = null;
            try {
                // 资产与原币去重后一次请求（同 id 只拉一次）。
                List<String> ids = new ArrayList<>();
                // Example: for a native transfer cgAsset equals cgNative, so ids holds one entry
                // and both map lookups below read the same price.
                if (cgAsset != null && !cgAsset.isEmpty()) ids.add(cgAsset);
                if (cgNative != null && !cgNative.isEmpty() && !cgNative.equals(cgAsset)) ids.add(cgNative);
                if (!ids.isEmpty()) {
                    Map<String, PriceService.Price> mp = PriceService.fetch(ids);
                    PriceService.Price pAsset = mp.get(cgAsset), pNative = mp.get(cgNative);
                    pa = pAsset == null ? 0 : pAsset.usd;
                    pn = pNative == null ? 0 : pNative.usd;
                    // The prices count as ready if either lookup returned an entry, even when the
                    // other is missing.
                    ready = pAsset != null || pNative != null;
                    if (pa <= 0) pa = pn;   // 资产无价时退回原币价
                }
                // 报价请求失败即算加载出错，不再读余额
                if (!evm) {
                    // Non-EVM rounds read only the native balance. gasPrice stays null and the fee
                    // comes later from requestQuote.
                    nat = ChainApi.nativeBalance(chain, addr);
                } else {
                    // EVM reads the gas price, the native balance scaled by 18 decimals and, for a
                    // token, its ERC-20 balance scaled by token.decimals. An exception in any call
                    // skips the rest, leaving those values null.
                    gp = RpcClient.hexToBigInt(RpcClient.getGasPrice(chain));
                    nat = RpcClient.hexToDecimal(RpcClient.getBalance(chain, addr), 18);
                    if (token != null) {
                        tkn = RpcClient.hexToDecimal(RpcClient.erc20Balance(chain, token.address, addr), token.decimals);
                    }
                }
            } catch (Exception e) {
                err = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            final double priceAssetV = pa, priceNativeV = pn;
            final boolean readyV = ready;
            final BigInteger fgp = gp;
            final BigDecimal fnat = nat;
            final BigDecimal ftkn = tkn;
            final String ferr = err;

            runOnUiThread(() -> {
                if (isFinishing()) return;
                // 旧链 / 旧币那轮晚于新一轮回来：丢弃，不覆盖当前的 gasPrice、余额与价格
                if (seq != loadSeq) return;
                // The fields are written even when err is set, so values fetched before the
                // failure, such as prices, are kept, while values not reached become null.
                loading = false;
                gasPrice = fgp;
                nativeBalance = fnat;
                tokenBalance = ftkn;
                priceAsset = priceAssetV;
                priceNative = priceNativeV;
                priceReady = readyV;
                btnNext.setText(R.string.sd_next);
                // After a non-EVM error, recompute still runs and treats a null native balance as
                // zero.
                if (ferr != null && evm) {
                    // EVM 拉不到数据给失败行,发送禁用;非 EVM 靠 requestQuote 自行报价,这里不拦。
                    feeCard.removeAllViews();
                    addFailRow(feeCard, getString(R.string.sd_fee), ferr);
                    btnNext.setEnabled(false);
                    return;
                }
                recompute();
            });
        }).start();
    }

    private void addFailRow(LinearLayout card, String title, String reason) {
        Rows.addRow(card, R.drawable.ic_tp_gas, title, reason, "", false, 2);
    }

    /** 当前资产单价换成用户法币(CNY 按 USD × 7.18 估)；无价为 0。 */
    private double priceInCurrency() {
        // Zero or negative prices collapse to 0, which fiatText, uiFiat and the limit check in
        // recompute all read as no price.
        double p = priceAsset > 0 ? priceAsset : 0;
        return "cny".equalsIgnoreCase(store().getCurrency()) ? p * PriceService.CNY_RATE : p;
    }

    /** 原币单价换成用户法币；原币无价时退回 priceAsset。 */
    private double nativePriceInCurrency() {
        // Example: with priceNative 0 and priceAsset 2.5, the native fee is valued at 2.5 per coin
        // before any currency conversion.
        double p = priceNative > 0 ? priceNative : priceAsset;
        return "cny".equalsIgnoreCase(store().getCurrency()) ? p * PriceService.CNY_RATE : p;
    }

    private String fiatUnit() { return Ui.symbol(store().getCurrency()); }

    /** 法币估值(带币符);价格未拿到就空串,不显示。 */
    private String fiatText(BigDecimal amount, boolean nativeAsset) {
        if (amount == null) return "";
        double px = nativeAsset ? nativePriceInCurrency() : priceInCurrency();
        if (px <= 0) return "";
        // The product is computed in double and wrapped back into BigDecimal for Ui.fmt. Example:
        // an amount of 0.5 at a price of 3000 gives the unit symbol followed by the formatted
        // 1500.
        return fiatUnit() + Ui.fmt(BigDecimal.valueOf(amount.doubleValue() * px));
    }

    /** 各种校验 / 按钮可用性 / 法币预览 / 费用卡重算。 */
    private void recompute() {
        if (loading) return;   // 还在加载里,别闪金额 / 警告
        // Token transfers are checked against the token balance and native transfers against the
        // native balance. A missing balance counts as zero, so any positive amount then reads as
        // insufficient.
        BigDecimal balance = token != null ? tokenBalance : nativeBalance;
        if (balance == null) balance = BigDecimal.ZERO;

        // 可用 + 法币预览
        tvAvail.setText(getString(R.string.sd_avail_fmt, coinText(balance), sym(), fiatUnit(), fiatOrEmpty(balance)));
        BigDecimal amt = amount();
        if (amt != null && amt.signum() > 0) {
            String f = fiatText(amt, false);
            Ui.show(tvFiat, !f.isEmpty());
            if (!f.isEmpty()) tvFiat.setText(getString(R.string.sd_fiat_fmt, fiatUnit(), uiFiat(amt)));
        } else {
            Ui.show(tvFiat, false);
        }

        RemoteConfig.Limits lim = RemoteConfig.limits();    // 限额参数 + requireMemo,远控可调

        // 手续费:EVM 按 gasPrice 算;非 EVM 取 requestQuote 的报价。null = 还没算出来。
        BigDecimal fee = evm ? evmFee() : (nonEvmQuote == null ? null : nonEvmQuote.fee);

        // 校验:余额不足(转原币要连手续费一起算) + 限额
        boolean insufficient = false, tooSmall = false, tooBig = false;
        // The checks run only for a positive amount. Empty, unparsable, zero or negative input
        // gives no warning here, but the send condition below still keeps the button disabled.
        if (amt != null && amt.signum() > 0) {
            if (token == null) {
                // Example: sending 1.0 with a fee of 0.00042 needs 1.00042, which is insufficient
                // against a balance of exactly 1.0. With no fee yet, only the amount is compared.
                BigDecimal needed = fee == null ? amt : amt.add(fee);
                insufficient = needed.compareTo(balance) > 0;
            } else {
                // The fee for a token transfer is paid in the native coin, so only the amount is
                // compared with the token balance here.
                insufficient = amt.compareTo(balance) > 0;
            }
            if (priceInCurrency() > 0) {   // 没有报价就不判限额
                // The limits are in USD, so the amount is multiplied by the USD asset price, not
                // the converted one. Example: 0.01 at 3000 gives 30, which is compared with
                // minSend and maxSend.
                double usd = amt.doubleValue() * priceAsset;
                tooSmall = usd < lim.minSend;
                tooBig = usd > lim.maxSend;
            }
        }
        // 收款备注：requireMemo 开了且为空 → 提示必填
        boolean memoMissing = lim.requireMemo && edNote.getText().toString().trim().isEmpty();
        Ui.show(tvNoteWarn, memoMissing);
        String amtWarn = "";
        if (insufficient) {
            // The balance shown in the warning is truncated to 8 decimals by coinText, so it can
            // read slightly lower than the stored value.
            amtWarn = getString(R.string.sd_not_enough_fmt, coinText(balance), sym());
        } else if (tooSmall) {
            // Only one warning shows, and insufficient takes precedence over the limits.
            // 限额按美元比，提示也按美元符号给出
            amtWarn = getString(R.string.sd_too_small_fmt, Ui.symbol("usd"), Ui.fmt(BigDecimal.valueOf(lim.minSend)), "", "");
        } else if (tooBig) {
            amtWarn = getString(R.string.sd_too_big_fmt, Ui.symbol("usd"), Ui.fmt(BigDecimal.valueOf(lim.maxSend)), "", "");
        }
        Ui.show(tvAmtWarn, !amtWarn.isEmpty());
        if (!amtWarn.isEmpty()) tvAmtWarn.setText(amtWarn);

        // The fee card is rebuilt on every recompute, so it tracks speed, gasLimit and the latest
        // non-EVM quote.
        buildFeeCard();

        // 发送钮:非观察钱包 + 地址合法 + 金额有效 + 余额 / 限额 / 备注通过 + 风控不拦 + 费已算出
        String to = edTo.getText().toString().trim();
        // The address is validated again here instead of reusing bindToIssue's row state, because
        // the button must follow the current text even if that row is hidden for an empty field.
        boolean addrOk = Multichain.isValidAddress(Multichain.chainKeyOf(chain), to);
        boolean riskBlocked = RemoteConfig.riskHit(to) != null && !RemoteConfig.riskLock();   // 黑名单命中即禁
        boolean send = !me.isWatch() && addrOk && amt != null && amt.signum() > 0
                && !insufficient && !tooSmall && !tooBig && !memoMissing && !RemoteConfig.riskLock() && !riskBlocked;
        // The fee check differs by chain type. EVM needs a node gas price and a positive computed
        // fee, while non-EVM needs only a quote object.
        boolean feeReady = evm ? (gasPrice != null && fee != null) : (nonEvmQuote != null);
        btnNext.setEnabled(send && feeReady);
        // loading is false here because of the early return, so the label resolves to the
        // next-step text.
        btnNext.setText(loading ? R.string.sd_fee_loading : R.string.sd_next);
    }

    private String fiatOrEmpty(BigDecimal amt) {
        String f = fiatText(amt, false);
        // Strips the unit prefix that fiatText adds, because the available-balance format takes
        // the unit as its own argument. Example: "$1,234" becomes "1,234".
        return f.isEmpty() ? "" : f.substring(fiatUnit().length());
    }

    private String uiFiat(BigDecimal amt) {
        double px = priceInCurrency();
        // Unlike fiatText, this returns a dash instead of an empty string when there is no price.
        return px <= 0 ? "—" : Ui.fmt(BigDecimal.valueOf(amt.doubleValue() * px));
    }

    /**
     * 费用卡:直接显示链币花费(非 gwei),并附法币估值。
     * EVM = gasLimit × gasPrice;非 EVM 显示 requestQuote 报价里的 feeText。
     */
    private void buildFeeCard() {
        // Rebuilt from scratch each call. It is called from onCreate, recompute and requestQuote,
        // so it always shows the latest fee state.
        feeCard.removeAllViews();
        String feeText;
        String feeFiat = "";
        if (!evm) {
            if (nonEvmQuote != null) {
                feeText = nonEvmQuote.feeText;
                feeFiat = fiatText(nonEvmQuote.fee, true);
            } else {
                // Without a quote, a non-EVM chain shows the loading text during the first load,
                // then a waiting-for-input text until an address and amount start a quote.
                feeText = loading ? getString(R.string.sd_fee_loading) : getString(R.string.sd_fee_wait_input);
            }
        } else {
            BigDecimal fee = evmFee();
            if (fee == null) {
                feeText = loading ? getString(R.string.sd_fee_loading) : "—";
            } else {
                // The EVM fee is shown in coin units truncated to 8 decimals. Example: 21000 gas
                // at 30 gwei shows as 0.00063 followed by the chain symbol.
                feeText = coinText(fee) + " " + chain.symbol;
                feeFiat = fiatText(fee, true);
            }
        }
        View feeRow = Rows.addRow(feeCard, R.drawable.ic_tp_gas, getString(R.string.sd_fee), feeText, feeFiat, false);
        // The fee value is greyed only when a fiat estimate exists next to it.
        if (feeRow != null && feeFiat != null && !feeFiat.isEmpty()) {
            ((TextView) feeRow.findViewById(R.id.row_value)).setTextColor(getResources().getColor(R.color.text_2));
        }
        Rows.divider(feeCard);
        // 「支付方式」行：当前只能用原币付手续费，行不可点
        String gasVal = getString(R.string.sd_paywith_off);
        View payRow = Rows.addRow(feeCard, R.drawable.ic_tp_buy, getString(R.string.sd_paywith), gasVal, chain.symbol, false, 2);
        if (payRow != null) {
            ((TextView) payRow.findViewById(R.id.row_value)).setTextColor(getResources().getColor(R.color.text_3));
            // Clickability and focus are cleared on this row, so tapping it does nothing.
            payRow.setClickable(false);
            payRow.setFocusable(false);
        }
    }

    /** 替换 gasHost 子树：一条「账户抽象未开启」的提示。 */
    private void buildGasNote() {
        gasHost.removeAllViews();
        RemoteConfig.limits();
        String aaNote = getString(R.string.sd_aa_off);
        View row = LayoutInflater.from(this).inflate(R.layout.comp_alert, gasHost, false);
        // Uses the WARN tone. gasHost is cleared first, so the calls on create and after each
        // chain change never stack more than one note.
        Alerts.bind(row, Alerts.WARN, aaNote);
        gasHost.addView(row);
    }

    // =====================================================
    // Gas 价 / 预估
    // =====================================================

    /** 按当前费档返回调整后的 gasPrice(慢×0.9 / 标×1 / 快×1.2)。 */
    private BigInteger adjustedGasPrice() {
        // Returns zero rather than null when there is no node price. evmFee treats a non-positive
        // result as no fee.
        if (gasPrice == null) return BigInteger.ZERO;
        switch (speed) {
            // Integer arithmetic truncates. Example: 15 wei × 9 / 10 gives 13, not 13.5.
            // Multiplying before dividing keeps the loss under one wei.
            case 0: return gasPrice.multiply(BigInteger.valueOf(9)).divide(BigInteger.valueOf(10));   // 慢 ×0.9
            case 2: return gasPrice.multiply(BigInteger.valueOf(12)).divide(BigInteger.valueOf(10));  // 快 ×1.2
            case 1:
            default: return gasPrice;                                                               // 标准 ×1
        }
    }

    /** 原币手续费 = gasLimit × adjustedGasPrice(未拿到 gasPrice 返回 null)。 */
    private BigDecimal evmFee() {
        if (gasPrice == null) return null;
        BigInteger gp = adjustedGasPrice();
        if (gp.signum() <= 0) return null;
        // Dividing by 10^18 converts wei to coin with 18 decimals, rounding down. Example: 65000 ×
        // 20 gwei is 1.3e15 wei, or 0.0013. A token's own decimals play no part here.
        return new BigDecimal(gp.multiply(BigInteger.valueOf(gasLimit)))
                .divide(BigDecimal.TEN.pow(18), 18, RoundingMode.DOWN);
    }

    /** 按费档调整后的 Gas 价(Gwei,显示用)。 */
    private String gasPriceGwei() {
        if (gasPrice == null) return "—";
        // Kept to three decimals rounded down, then trailing zeros are stripped. Example:
        // 1,234,567,890 wei shows as 1.234, and exactly 2 gwei shows as 2.
        BigDecimal g = new BigDecimal(adjustedGasPrice()).divide(BigDecimal.TEN.pow(9), 3, RoundingMode.DOWN);
        return g.stripTrailingZeros().toPlainString();
    }

    /**
     * 非 EVM 报价:金额 > 0 且地址非空才在后台线程报价,否则清掉旧报价。
     * 每次请求自增 seq,过期结果对不上最新请求就扔。
     */
    private void requestQuote() {
        // The amount and address are read on the UI thread and captured by the worker, so later
        // edits start a new request instead of changing this one.
        BigDecimal amt = amount();
        final String to = edTo.getText().toString().trim();
        if (amt == null || amt.signum() <= 0 || to.isEmpty()) {
            // 缺报价输入:清旧报价,回到「等输入」态
            nonEvmQuote = null;
            // Only the fee card is rebuilt here. Every caller runs recompute right after, which
            // then sees the cleared quote and disables sending.
            buildFeeCard();
            return;
        }
        // Example: typing "1" then "12" starts quotes 5 and 6. If 5 returns after 6, the check seq
        // == quoteSeq fails and quote 5 is dropped.
        final int seq = ++quoteSeq;
        new Thread(() -> {
            NonEvmSender.Preview p = null;
            try {
                p = NonEvmSender.preview(this, chain, to, amt, speed);
            } catch (Exception ignore) { /* 报价失败留空:发送键保持禁用(nonEvmQuote == null) */ }
            final NonEvmSender.Preview fp = p;
            runOnUiThread(() -> {
                if (isFinishing() || seq != quoteSeq) return;   // 过期报价丢弃
                // A null result from a failed quote still replaces the previous one, so the old
                // fee is not kept after a failure.
                nonEvmQuote = fp;
                recompute();
            });
        }).start();
    }

    // =====================================================
    // 弹层
    // =====================================================

    /** 切链：换链后清空代币 / 费用 / 余额 / 价格，重新加载。 */
    private void pickChain() {
        // A new sheet is inflated on each open. The rows are built from the chain list and remote
        // switches as they stand at that moment.
        View v = LayoutInflater.from(this).inflate(R.layout.sheet_choice, null);
        ((TextView) v.findViewById(R.id.choice_title)).setText(R.string.sd_pick_chain);
        LinearLayout list = v.findViewById(R.id.choice_list);
        for (Chain c : Chains.all()) {
            // 只展示远控开启的链(当前链总显示)
            if (c.id != chain.id && !RemoteConfig.chainOn(Chains.key(c))) continue;
            View row = LayoutInflater.from(this).inflate(R.layout.item_row, list, false);
            // 圆点：按链着色
            ImageView dot = row.findViewById(R.id.row_icon);
            int ds = Ui.dpInt(this, R.dimen.dot);
            dot.setLayoutParams(new LinearLayout.LayoutParams(ds, ds));
            dot.setImageResource(R.drawable.bg_dot);
            dot.setVisibility(View.VISIBLE);
            dot.setColorFilter(getResources().getColor(Chains.dotColor(c)));
            ((TextView) row.findViewById(R.id.row_title)).setText(c.name);
            TextView sub = row.findViewById(R.id.row_sub);
            sub.setText(c.symbol);
            sub.setVisibility(View.VISIBLE);
            // 当前链：显示品牌色勾
            ImageView chev = row.findViewById(R.id.row_chev);
            // INVISIBLE rather than GONE keeps the check's space, so the rows stay aligned whether
            // or not they are selected.
            chev.setVisibility(c.id == chain.id ? View.VISIBLE : View.INVISIBLE);
            chev.setImageResource(R.drawable.ic_tp_check);
            Ui.tint(chev, getResources().getColor(R.color.brand));
            row.setOnClickListener(click -> {
                // The sheet closes before any state changes. Tapping the current chain only closes
                // it, with no reload.
                closeSheet();
                if (c.id == chain.id) return;
                chain = c;
                evm = Chains.isEvm(chain);
                // 换链：代币归原币 / gasLimit 复位 / 旧链数据清掉后重新加载
                token = null;
                gasLimit = 21000;
                gasPrice = null;
                nonEvmQuote = null;
                quoteSeq++;   // 旧链还在路上的报价作废
                nativeBalance = null;
                tokenBalance = null;
                priceAsset = 0;
                priceNative = 0;
                priceReady = false;
                // Clearing the signature forces refreshAlerts below to rebuild, even when the new
                // messages happen to match the old ones.
                lastAlertSig = "";
                tvTokenVal.setText(sym());
                tvSym.setText(sym());
                edTo.setHint(evm ? getString(R.string.sd_to_hint_evm)
                        : chain.id == 100000001L ? getString(R.string.sd_to_hint_btc)   // 比特币
                        : chain.id == 100000003L ? getString(R.string.sd_to_hint_tron)  // 波场
                        : getString(R.string.sd_to_hint_sol));
                // renderChrome reapplies visibility for the new evm value, refreshAlerts picks up
                // the chain name, and startLoad increments loadSeq so any round still running for
                // the old chain is discarded.
                renderChrome();
                refreshAlerts();
                buildGasNote();
                startLoad();
            });
            list.addView(row);
        }
        v.findViewById(R.id.choice_cancel).setOnClickListener(c -> closeSheet());
        Sheet.showView(this, v, true);
    }

    /** 切代币：原币(chain.symbol) + 该链 ERC-20 列表;换代币会重置 gasLimit/gasPrice 并重新加载。 */
    private void pickToken() {
        if (!evm) return;   // 代币转账仅 EVM
        View v = LayoutInflater.from(this).inflate(R.layout.sheet_choice, null);
        ((TextView) v.findViewById(R.id.choice_title)).setText(R.string.sd_pick_token);
        LinearLayout list = v.findViewById(R.id.choice_list);
        // 原币项
        addTokenRow(list, null, chain.symbol, getString(R.string.sd_native));
        // Candidates come from TokenRepo for the current chain. Each still has to pass its remote
        // switch before a row is added.
        for (Token t : TokenRepo.forChain(chain)) {
            if (!RemoteConfig.tokenOn(t.symbol, Chains.key(chain))) continue;   // 尊重远控该币开关
            addTokenRow(list, t, t.symbol, t.name);
        }
        v.findViewById(R.id.choice_cancel).setOnClickListener(c -> closeSheet());
        Sheet.showView(this, v, true);
    }

    private void addTokenRow(LinearLayout list, final Token tok, String sym, String sub) {
        // A null tok is the native row and is marked when no token is selected. A token row is
        // marked when its address matches the selected one, ignoring case.
        boolean sel = (tok == null) ? (token == null) : (token != null && token.address.equalsIgnoreCase(tok.address));
        View row = LayoutInflater.from(this).inflate(R.layout.item_row, list, false);
        ((TextView) row.findViewById(R.id.row_title)).setText(sym);
        TextView s = row.findViewById(R.id.row_sub);
        s.setText(sub);
        s.setVisibility(View.VISIBLE);
        // 当前币：显示品牌色勾
        ImageView chev = row.findViewById(R.id.row_chev);
        chev.setVisibility(sel ? View.VISIBLE : View.INVISIBLE);
        chev.setImageResource(R.drawable.ic_tp_check);
        Ui.tint(chev, getResources().getColor(R.color.brand));
        row.setOnClickListener(c -> {
            closeSheet();
            token = tok;
            gasLimit = token == null ? 21000 : 65000;   // 原币 21000 / ERC-20 65000 起估
            gasPrice = null;   // startLoad 重新拉
            tokenBalance = null;
            // priceAsset is zeroed so fiat values and USD limits are not computed with the
            // previous asset's price. startLoad fills the new price in when it lands.
            priceAsset = 0;
            tvTokenVal.setText(sym());
            tvSym.setText(sym());
            // renderChrome also writes the new default limit into the gas limit field, replacing
            // any value the user typed for the previous asset.
            renderChrome();
            startLoad();   // 换币 = 换资产余额 + 报价，重拉一轮
        });
        list.addView(row);
    }

    /** 收款簿 */
    private void pickFromBook() {
        java.util.List<AddressBookRepo.Contact> all = AddressBookRepo.list(this);
        List<AddressBookRepo.Contact> filtered = new ArrayList<>();
        for (AddressBookRepo.Contact c : all) {
            if (c.chain() != null && c.chain().id == chain.id) filtered.add(c);   // 只列当前链的联系人
        }
        View v = LayoutInflater.from(this).inflate(R.layout.sheet_choice, null);
        ((TextView) v.findViewById(R.id.choice_title)).setText(R.string.ab_pick_title);
        LinearLayout list = v.findViewById(R.id.choice_list);
        // With no contacts for this chain, a single inert row explains the empty state instead of
        // leaving the list blank.
        if (filtered.isEmpty()) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_row, list, false);
            ((TextView) row.findViewById(R.id.row_title)).setText(R.string.ab_empty);
            TextView sub = row.findViewById(R.id.row_sub);
            sub.setText(R.string.ab_empty_sub);
            sub.setVisibility(View.VISIBLE);
            row.setClickable(false);
            list.addView(row);
        } else {
            for (final AddressBookRepo.Contact c : filtered) {
                View row = LayoutInflater.from(this).inflate(R.layout.item_row, list, false);
                ((TextView) row.findViewById(R.id.row_title)).setText(c.name);
                TextView sub = row.findViewById(R.id.row_sub);
                sub.setText(Ui.shortAddr(c.address));
                sub.setVisibility(View.VISIBLE);
                // 圆点按当前链着色
                ImageView ic = row.findViewById(R.id.row_icon);
                int ds = Ui.dpInt(this, R.dimen.dot);
                ic.setLayoutParams(new LinearLayout.LayoutParams(ds, ds));
                ic.setImageResource(R.drawable.bg_dot);
                ic.setVisibility(View.VISIBLE);
                ic.setColorFilter(getResources().getColor(Chains.dotColor(chain)));
                row.setOnClickListener(click -> {
                    closeSheet();
                    // Setting the text fires the address watcher, so validation, alerts, quoting
                    // and recompute run as if it were typed. The cursor then moves to the end.
                    edTo.setText(c.address);
                    edTo.setSelection(c.address.length());
                });
                list.addView(row);
            }
        }
        v.findViewById(R.id.choice_cancel).setOnClickListener(click -> closeSheet());
        Sheet.showView(this, v, true);
    }

    /** 「支付方式」弹层：当前只列原币，不可选。 */
    final void pickPayWith() {
        View v = LayoutInflater.from(this).inflate(R.layout.sheet_choice, null);
        ((TextView) v.findViewById(R.id.choice_title)).setText(R.string.sd_paywith);
        LinearLayout list = v.findViewById(R.id.choice_list);
        View row = LayoutInflater.from(this).inflate(R.layout.item_row, list, false);
        ((TextView) row.findViewById(R.id.row_title)).setText(chain.symbol);
        TextView sub = row.findViewById(R.id.row_sub);
        sub.setText(getString(R.string.sd_paywith_off));
        sub.setVisibility(View.VISIBLE);
        row.setClickable(false);
        list.addView(row);
        v.findViewById(R.id.choice_cancel).setOnClickListener(c -> closeSheet());
        Sheet.showView(this, v, true);
    }

    /**
     * Dismisses Sheet.last if it is set. When it is null, nothing happens.
     */
    private void closeSheet() { if (Sheet.last != null) Sheet.last.dismiss(); }

    /** 扫地址 */
    private void scan() {
        Intent i = new Intent(this, ScanActivity.class);
        i.putExtra("scan_title", getString(R.string.my_scan));
        // Started for a result, and onActivityResult reads the string extra back under REQ_SCAN.
        Ui.pushForResult(this, i, REQ_SCAN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for this request code carrying a non-empty string changes the address.
        // A cancelled scan leaves the field as it was.
        if (requestCode == REQ_SCAN && resultCode == RESULT_OK && data != null) {
            String v = data.getStringExtra("scan_result");
            if (v != null && !v.isEmpty()) {
                // setText fires the address watcher, so the cleaned value is validated, alerted on
                // and quoted like typed input.
                edTo.setText(cleanScanned(v));
                edTo.setSelection(edTo.getText().length());
            }
        }
    }

    /**
     * 清理扫出来的串：去掉 ? 之后的参数，去掉 ethereum: / tron: / solana: 前缀；
     * 0x 地址再去掉 @ 及之后的部分(如 @chainId)。
     */
    private String cleanScanned(String raw) {
        // Worked example: "ethereum:0xAbC@1?value=5" loses the query to give "ethereum:0xAbC@1",
        // then the prefix to give "0xAbC@1", then the @ part to give "0xAbC".
        String s = raw.trim();
        int q = s.indexOf('?');   // 参数部分
        // The check is q > 0 rather than q >= 0, so a string that starts with "?" is kept whole.
        if (q > 0) s = s.substring(0, q);
        if (s.startsWith("ethereum:")) s = s.substring("ethereum:".length());
        else if (s.startsWith("tron:")) s = s.substring("tron:".length());
        else if (s.startsWith("solana:")) s = s.substring("solana:".length());
        int at = s.indexOf('@');
        // The @ cut applies only to strings that still start with 0x after the prefix is removed.
        // Any other string keeps its @ part.
        if (at > 0 && s.startsWith("0x")) s = s.substring(0, at);
        return s;
    }

    /** 填最大金额：原币扣掉预估手续费，代币取全部余额。 */
    private void fillMax() {
        if (evm) {
            if (loading) return;   // 余额还没到
            BigDecimal bal = token != null ? tokenBalance : nativeBalance;
            if (bal == null) return;
            if (token == null) {
                BigDecimal fee = evmFee();
                if (fee != null) bal = bal.subtract(fee);   // 原币要留出手续费
            }
            // A balance below the fee clamps to zero. Example: a balance of 0.0003 against a fee
            // of 0.00063 fills in 0.
            if (bal.signum() < 0) bal = BigDecimal.ZERO;
            // Setting the text fires the amount watcher, which re-runs validation and the button
            // state.
            edAmount.setText(coinText(bal));
            return;
        }
        // 非 EVM:后台取当前原币余额,按链粗扣一笔手续费作为最大值。
        new Thread(() -> {
            BigDecimal bal = null;
            String err = null;
            try {
                bal = ChainApi.nativeBalance(chain, WalletSession.get(this).getAddressFor(chain));
                // Each branch subtracts a fixed reserve chosen by chain id. A result below zero is
                // clamped to zero on the UI thread.
                if (chain.id == 100000001L) {
                    // 比特币:按本档费率粗估手续费(feeRate × 11 × 68 sat)
                    long feerate = BtcTx.feeRate(NonEvmSender.blocksOf(speed));
                    // The product is in the chain's smallest unit and is divided by 10^8 to get
                    // coin units with 8 decimals, rounding down.
                    bal = bal.subtract(new BigDecimal(feerate * 11L * 68L).divide(new BigDecimal("100000000"), 8, RoundingMode.DOWN));
                } else if (chain.id == 100000003L) bal = bal.subtract(new BigDecimal("1.1")); // 波场
                else bal = bal.subtract(new BigDecimal("0.00001"));   // 其余(Solana 等)
            } catch (Exception e) { err = e.getMessage(); }
            final BigDecimal fbal = bal; final String ferr = err;
            runOnUiThread(() -> {
                // On error only a toast appears and the amount field keeps its previous content.
                if (ferr != null) { toast(ferr); return; }
                if (fbal == null) return;
                edAmount.setText(coinText(fbal.signum() > 0 ? fbal : BigDecimal.ZERO));
            });
        }).start();
    }

    // =====================================================
    // 签发二次确认
    // =====================================================

    private void review() {
        // Validates again at tap time, independent of the button state, before any confirm sheet
        // is built.
        String to = edTo.getText().toString().trim();
        if (!Multichain.isValidAddress(Multichain.chainKeyOf(chain), to)) { toast(getString(evm ? R.string.sd_addr_bad : R.string.sd_addr_mismatch)); return; }
        // 不能转给自己
        if (to.equalsIgnoreCase(WalletSession.get(this).getAddressFor(chain))) { toast(getString(R.string.sd_self)); return; }

        BigDecimal amt = amount();
        // Unparsable input and non-positive amounts get separate messages. Each check returns
        // early, so only one toast appears.
        if (amt == null) { toast(getString(R.string.sd_amt_invalid)); return; }
        if (amt.signum() <= 0) { toast(getString(R.string.sd_amt_zero)); return; }
        if (!evm) {
            // 非 EVM 用报价里的费;报价没拿到就传 null,确认弹层不显示费用行。
            confirmSheet(to, amt, nonEvmQuote == null ? null : nonEvmQuote.fee);
            return;
        }
        BigDecimal fee = evmFee();
        if (fee == null) { toast(getString(R.string.sd_fee_loading)); return; }   // 费还没算出来就别弹确认

        confirmSheet(to, amt, fee);
    }

    /** 签发二次确认弹层 */
    private void confirmSheet(String to, BigDecimal amt, BigDecimal fee) {
        // A fresh sheet is built for each review. The sign handler captures to, amt and fee, so
        // those exact values go to signing.
        View v = LayoutInflater.from(this).inflate(R.layout.sheet_send_confirm, null);
        LinearLayout kv = v.findViewById(R.id.sc_kv);
        LinearLayout alertHost = v.findViewById(R.id.sc_alert_host);
        LinearLayout tipHost = v.findViewById(R.id.sc_tip_host);

        // 顶部警告
        View warnRow = LayoutInflater.from(this).inflate(R.layout.comp_alert, alertHost, false);
        Alerts.bind(warnRow, Alerts.WARN, getString(R.string.sd_confirm_warn));
        alertHost.addView(warnRow);

        // 详情行
        addKv(kv, getString(R.string.sd_confirm_to), to, true);
        // The chain id is shown only for EVM chains. Other chains show a dash in its place.
        addKv(kv, getString(R.string.sd_confirm_net), getString(R.string.sd_net_fmt, chain.name, evm ? String.valueOf(chain.id) : "—") , false);
        String fiat = fiatText(amt, false);
        addKv(kv, getString(R.string.sd_confirm_amt), coinText(amt) + " " + sym()
                + (fiat.isEmpty() ? "" : "\n" + getString(R.string.sd_fiat_fmt, fiatUnit(), uiFiat(amt))), false);
        // For non-EVM without a quote the fee is null and the fee row is left out.
        if (fee != null) {
            String feeFiat = fiatText(fee, true);
            // 非 EVM 用报价里的 feeText;EVM 显示原币费用
            String feeStr;
            if (!evm && nonEvmQuote != null) {
                feeStr = nonEvmQuote.feeText;
            } else {
                feeStr = coinText(fee) + " " + chain.symbol;
            }
            addKv(kv, getString(R.string.sd_confirm_fee), feeStr + (feeFiat.isEmpty() ? "" : "\n" + feeFiat), false);
        }
        // The pay-with row always shows the native option, matching the fixed row on the fee card.
        addKv(kv, getString(R.string.sd_confirm_pay), getString(R.string.sd_native), false);
        String note = edNote.getText().toString().trim();
        if (!note.isEmpty()) addKv(kv, getString(R.string.sd_confirm_note), note, false);
        // The EVM gas row shows the limit and the speed-adjusted gwei price, e.g. "65000 / 22.5
        // Gwei", followed by the node note on a second line.
        if (evm) {
            addKv(kv, getString(R.string.sd_confirm_gas), gasLimit + " / " + gasPriceGwei() + " Gwei\n" + getString(R.string.sd_gas_node), false);
        } else if (nonEvmQuote != null) {
            // 非 EVM 显示报价附带的说明
            if (nonEvmQuote.note != null && !nonEvmQuote.note.isEmpty()) {
                addKv(kv, getString(R.string.sd_confirm_gas), nonEvmQuote.note, false);
            }
        }

        // 底部提示
        View tipRow = LayoutInflater.from(this).inflate(R.layout.comp_alert, tipHost, false);
        // The wording of the bottom tip depends only on me.canSign().
        Alerts.bind(tipRow, Alerts.INFO,
                getString(me.canSign() ? R.string.sd_confirm_shop : R.string.sd_confirm_plain));
        tipHost.addView(tipRow);

        v.findViewById(R.id.sc_cancel).setOnClickListener(c -> closeSheet());
        v.findViewById(R.id.sc_sign).setOnClickListener(c -> {
            closeSheet();
            // Signing runs only after the sheet closes and the password check passes. A null fee
            // falls back to zero, and perform uses it for the logged fee text and the sponsorship
            // check.
            askPassword(() -> {
                if (!evm) performNonEvm(to, amt);
                else perform(to, amt, fee != null ? fee : BigDecimal.ZERO);
            });
        });

        Sheet.showView(this, v, true);
    }

    /**
     * 签发前输入密码：后台用 manager().verify() 校验，通过才执行 ok。
     * 本机没设过密码则直接放行。
     */
    private void askPassword(Runnable ok) {
        if (!WalletSession.get(this).hasPassword()) { ok.run(); return; }
        View v = LayoutInflater.from(this).inflate(R.layout.sheet_prompt, null);
        ((TextView) v.findViewById(R.id.sp_title)).setText(R.string.sd_pw_title);
        TextView hint = v.findViewById(R.id.sp_hint);
        hint.setText(R.string.sd_pw_hint);
        Ui.show(hint, true);
        final EditText input = v.findViewById(R.id.input_field);
        // Restricts input to digits shown as a masked numeric password.
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint(R.string.sec_pw_hint);
        final TextView action = v.findViewById(R.id.sp_action);
        action.setText(R.string.sd_pw_action);

        v.findViewById(R.id.sp_cancel).setOnClickListener(c -> closeSheet());
        action.setOnClickListener(c -> {
            final String pw = input.getText().toString();
            // Empty input is rejected before any background work starts.
            if (pw.isEmpty()) { toast(getString(R.string.sec_pw_hint)); return; }
            // Disabling the action stops a second verify thread while one runs. It is re-enabled
            // on both outcomes.
            action.setEnabled(false);
            action.setText(R.string.sd_verifying);
            new Thread(() -> {
                boolean good;
                // Verification runs off the UI thread. Returning normally means the password is
                // accepted.
                try { WalletSession.get(SendActivity.this).manager().verify(pw.toCharArray()); good = true; }
                catch (Exception e) { good = false; }   // 校验抛异常即视为密码错误
                final boolean fgood = good;
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    action.setEnabled(true);
                    action.setText(R.string.sd_pw_action);
                    if (fgood) {
                        closeSheet();
                        // ok runs on the UI thread after the prompt closes, so the signing paths
                        // can touch views directly when they start.
                        ok.run();
                    } else {
                        toast(getString(R.string.sd_pw_wrong));   // 密码错误只提示，弹层保留可重试
                    }
                });
            }).start();
        });
        Sheet.showView(this, v, true);
    }

    private void addKv(LinearLayout kv, String k, String val, boolean mono) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_kv, kv, false);
        ((TextView) row.findViewById(R.id.kv_k)).setText(k);
        TextView vv = row.findViewById(R.id.kv_v);
        vv.setText(val);
        // Monospace is used for the recipient address so its characters line up.
        if (mono) vv.setTypeface(android.graphics.Typeface.MONOSPACE);
        kv.addView(row);
    }

    // =====================================================
    // 签名与广播
    // =====================================================

    private String lastTo, lastAmountText, lastAmountNum, lastFeeText;   // 点签时记下,结果页 / 交易记录用;num = 不含币符的数量

    private void perform(String to, BigDecimal amount, BigDecimal fee) {
        // A missing private key stops the send before any recorded field or button state changes.
        BigInteger pk = WalletSession.get(this).getPrivateKeyFor(chain);
        if (pk == null) { toast(getString(R.string.sd_no_key)); return; }
        // These fields feed logTx and the result screen. They are set before the thread starts, so
        // the success and failure paths report the same text.
        lastTo = to;
        lastAmountText = coinText(amount) + " " + sym();
        lastAmountNum = coinText(amount);
        lastFeeText = fee == null ? null : coinText(fee) + " " + chain.symbol;
        // The button stays disabled while sending, which blocks a second submit until the callback
        // re-enables it.
        btnNext.setEnabled(false);
        btnNext.setText(R.string.sd_sending);

        // Native coin uses 18 decimals and a token uses its own decimals when the amount is scaled
        // to integer units.
        final int dec = token == null ? 18 : token.decimals;
        final String note = edNote.getText().toString().trim();   // 收款备注:广播前定格一份
        new Thread(() -> {
            String txHash = null, err = null;
            try {
                String from = WalletSession.get(this).getAddressFor(chain);
                // nonce：高级参数里填了就用填的，没填就从节点取
                String nonceStr = edNonce.getText().toString().trim();
                // new BigInteger throws on non-numeric nonce text, which the catch reports as a
                // failed send. The scaled value below drops any fraction: 1.5 with 6 decimals is
                // 1500000, and 0.0000001 with 6 decimals is 0.
                BigInteger nonce = !nonceStr.isEmpty() ? new BigInteger(nonceStr)
                        : RpcClient.hexToBigInt(RpcClient.getNonce(chain, from));
                // value = amount × 10^decimals
                BigInteger value = amount.multiply(BigDecimal.TEN.pow(dec)).toBigInteger();
                // gasPrice 跟费档
                BigInteger gp = adjustedGasPrice();

                // 原币转账 to=收款、value=金额、data=null；ERC-20 to=合约、value=0、data=transfer 调用数据。
                BigInteger txValue; byte[] data; String txTo;
                if (token == null) { txTo = to; txValue = value; data = null; }
                else { txTo = token.address; txValue = BigInteger.ZERO; data = WalletCrypto.fromHex(RpcClient.erc20TransferData(to, value)); }
                // The chain id, nonce, speed-adjusted gas price and the gasLimit field as it
                // stands at this moment all go into the signed transaction.
                byte[] raw = WalletCrypto.signEthTx(pk, chain.id, nonce, gp, gasLimit,
                        WalletCrypto.fromHex(txTo), txValue, data);

                // 广播
                txHash = RpcClient.sendRawTransaction(chain, "0x" + WalletCrypto.toHex(raw));

                // 代币转账若属于赞助额度，记一次已用
                if (token != null) {
                    // The sponsorship check runs after the broadcast, using the fee captured at
                    // confirm time.
                    if (GasPolicy.quote(this, chain, token, fee).sponsored) GasPolicy.consume(this, chain);
                }
            } catch (Exception e) {
                err = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            final String ftx = txHash, ferr = err;
            runOnUiThread(() -> {
                // 发送中离开了本页：已广播的这笔照样记下，记录不能丢
                if (isFinishing() && ferr == null) { store().setTxNote(ftx, note); logTx("pending", ftx, null, note); }
                // Once the broadcast has been recorded, a finishing activity skips all further UI
                // updates.
                if (isFinishing()) return;
                btnNext.setEnabled(true);
                btnNext.setText(R.string.sd_next);
                if (ferr != null) {
                    // Failures are logged with no hash and the error text as the reason.
                    logTx("failed", null, ferr, note);
                    showError(ferr);
                } else {
                    // 成功 → 备注按哈希存本机，记录为 pending
                    store().setTxNote(ftx, note);
                    logTx("pending", ftx, null, note);
                    showSuccess(ftx);
                }
            });
        }).start();
    }

    /** 非 EVM 签发：交给 NonEvmSender.send 构造、签名并广播，成功返回哈希。 */
    private void performNonEvm(String to, BigDecimal amount) {
        lastTo = to;
        lastAmountText = coinText(amount) + " " + sym();
        lastAmountNum = coinText(amount);
        // The recorded fee is the quote's text from confirm time, or none when there was no quote.
        lastFeeText = nonEvmQuote == null ? null : nonEvmQuote.feeText;
        btnNext.setEnabled(false);
        btnNext.setText(R.string.sd_sending);
        final String note = edNote.getText().toString().trim();   // 收款备注:广播前定格一份
        new Thread(() -> {
            String txHash = null, err = null;
            try {
                // NonEvmSender.send builds and prices its own transaction from the current speed.
                // No quote object is passed in.
                txHash = NonEvmSender.send(this, chain, to, amount, speed);
            } catch (Exception e) {
                err = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            final String ftx = txHash, ferr = err;
            runOnUiThread(() -> {
                // 发送中离开了本页：已广播的这笔照样记下，记录不能丢
                if (isFinishing() && ferr == null) { store().setTxNote(ftx, note); logTx("pending", ftx, null, note); }
                if (isFinishing()) return;
                btnNext.setEnabled(true);
                btnNext.setText(R.string.sd_next);
                if (ferr != null) {
                    logTx("failed", null, ferr, note);
                    showError(ferr);
                } else {
                    store().setTxNote(ftx, note);
                    logTx("pending", ftx, null, note);
                    showSuccess(ftx);
                }
            });
        }).start();
    }

    /** 写一条交易记录到 TxStore(含失败原因)。包在 try 里，记录失败不影响主流程。 */
    private void logTx(String status, String hash, String failReason, String note) {
        try {
            TxStore.Tx tx = new TxStore.Tx();
            tx.type = "send";
            tx.chainId = chain.id;
            tx.chainKey = Chains.key(chain);
            tx.sym = sym();
            // Null values are stored as empty strings, so every text field written here is
            // non-null.
            tx.amount = lastAmountNum == null ? "" : lastAmountNum;
            tx.hash = hash == null ? "" : hash;
            tx.peer = lastTo == null ? "" : lastTo;
            tx.fee = lastFeeText == null ? "" : lastFeeText;
            tx.note = note == null ? "" : note;
            tx.reason = failReason == null ? "" : failReason;
            tx.status = status;
            TxStore.add(this, tx);
        } catch (Throwable ignore) {}
    }

    /** 成功 → 结果页(ok 态)。 */
    private void showSuccess(String txHash) {
        Intent i = new Intent(this, ResultActivity.class);
        i.putExtra("ok", true);
        i.putExtra("chainId", chain.id);
        i.putExtra("hash", txHash == null ? "" : txHash);
        i.putExtra("amount", lastAmountText);
        i.putExtra("peer", lastTo);
        i.putExtra("fee", lastFeeText);
        // A missing or empty hash still counts as success, with an extra message passed to the
        // result screen.
        if (txHash == null || txHash.isEmpty()) i.putExtra("msg", getString(R.string.sd_sent_nohash));
        Ui.push(this, i);
        finish();   // 成功即离开发送页
    }

    /** 失败 → 结果页(失败态),发送页保留可改。 */
    private void showError(String reason) {
        String r = reason;
        // Errors that mention insufficient funds, in any letter case, are wrapped in a localized
        // message that still includes the original text.
        if (r != null && r.toLowerCase().contains("insufficient funds"))
            r = getString(R.string.sd_insufficient, r);
        Intent i = new Intent(this, ResultActivity.class);
        i.putExtra("ok", false);
        i.putExtra("chainId", chain.id);
        i.putExtra("reason", r);
        i.putExtra("amount", lastAmountText);
        i.putExtra("peer", lastTo);
        i.putExtra("fee", lastFeeText);
        // There is no finish here, so going back returns to the filled-in form.
        Ui.push(this, i);
    }

    // =====================================================
    // 工具
    // =====================================================

    private WalletStore store() { return WalletSession.get(this).store(); }

    private String sym() { return token == null ? chain.symbol : token.symbol; }

    /** 解析金额;空串 / 非数字返回 null。 */
    private BigDecimal amount() {
        String s = edAmount.getText().toString().trim();
        if (s.isEmpty()) return null;
        // BigDecimal also accepts forms such as "1e3" and "-2". Negative values are screened out
        // by callers through signum.
        try { return new BigDecimal(s); } catch (Exception e) { return null; }
    }

    /** 数量转文本:截到 8 位小数并去掉末尾 0。 */
    private static String coinText(BigDecimal n) {
        if (n == null) return "0";
        // RoundingMode.DOWN truncates, so 0.123456789 becomes 0.12345678.
        BigDecimal s = n.setScale(8, RoundingMode.DOWN).stripTrailingZeros();
        // Example: 100 becomes 1E+2 with scale -2 after stripping. Resetting the scale to 0 makes
        // it print as "100".
        if (s.scale() < 0) s = s.setScale(0);   // 别给整数添科学计数
        return s.toPlainString();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /** TextWatcher 简化:只需实现 afterTextChanged。 */
    private abstract static class SimpleWatcher implements TextWatcher {
        /**
         * The empty before and during callbacks leave only afterTextChanged for each anonymous
         * watcher to supply.
         */
        @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
        @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
    }
}
