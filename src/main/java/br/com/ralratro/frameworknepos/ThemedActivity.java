/*
 * Base activity that applies the MBAppTheme style right after the AppCompat onCreate runs.
 */
package br.com.ralratro.frameworknepos;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ThemedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTheme(R.style.MBAppTheme);
    }
}
