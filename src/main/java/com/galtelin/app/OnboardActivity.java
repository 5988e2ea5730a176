package com.galtelin.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 创建 / 导入 / 观察钱包。
 * extra "step"：无 = 创建（词数、类型、名称 → 抄写助记词 → 校验），"import" = 助记词 / 私钥 / Keystore，
 * "watch" = 观察地址。extra "add"（钱包管理进入）= 直接加进已解锁的保险库，不再设置支付密码；
 * 否则交给 PasswordActivity「设置」模式落盘。
 */
public class OnboardActivity extends BaseActivity {

    private static final int[] WORDS = {12, 15, 18, 21, 24};
    private static final String[] TYPE_LABELS = {"身份钱包", "单网络钱包", "多签钱包 2/3"};
    private static final String[] TYPES = {WalletProfile.T_IDENTITY, WalletProfile.T_SINGLE, WalletProfile.T_MULTISIG};
    private static final String[] METHODS = {"助记词", "私钥", "Keystore"};

    private WalletSession session;
    private boolean add;
    /** 入口步骤：create / import / watch；stage 为当前所在步骤（create 另有 backup / verify）。 */
    private String entry;
    private String stage;

    private TextView title;
    private LinearLayout body;
    private Button primary, secondary;
    private TextView err;

    private int words = 12, type = 0, method = 0;
    private EditText edName, edMain, edExtra;
    private final List<Integer> checkAt = new ArrayList<>();
    private final List<EditText> checkFields = new ArrayList<>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_onboard);
        session = WalletSession.get(this);
        add = getIntent().getBooleanExtra("add", false);
        entry = getIntent().getStringExtra("step");
        if (entry == null) entry = "create";
        title = findViewById(R.id.ob_title);
        body = findViewById(R.id.ob_body);
        primary = findViewById(R.id.ob_primary);
        secondary = findViewById(R.id.ob_secondary);
        findViewById(R.id.ob_back).setOnClickListener(v -> onBackPressed());
        primary.setOnClickListener(v -> next());
        secondary.setOnClickListener(v -> show("watch"));
        show(entry);
    }

    /** 按步骤重建内容区。 */
    private void show(String s) {
        stage = s;
        body.removeAllViews();
        err = null;
        Ui.show(secondary, false);
        primary.setEnabled(true);
        switch (s) {
            case "create":
                title.setText("创建钱包");
                edName = input("钱包名称（可选）", InputType.TYPE_CLASS_TEXT);
                label("助记词词数");
                String[] w = new String[WORDS.length];
                for (int i = 0; i < w.length; i++) w[i] = String.valueOf(WORDS[i]);
                chips(w, indexOf(WORDS, words), i -> words = WORDS[i]);
                label("钱包类型");
                chips(TYPE_LABELS, type, i -> type = i);
                note("身份钱包：一套助记词管理全部网络；单网络钱包：只用于当前网络；多签钱包：2/3 签名的提案钱包。");
                primary.setText("下一步");
                break;
            case "backup":
                title.setText("备份助记词");
                note(getString(R.string.au_note));
                String[] list = session.getTempMnemonic().split(" ");
                LinearLayout row = null;
                for (int i = 0; i < list.length; i++) {
                    if (i % 3 == 0) { row = new LinearLayout(this); body.addView(row); }
                    TextView t = text((i + 1) + ". " + list[i], 14, R.color.text);
                    row.addView(t, new LinearLayout.LayoutParams(0, -2, 1f));
                }
                primary.setText("我已抄写，下一步");
                break;
            case "verify":
                title.setText("确认助记词");
                note("按序号填写对应的助记词，确认已正确抄写");
                int n = session.getTempMnemonic().split(" ").length;
                List<Integer> all = new ArrayList<>();
                for (int i = 0; i < n; i++) all.add(i);
                Collections.shuffle(all);
                checkAt.clear();
                checkAt.addAll(all.subList(0, 3));
                Collections.sort(checkAt);
                checkFields.clear();
                for (int i : checkAt) checkFields.add(input("第 " + (i + 1) + " 个单词", InputType.TYPE_CLASS_TEXT));
                primary.setText("确认");
                break;
            case "import":
                title.setText("导入钱包");
                chips(METHODS, method, i -> { method = i; show("import"); });
                if (method == 0) {
                    edMain = input("输入助记词，单词之间用空格分隔", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    edExtra = input("BIP39 密码（可选）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else if (method == 1) {
                    edMain = input("输入私钥（64 位十六进制）", InputType.TYPE_CLASS_TEXT);
                    edExtra = null;
                } else {
                    edMain = input("粘贴 Keystore 文件内容（JSON）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    edExtra = input("Keystore 密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                edName = input("钱包名称（可选）", InputType.TYPE_CLASS_TEXT);
                primary.setText("导入");
                secondary.setText("添加观察钱包");
                Ui.show(secondary, true);
                break;
            default:
                stage = "watch";
                title.setText("观察钱包");
                note("只读地址：可查看资产与记录，不能签名转账");
                edMain = input("输入地址（EVM / BTC / TRON / Solana）", InputType.TYPE_CLASS_TEXT);
                edName = input("钱包名称（可选）", InputType.TYPE_CLASS_TEXT);
                primary.setText("添加");
                break;
        }
        err = text("", 13, R.color.risk_high);
        body.addView(err);
    }

    private void next() {
        err.setText("");
        switch (stage) {
            case "create":
                session.setTempName(edName.getText().toString());
                session.setTempType(TYPES[type]);
                session.setTempPassphrase("");
                session.prepareCreate(words);
                show("backup");
                break;
            case "backup":
                show("verify");
                break;
            case "verify":
                String[] list = session.getTempMnemonic().split(" ");
                for (int i = 0; i < checkAt.size(); i++) {
                    String typed = checkFields.get(i).getText().toString().trim().toLowerCase(Locale.US);
                    if (!typed.equals(list[checkAt.get(i)])) { err.setText("助记词不一致，请对照抄写内容重试"); return; }
                }
                if (TYPES[type].equals(WalletProfile.T_MULTISIG) && add) commit(session.newMultisigProfile(2, 3));
                else finishTemp();
                break;
            case "import":
                if (method == 0) importMnemonic();
                else if (method == 1) importKey();
                else importKeystore();
                break;
            default:
                importWatch();
                break;
        }
    }

    private void importMnemonic() {
        try {
            session.setTempMnemonic(edMain.getText().toString().trim().toLowerCase(Locale.US));
        } catch (IllegalArgumentException e) {
            err.setText(e.getMessage());
            return;
        }
        session.setTempPassphrase(edExtra.getText().toString());
        session.setTempName(edName.getText().toString());
        session.setTempType(WalletProfile.T_IDENTITY);
        finishTemp();
    }

    private void importKey() {
        String hex = edMain.getText().toString().trim();
        if (hex.startsWith("0x") || hex.startsWith("0X")) hex = hex.substring(2);
        if (!hex.matches("[0-9a-fA-F]{64}") || new BigInteger(hex, 16).signum() == 0) {
            err.setText("私钥格式不正确");
            return;
        }
        WalletProfile p = profile(WalletProfile.S_PRIVATEKEY);
        p.privKeyHex = hex.toLowerCase(Locale.US);
        commit(p);
    }

    /** scrypt 很重，放到工作线程解密。 */
    private void importKeystore() {
        final String json = edMain.getText().toString().trim();
        final String pw = edExtra.getText().toString();
        primary.setEnabled(false);
        err.setText("正在解密…");
        new Thread(() -> {
            String msg = null;
            BigInteger k = null;
            try {
                k = KeystoreImporter.decrypt(json, pw);
            } catch (KeystoreImporter.BadKeystore e) {
                msg = e.getMessage();
            } catch (org.json.JSONException e) {
                msg = "不是有效的 Keystore 文件";
            } catch (Exception e) {
                msg = "Keystore 解析失败：" + e;
            }
            final String m = msg;
            final BigInteger key = k;
            runOnUiThread(() -> {
                primary.setEnabled(true);
                if (m != null) { err.setText(m); return; }
                err.setText("");
                WalletProfile p = profile(WalletProfile.S_KEYSTORE);
                p.privKeyHex = String.format("%064x", key);
                commit(p);
            });
        }).start();
    }

    private void importWatch() {
        String a = edMain.getText().toString().trim();
        boolean ok = false;
        for (String key : new String[]{Multichain.KEY_EVM, Multichain.KEY_BTC, Multichain.KEY_TRON, Multichain.KEY_SOL}) {
            ok |= Multichain.isValidAddress(key, a);
        }
        if (!ok) { err.setText("地址格式不正确"); return; }
        WalletProfile p = profile(WalletProfile.S_WATCH);
        p.type = WalletProfile.T_WATCH;
        p.watchAddress = a;
        commit(p);
    }

    private WalletProfile profile(String source) {
        WalletProfile p = new WalletProfile();
        p.source = source;
        String name = edName.getText().toString().trim();
        int n = session.manager().count();
        p.name = !name.isEmpty() ? name : (n == 0 ? "主钱包" : "钱包 " + (n + 1));
        p.backedUp = true;
        return p;
    }

    /** 暂存助记词已就绪：新增直接落盘，首次则去设置支付密码。 */
    private void finishTemp() {
        if (add) save(() -> session.commitTemp(null));
        else toPassword();
    }

    /** 非助记词钱包（私钥 / Keystore / 观察 / 多签）：新增直接落盘，首次暂存后去设置支付密码。 */
    private void commit(WalletProfile p) {
        if (add) { save(() -> session.commitProfile(p, null)); return; }
        // 设置密码时暂存助记词优先落盘：先丢掉此前创建流程留下的暂存（本机此时还没有钱包）
        if (!session.hasWallet()) session.wipe();
        session.setPendingProfile(p);
        toPassword();
    }

    private void toPassword() {
        Ui.push(this, new Intent(this, PasswordActivity.class).putExtra("mode", "set"));
    }

    private interface Job { void run() throws Exception; }

    /** 加密落盘在工作线程里做，成功后回主界面。 */
    private void save(final Job job) {
        primary.setEnabled(false);
        new Thread(() -> {
            String msg = null;
            try { job.run(); }
            catch (Exception e) { msg = "保存失败：" + (e.getMessage() == null ? e.toString() : e.getMessage()); }
            final String m = msg;
            runOnUiThread(() -> {
                primary.setEnabled(true);
                if (m != null) { err.setText(m); return; }
                Intent i = new Intent(this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            });
        }).start();
    }

    /** 首次创建/导入完成后主界面叠在上面；从主界面退出回到这里时不再停留。 */
    @Override
    protected void onResume() {
        super.onResume();
        if (!add && session.hasWallet()) finish();
    }

    @Override
    public void onBackPressed() {
        // 创建流程内逐步后退；导入页转到观察页时退回导入页。
        if ("backup".equals(stage)) show("create");
        else if ("verify".equals(stage)) show("backup");
        else if ("watch".equals(stage) && "import".equals(entry)) show("import");
        else super.onBackPressed();
    }

    /* ---- 手搭控件 ---- */

    private interface Pick { void on(int index); }

    private TextView text(String s, int sp, int colorRes) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(getResources().getColor(colorRes));
        t.setPadding(0, Ui.dpInt(this, R.dimen.sp1), 0, Ui.dpInt(this, R.dimen.sp1));
        return t;
    }

    private void label(String s) {
        TextView t = text(s, 13, R.color.text_2);
        t.setPadding(0, Ui.dpInt(this, R.dimen.sp3), 0, Ui.dpInt(this, R.dimen.sp1));
        body.addView(t);
    }

    private void note(String s) { body.addView(text(s, 12, R.color.text_3)); }

    private EditText input(String hint, int type) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setInputType(type);
        e.setTextSize(15);
        e.setTextColor(getResources().getColor(R.color.text));
        body.addView(e, new LinearLayout.LayoutParams(-1, -2));
        return e;
    }

    /** 一排可选项，选中项高亮；点按后重新高亮并回调。 */
    private void chips(String[] labels, int selected, final Pick cb) {
        final LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int gap = Ui.dpInt(this, R.dimen.sp1);
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            TextView c = text(labels[i], 13, R.color.text);
            c.setGravity(Gravity.CENTER);
            c.setOnClickListener(v -> { mark(row, idx); cb.on(idx); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
            lp.rightMargin = gap;
            row.addView(c, lp);
        }
        mark(row, selected);
        body.addView(row);
    }

    private void mark(LinearLayout row, int on) {
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView c = (TextView) row.getChildAt(i);
            c.setBackgroundResource(i == on ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            c.setTextColor(getResources().getColor(i == on ? R.color.tp_white : R.color.text));
        }
    }

    private static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return 0;
    }
}
