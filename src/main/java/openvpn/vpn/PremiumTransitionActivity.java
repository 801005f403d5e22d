/*
 * Shows a one-screen congratulation after a premium upgrade. The title is rendered from HTML, and
 * the only action is a button that finishes this activity.
 */
package openvpn.vpn;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class PremiumTransitionActivity extends Activity {
    TextView premiumTitle;
    Button getStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_transition);
        premiumTitle = findViewById(R.id.premium_title);
        getStarted = findViewById(R.id.get_started);
        // The font tag colors only the word "Congratulations"; the rest keeps the layout's text
        // color.
        premiumTitle.setText(Html.fromHtml("<font color='#FFC100'>Congratulations</font> on Becoming a Premium User!"));
        getStarted.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing returns the user to whatever screen launched this one.
                PremiumTransitionActivity.this.finish();
            }
        });
    }
}
