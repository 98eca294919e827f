package io.github.dorrovio.mibandoplusbridge.fly;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** The Diagnostic page's first form: a text view the link's lines are appended to. */
public final class DiagnosticActivity extends AppCompatActivity {
    public TextView output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        output = new TextView(this);
        setContentView(output);
    }
}
