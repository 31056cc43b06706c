/*
 * Shows one line of text built from the launching intent's extras: region code, server ip,
 * connected seconds, and upload and download totals.
 */
package cloud.freevpn.compat.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.infvpn.turbo.free.proxy.telmemex.R;

/** The report of a finished connection, from its extras. */
public class VpnConnectionReportActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        TextView report = new TextView(this);
        // Dividing milliseconds by 1000 rounds down, so 65999 gives 65; absent extras give null
        // strings and 0 numbers.
        report.setText(getString(R.string.report_text,
                intent.getStringExtra("param_region_code"),
                intent.getStringExtra("param_server_ip"),
                intent.getLongExtra("param_connected_milli_seconds", 0) / 1000,
                intent.getLongExtra("param_upload_total", 0),
                intent.getLongExtra("param_download_total", 0)));
        setContentView(report);
    }
}
