// Stand-in for appcompat-v7's AppCompatActivity: a plain FragmentActivity of support-v4 r7.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
