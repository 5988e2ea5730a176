/*
 * Lists the DApp sites stored by DappPermissions and lets the user revoke one site or all of them
 * after a confirmation dialog. render rebuilds every row from DappPermissions.sites on create, on
 * each resume and after each disconnect, so the screen holds no copy of the list between renders.
 * A disconnect-all action is added to the shared header at runtime and is visible only while at
 * least one site exists.
 */
package com.galtelin.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 已连接网站：列出已授权的 DApp 站点，可逐个或全部断开。
 *
 * <p>列表从 {@link DappPermissions#sites} 读取，断开后重新渲染。
 */
public class ConnectedSitesActivity extends BaseActivity {

    private LinearLayout list, empty;
    private TextView action;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_connected_sites);

        list  = findViewById(R.id.cs_list);
        empty = findViewById(R.id.cs_empty);

        View head = findViewById(R.id.cs_head);
        ((TextView) head.findViewById(R.id.ph_title)).setText(R.string.cs_title);
        head.findViewById(R.id.ph_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { Ui.pop(ConnectedSitesActivity.this); }
        });

        // 标题栏右侧的「全部断开」
        action = new TextView(this);
        action.setText(R.string.cs_disconnect_all);
        action.setTextAppearance(this, R.style.Text_Caption_Strong);
        action.setTextColor(getResources().getColor(R.color.risk_high));
        int pad = Ui.dpInt(this, R.dimen.sp2), pv = Ui.dpInt(this, R.dimen.sp1);
        action.setPadding(pad, pv, pad, pv);
        action.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { confirmAll(); }
        });
        ((LinearLayout) head.findViewById(R.id.ph_action)).addView(action);

        render();
    }

    @Override protected void onResume() {
        super.onResume();
        render(); // 回到本页时授权可能已变化
    }

    /**
     * The list, the empty placeholder and the header action are toggled together from one
     * emptiness check, and the old rows are cleared before rebuilding.
     */
    private void render() {
        List<DappPermissions.Site> sites = DappPermissions.sites(this);
        boolean has = !sites.isEmpty();
        Ui.show(list, has);
        Ui.show(empty, !has);
        Ui.show(action, has);
        list.removeAllViews();

        // The timestamp pattern uses the device's default locale and minute precision; the
        // formatter is created afresh on each render.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        for (final DappPermissions.Site s : sites) {
            // Each site gets one inflated row followed by a divider; the subtitle combines the
            // chain name, looked up by the stored chain id, with the connection time.
            View v = getLayoutInflater().inflate(R.layout.item_site, list, false);
            ((TextView) v.findViewById(R.id.site_origin)).setText(s.host());
            // A zero or negative timestamp shows a dash instead of a date near the epoch.
            String when = s.connectedAt <= 0 ? "—" : df.format(new Date(s.connectedAt));
            ((TextView) v.findViewById(R.id.site_sub))
                    .setText(Chains.byId(s.chainId).name + " · " + when);
            Ui.tint(v.findViewById(R.id.site_icon), getResources().getColor(R.color.brand));
            v.findViewById(R.id.site_disconnect).setOnClickListener(new View.OnClickListener() {
                // Each row's button captures its own Site, so the dialog acts on that entry.
                public void onClick(View x) { confirmOne(s); }
            });
            list.addView(v);
            Rows.divider(list);
        }
    }

    private void confirmOne(final DappPermissions.Site s) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.cs_disconnect)
            .setMessage(getString(R.string.cs_disconnect_confirm, s.host()))
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.cs_disconnect, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // The site is removed by its full origin, although the row displays host().
                    DappPermissions.disconnect(ConnectedSitesActivity.this, s.origin);
                    render();
                }
            }).show();
    }

    private void confirmAll() {
        // Reuses the single-site confirmation text, with the screen title in place of a host name.
        new AlertDialog.Builder(this)
            .setTitle(R.string.cs_disconnect_all)
            .setMessage(getString(R.string.cs_disconnect_confirm, getString(R.string.cs_title)))
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.cs_disconnect, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    DappPermissions.disconnectAll(ConnectedSitesActivity.this);
                    render();
                }
            }).show();
    }
}
