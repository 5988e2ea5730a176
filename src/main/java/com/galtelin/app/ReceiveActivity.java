/*
 * Shows one chain's receive address as text and as a QR code of a payment link. The user can
 * switch chain, copy the address or save the QR as a PNG. The starting chain comes from the intent
 * extra, falling back to the session's current chain. render reads the address for the current
 * chain field and rebuilds the link. pickChain sets that field and calls render again, and copy
 * and saveQr use the address and uri that render stored. A blank address shows the empty view
 * instead of the body.
 */
package com.galtelin.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 收款码. Pick a network and show its receive address with a payment QR.
 */
public class ReceiveActivity extends BaseActivity {

    /** Intent extra for the chain whose address should be shown first. */
    public static final String EXTRA_CHAIN = "chainId";

    private Chain chain;

    private String address;
    private String uri;

    private LinearLayout body;
    private LinearLayout empty;
    private LinearLayout alertHost;
    private ImageView qr;
    private TextView chainVal;
    private TextView addrLabel;
    private TextView addrView;
    private TextView qrNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive);

        // The session's chain id is passed as the getLongExtra default, so without EXTRA_CHAIN the
        // session's current chain is shown.
        chain = Chains.byId(getIntent().getLongExtra(EXTRA_CHAIN,
            WalletSession.get(this).getChain().id));

        View head = findViewById(R.id.rc_head);
        TextView title = head.findViewById(R.id.ph_title);
        title.setText(R.string.rc_title);
        head.findViewById(R.id.ph_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { Ui.pop(ReceiveActivity.this); }
        });

        body = findViewById(R.id.rc_body);
        empty = findViewById(R.id.rc_empty);
        alertHost = findViewById(R.id.rc_alert_host);
        chainVal = findViewById(R.id.rc_chain_val);
        addrLabel = findViewById(R.id.rc_addr_label);
        addrView = findViewById(R.id.rc_addr);
        qrNote = findViewById(R.id.rc_qr_note);
        qr = findViewById(R.id.rc_qr);

        findViewById(R.id.rc_chain_row).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pickChain(); }
        });
        findViewById(R.id.rc_copy).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                copy(address, getString(R.string.rc_copied));
            }
        });
        findViewById(R.id.rc_save).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { saveQr(); }
        });

        render();
    }

    /** Redraw for the current chain's address. */
    private void render() {
        address = WalletSession.get(this).getAddressFor(chain);
        // payUri returns an empty string for a null or blank address, so uri is never null after
        // this line.
        uri = payUri(chain, address);

        // Blank addresses count as missing, the same test payUri applies.
        boolean has = address != null && !address.trim().isEmpty();
        Ui.show(body, has);
        Ui.show(empty, !has);
        // Set before the early return so the network row shows the selected chain even when the
        // empty view is displayed.
        chainVal.setText(chain.name + " · " + chain.symbol);

        if (!has) return;

        addrLabel.setText(getString(R.string.rc_addr_fmt, chain.name));
        addrView.setText(address);
        qrNote.setText(uriScheme(chain) + " · " + getString(R.string.rc_scan_note));

        Bitmap bm = QrUtil.encode(uri, 560);
        // When encoding gives no bitmap, the image is cleared and the note set just above is
        // replaced with an error text.
        if (bm != null) {
            qr.setImageBitmap(bm);
        } else {
            qr.setImageDrawable(null);
            qrNote.setText("二维码生成失败：支付链接为空");
        }

        // render runs again after each chain pick, so the host is emptied first or the alerts
        // would pile up.
        alertHost.removeAllViews();
        alertHost.addView(alertView(getString(R.string.rc_same_net)));
    }

    // Chain ids: 100000001 Bitcoin, 100000003 Tron, 100000002 Solana; anything else is EVM.
    private String uriScheme(Chain c) {
        // Only labels the QR note; the link itself comes from payUri, and for EVM chains the label
        // is EIP-681 rather than a scheme.
        if (c.id == 100000001L) return "bitcoin:";
        if (c.id == 100000003L) return "tron:";
        if (c.id == 100000002L) return "solana:";
        return "EIP-681";
    }

    private void pickChain() {
        View sheet = getLayoutInflater().inflate(R.layout.sheet_choice, null);
        ((TextView) sheet.findViewById(R.id.choice_title)).setText(R.string.rc_network);
        LinearLayout list = sheet.findViewById(R.id.choice_list);
        for (final Chain c : Chains.all()) {
            // Chains rejected by RemoteConfig.chainOn are left out of the list.
            if (!RemoteConfig.chainOn(Chains.key(c))) continue;
            View row = getLayoutInflater().inflate(R.layout.item_row, list, false);
            ((TextView) row.findViewById(R.id.row_title)).setText(c.name);
            TextView sub = row.findViewById(R.id.row_sub);
            sub.setText(c.symbol);
            sub.setVisibility(View.VISIBLE);
            ImageView chev = row.findViewById(R.id.row_chev);
            // INVISIBLE rather than GONE keeps the check's space, so every row lines up whether it
            // is selected or not.
            chev.setVisibility(c.id == chain.id ? View.VISIBLE : View.INVISIBLE);
            chev.setImageResource(R.drawable.ic_tp_check);
            Ui.tint(chev, getResources().getColor(R.color.brand));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Selecting a row changes the chain field, closes the sheet and redraws with
                    // that chain's address.
                    chain = c;
                    if (Sheet.last != null) Sheet.last.dismiss();
                    render();
                }
            });
            list.addView(row);
        }
        sheet.findViewById(R.id.choice_cancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (Sheet.last != null) Sheet.last.dismiss(); }
        });
        Sheet.showView(this, sheet, true);
    }

    private void copy(String text, String toast) {
        // Does nothing for a null address; the toast appears only when a clipboard service is
        // returned.
        if (text == null) return;
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("bt", text));
            Tip.show(this, toast);
        }
    }

    /** Save the current payment QR as a PNG in the app's picture directory. */
    private void saveQr() {
        // A blank but non-null address passes this check, and its empty uri then goes to
        // QrUtil.encode.
        if (address == null) return;
        Bitmap bm = QrUtil.encode(uri, 900);
        if (bm == null) {
            Tip.show(this, "二维码生成失败，没有可保存的内容");
            return;
        }
        try {
            File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // Falls back to internal app storage when external app storage is unavailable.
            if (dir == null) dir = getFilesDir();
            // Uses the chain key and at most the first eight address characters, e.g. address
            // 0x12ab34cd56 on chain key k gives receive-k-0x12ab34.png.
            String name = "receive-" + Chains.key(chain) + "-"
                + address.substring(0, Math.min(8, address.length())) + ".png";
            File out = new File(dir, name);
            FileOutputStream fos = new FileOutputStream(out);
            try {
                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                // Closed even if compress throws, in which case the outer catch shows the failure
                // message.
                fos.close();
            }
            Tip.show(this, getString(R.string.rc_saved, out.getAbsolutePath()));
        } catch (Exception e) {
            Tip.show(this, getString(R.string.rc_save_failed,
                e.getMessage() == null ? e.toString() : e.getMessage()));
        }
    }

    /** BIP-21 for Bitcoin, EIP-681 for EVM, scheme-prefix for others. */
    static String payUri(Chain c, String addr) {
        if (addr == null || addr.trim().isEmpty()) return "";
        if (c.id == 100000001L) return "bitcoin:" + addr;
        if (c.id == 100000003L) return "tron:" + addr;
        if (c.id == 100000002L) return "solana:" + addr;
        // EVM links put the chain id after @, e.g. address 0xabc on chain id 137 gives
        // ethereum:0xabc@137.
        return "ethereum:" + addr + "@" + c.id;
    }

    private View alertView(String text) {
        // Inflated without a parent, so render's addView gives it default layout parameters from
        // alertHost.
        View a = getLayoutInflater().inflate(R.layout.comp_alert, null);
        a.setBackgroundResource(R.drawable.bg_alert_info);
        ImageView ic = a.findViewById(R.id.alert_icon);
        ic.setImageResource(R.drawable.ic_tp_info);
        Ui.tint(ic, getResources().getColor(R.color.brand));
        ((TextView) a.findViewById(R.id.alert_text)).setText(text);
        return a;
    }
}
