// Stand-in for the PDF viewer library's (com.github.barteksc.pdfviewer) PDFView: reads the PDF and draws a placeholder of the page shown.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mPage = -1;
    private int mPageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    /** Opens the PDF and shows the page at the given 0-based index (clamped to the pages found, as the library does). */
    private void load(Uri uri, int page) {
        String pdf;
        // Reads the file on the calling thread and throws on failure, while the library decodes in
        // the background and reports errors to its error listener.
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            pdf = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("PDFView cannot read " + uri, e);
        }
        if (!pdf.startsWith("%PDF")) throw new IllegalStateException("PDFView: not a PDF: " + uri);
        int count = 0;
        for (Matcher m = PAGE.matcher(pdf); m.find(); ) count++;
        mPageCount = count;
        mPage = count > 0 ? Math.max(0, Math.min(page, count - 1)) : Math.max(0, page);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPage < 0) return;
        float d = getResources().getDisplayMetrics().density;
        canvas.drawColor(Color.LTGRAY);
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(16 * d, 16 * d, getWidth() - 16 * d, getHeight() - 16 * d, mPaint);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(24 * d);
        mPaint.setTextAlign(Paint.Align.CENTER);
        String text = "Page " + (mPage + 1) + (mPageCount > 0 ? " / " + mPageCount : "");
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f, mPaint);
    }

    public class Configurator {
        private final Uri mUri;
        private int mDefaultPage;

        private Configurator(Uri uri) {
            mUri = uri;
        }

        public Configurator defaultPage(int page) {
            mDefaultPage = page;
            return this;
        }

        /**
         * Ignored here; the library renders annotations when this is true.
         */
        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        /**
         * Ignored here; the library attaches and shows this handle.
         */
        public Configurator scrollHandle(ScrollHandle handle) {
            return this;
        }

        public void load() {
            PDFView.this.load(mUri, mDefaultPage);
        }
    }
}
