/*
 * Base activity whose layouts carry a toolbar, a right-side ads container with a Lottie view, and
 * an app symbol image, each found by a fixed id. Subclasses must call setContentView(int) with
 * such a layout before using any other method here, because every method looks its view up by id.
 * Only one loading dialog is kept at a time.
 */
package cloud.freevpn.compat.moremenu;

import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.infvpn.turbo.free.proxy.telmemex.R;

/**
 * An AppCompat screen with its own toolbar (R.id.toolbar in its layout): the title, the app symbol
 * and the right-ads animation in the ads container.
 */
public class SlideMenuBaseActivity extends AppCompatActivity {

    private ProgressDialog loading;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs right after inflation because the toolbar exists only once the layout is set.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    public View findView(int id) {
        return findViewById(id);
    }

    public void setToolBarRightAdsLottieFile(String fileName, float sizeDp) {
        LottieAnimationView lottie = findViewById(R.id.right_ads_lottie);
        ViewGroup.LayoutParams params = lottie.getLayoutParams();
        // Dp become pixels through the display density: for example, 24 dp at density 2.0 gives 48
        // px, used for both width and height.
        params.width = params.height = (int) (sizeDp * getResources().getDisplayMetrics().density);
        lottie.setLayoutParams(params);
        lottie.setAnimation(fileName);
        lottie.setRepeatCount(LottieDrawable.INFINITE);
        lottie.playAnimation();
    }

    public void setOnClickRightAdsListener(View.OnClickListener listener) {
        getAdsExtendContainer().setOnClickListener(listener);
    }

    public View getAdsExtendContainer() {
        return findViewById(R.id.ads_extend_container);
    }

    public ImageView getAppNameSymbolImg() {
        return findViewById(R.id.app_symbol_img);
    }

    public void showLoading(String text, boolean cancelable) {
        // Dismisses any earlier dialog first, so at most one is shown and the field always refers
        // to the current one.
        cancelLoading();
        loading = ProgressDialog.show(this, null, text, true, cancelable);
    }

    public void cancelLoading() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }
}
