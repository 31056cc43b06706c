/*
 * The button label is chosen once, at creation; the click reads the flag again and stores its
 * opposite, so a change made while the screen is open is toggled from its current value.
 */
package cloud.freevpn.compat.vpn.fast;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.infvpn.turbo.free.proxy.telmemex.R;

/** The fast mode screen: its one button turns fast mode on or off, then it closes. */
public class FastModeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button toggle = new Button(this);
        toggle.setText(FastMode.isEnabled() ? R.string.fast_mode_turn_off : R.string.fast_mode_turn_on);
        toggle.setOnClickListener(v -> {
            FastMode.setEnabled(!FastMode.isEnabled());
            finish();
        });
        setContentView(toggle);
    }
}
