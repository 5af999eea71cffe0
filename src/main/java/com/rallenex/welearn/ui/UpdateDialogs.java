/*
 * A progress dialog for a download. start inflates the layout and must run before setFile or
 * setData, which fill the text and the bar from the Vars counters.
 */
package com.rallenex.welearn.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallenex.welearn.R;
import com.rallenex.welearn.util.Vars;

public class UpdateDialogs extends Dialog {

    private TextView text = null;
    private ProgressBar bar = null;

    public UpdateDialogs(Context context, int theme) {
        super(context, theme);
    }

    public void start() {
        setContentView(R.layout.updates);
        text = findViewById(R.id.updateText);
        bar = findViewById(R.id.updateBar);
    }

    // n: index of the file now loading
    public void setFile(byte n) {
        // The index is shown one-based: n 0 with fileCount 3 reads Loading 1 / 3.
        text.setText("Loading " + (n + 1) + " / " + Vars.fileCount);
        bar.setProgress(0);
    }

    public void setData() {
        // Checking fileSize <= 0 avoids a division by zero. For example, fileDone 150000 of 300000
        // gives 50.
        bar.setProgress(Vars.fileSize <= 0 ? 0 : (int) (Vars.fileDone * 100 / Vars.fileSize));
    }
}
