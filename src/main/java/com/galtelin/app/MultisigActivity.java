/*
 * A screen that lists multisig proposals from MultisigRepo and lets the user create one, sign it
 * with a chosen wallet, check the collected signatures and copy the exported JSON once the
 * threshold is met. onBuild fills the row list from the repository. Create, sign and delete each
 * end by clearing rows, calling onBuild again and render(), so the list follows the stored state.
 * Amounts are kept as integer strings in units of 10^-18 of the chain symbol, divided or
 * multiplied by 1e18 for display and input.
 */
package com.galtelin.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/** Multi-sig: build/list proposals, sign with the user's wallets, verify + export. */
public class MultisigActivity extends RowsActivity {

    /**
     * Each proposal row shows its amount truncated to 6 decimals, so "1234567890000000000" shows
     * as 1.234567. It also shows signedCount/m, turning green with a check mark once ready()
     * holds. Tapping a row opens its detail dialog, and the action button starts a new proposal.
     */
    @Override
    protected void onBuild(List<Row> rows) {
        setTitle(I18n.t(this, "ms.title"));
        setSubtitle("真签名 + 真验证；达到阈值后导出提案包，由多签合约执行");
        for (final MultisigRepo.Proposal p : MultisigRepo.all()) {
            Chain c = p.chain();
            String amt = new BigDecimal(p.value).divide(new BigDecimal("1e18"), 6, RoundingMode.DOWN)
                    .stripTrailingZeros().toPlainString();
            rows.add(new Row(p.title, c.name + " · " + amt + " " + c.symbol + " → " + shortAddr(p.to))
                    .value(p.signedCount() + "/" + p.m + (p.ready() ? " ✓" : ""))
                    .color(getResources().getColor(p.ready() ? R.color.ok_green : R.color.risk_mid))
                    .click(new Runnable() { public void run() { open(p); } }));
        }
        setAction(I18n.t(this, "ms.new"), new Runnable() { public void run() { newProposal(); } });
        setEmptyText("还没有提案。新建一个，然后用不同钱包依次签名。");
    }

    /**
     * Null and strings shorter than 12 characters come back unchanged; a 42-character 0x address
     * becomes its first 6 and last 4 characters around an ellipsis.
     */
    private static String shortAddr(String a) {
        if (a == null || a.length() < 12) return a;
        return a.substring(0, 6) + "…" + a.substring(a.length() - 4);
    }

    /**
     * Builds a summary with the amount to 8 decimals (finer than the 6 in the list), call data cut
     * to its first 40 characters and the first 18 characters of the proposal hash. Each stored
     * signature is re-verified with MultisigRepo.verify every time the dialog opens, so the marks
     * reflect verification at display time.
     */
    private void open(final MultisigRepo.Proposal p) {
        StringBuilder msg = new StringBuilder();
        msg.append("网络：").append(p.chain().name).append("\n");
        msg.append("收款：").append(p.to).append("\n");
        msg.append("金额：").append(new BigDecimal(p.value).divide(new BigDecimal("1e18"), 8, RoundingMode.DOWN)
                .stripTrailingZeros().toPlainString()).append(" ").append(p.chain().symbol).append("\n");
        if (p.data != null && !p.data.isEmpty())
            msg.append("调用数据：").append(p.data.substring(0, Math.min(40, p.data.length()))).append("…\n");
        msg.append("阈值：").append(p.m).append("/").append(p.n).append("\n");
        msg.append("提案哈希：").append(p.hashHex().substring(0, 18)).append("…\n\n");
        msg.append("签名：\n");
        if (p.signatures.isEmpty()) msg.append("（还没有人签）\n");
        for (MultisigRepo.Signature s : p.signatures) {
            boolean ok = MultisigRepo.verify(p, s);
            msg.append("· ").append(s.signerName).append(" ").append(shortAddr(s.address))
               .append(ok ? "  ✓ 校验通过" : "  ✗ 校验失败").append("\n");
        }
        msg.append("\n达到 ").append(p.m).append(" 个有效签名后可导出提案包。");

        new AlertDialog.Builder(this)
            .setTitle(p.title)
            .setMessage(msg.toString())
            .setNegativeButton("关闭", null)
            .setNeutralButton(p.ready() ? "导出" : "签名", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // The neutral button's label was chosen from ready() when the dialog was
                    // built; ready() is checked again on click to pick export or sign.
                    if (p.ready()) export(p); else sign(p);
                }
            })
            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // Removes the proposal by id and rebuilds the list, straight from the dialog's
                    // delete button.
                    MultisigRepo.delete(MultisigActivity.this, p.id);
                    rows.clear(); onBuild(rows); render();
                }
            })
            .show();
    }

    private void sign(final MultisigRepo.Proposal p) {
        // Offers every session wallet, labelling those where canSign() is false instead of hiding
        // them, so the tapped index maps directly into the same list. Errors from
        // MultisigRepo.sign are caught and shown as a toast, with a fallback text when the
        // exception has no message.
        final List<WalletProfile> all = WalletSession.get(this).wallets();
        String[] names = new String[all.size()];
        for (int i = 0; i < all.size(); i++) {
            WalletProfile w = all.get(i);
            names[i] = w.name + " · " + w.typeLabel() + (w.canSign() ? "" : "（不可签名）");
        }
        new AlertDialog.Builder(this).setTitle("用哪个钱包签名").setItems(names,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int idx) {
                    try {
                        WalletProfile w = all.get(idx);
                        // MultisigRepo.sign returns the signer's address, shown shortened before
                        // the list is rebuilt with the new count.
                        String from = MultisigRepo.sign(MultisigActivity.this, p, w);
                        toast("已签名：" + shortAddr(from));
                        rows.clear(); onBuild(rows); render();
                    } catch (Exception e) {
                        toast(e.getMessage() == null ? "签名失败" : e.getMessage());
                    }
                }
            }).show();
    }

    private void export(MultisigRepo.Proposal p) {
        // The export text is built once, and the same string is both shown and copied. The
        // clipboard service is null-checked, but the confirmation toast appears either way.
        final String json = MultisigRepo.export(p);
        new AlertDialog.Builder(this).setTitle("提案包（JSON）").setMessage(json)
            .setNegativeButton("关闭", null)
            .setPositiveButton("复制", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("multisig", json));
                    toast("已复制");
                }
            }).show();
    }

    private void newProposal() {
        // Converts 16dp to pixels via screen density; the vertical padding is half of that.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(pad, pad / 2, pad, pad / 2);
        final EditText edTitle = field(wrap, "提案名称（可空）", InputType.TYPE_CLASS_TEXT);
        final EditText edTo = field(wrap, "收款地址 0x…", InputType.TYPE_CLASS_TEXT);
        // The amount is entered in the symbol of the session's current chain, which is also the
        // chain the proposal is created on.
        final EditText edValue = field(wrap, "金额（" + WalletSession.get(this).getChain().symbol + "）",
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        final EditText edData = field(wrap, "调用数据 0x…（可空）", InputType.TYPE_CLASS_TEXT);
        final EditText edMN = field(wrap, "阈值 m/n，例如 2/3", InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this).setTitle(I18n.t(this, "ms.new")).setView(wrap)
            .setNegativeButton("取消", null)
            .setPositiveButton("创建", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    try {
                        // Threshold text "2/3" gives m=2, n=3, and a bare "2" gives m=n=2.
                        // Non-numeric parts throw NumberFormatException, which is caught below and
                        // shown as a toast.
                        String[] mn = edMN.getText().toString().trim().split("/");
                        int m = Integer.parseInt(mn[0].trim());
                        int n = mn.length > 1 ? Integer.parseInt(mn[1].trim()) : m;
                        // Converts the decimal amount to an integer string by multiplying by 1e18
                        // and dropping any remaining fraction, so "0.25" becomes
                        // "250000000000000000". An empty field gives "0".
                        String value = edValue.getText().toString().trim().isEmpty() ? "0"
                            : new BigDecimal(edValue.getText().toString().trim())
                                .multiply(new BigDecimal("1e18")).toBigInteger().toString();
                        // The address and data are trimmed, but the title is passed as typed. Any
                        // exception from create is reported by its message or a generic text, and
                        // the dialog closes either way.
                        MultisigRepo.Proposal p = MultisigRepo.create(MultisigActivity.this,
                            edTitle.getText().toString(), WalletSession.get(MultisigActivity.this).getChain(),
                            edTo.getText().toString().trim(), value,
                            edData.getText().toString().trim(), m, n);
                        toast("已创建：" + p.title);
                        rows.clear(); onBuild(rows); render();
                    } catch (Exception e) {
                        toast(e.getMessage() == null ? "参数不正确" : e.getMessage());
                    }
                }
            }).show();
    }

    /**
     * Appends a full-width EditText with an 8dp bottom margin to wrap and returns it so the caller
     * can read its text later.
     */
    private EditText field(LinearLayout wrap, String hint, int type) {
        EditText et = new EditText(this); et.setHint(hint); et.setInputType(type);
        et.setTextSize(13f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = (int) (8 * getResources().getDisplayMetrics().density);
        et.setLayoutParams(lp);
        wrap.addView(et);
        return et;
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
