// Stand-in for the PDFView renderer library: checks that the file is a PDF and shows a plain white page.
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PDFView extends View {

    private final Paint mPaint = new Paint();
    private File mFile;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** Test hook: the file shown, or null before a successful load. */
    public File getFile() {
        return mFile;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws only a blank white page on grey, inset by a twentieth of the width; the real view
        // renders the document's pages.
        if (mFile != null) {
            canvas.drawColor(Color.LTGRAY);
            int m = getWidth() / 20;
            canvas.drawRect(m, m, getWidth() - m, getHeight() - m, mPaint);
        }
    }

    public class Configurator {
        private final File mSource;

        Configurator(File file) {
            mSource = file;
        }

        /**
         * Both options are ignored here, unlike the real configurator.
         */
        public Configurator showMinimap(boolean show) { return this; }
        public Configurator enableSwipe(boolean enable) { return this; }

        public void load() {
            byte[] head = new byte[4];
            int n;
            try (InputStream in = new FileInputStream(mSource)) {
                n = in.read(head);
            } catch (IOException e) {
                throw new IllegalStateException("cannot open " + mSource, e);
            }
            if (n < 4 || !"%PDF".equals(new String(head, 0, 4))) {
                throw new IllegalArgumentException("not a PDF: " + mSource);
            }
            mFile = mSource;
            invalidate();
        }
    }
}
