// Stand-in for androidx.appcompat's AppCompatActivity, which Cordova's CordovaActivity extends and calls only Activity's methods through.
package androidx.appcompat.app;

public class AppCompatActivity extends android.app.Activity {
}
