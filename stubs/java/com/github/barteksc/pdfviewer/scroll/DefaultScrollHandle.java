// Stand-in for the PDF viewer library's (com.github.barteksc.pdfviewer) DefaultScrollHandle: a view that is never shown.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.view.View;

public class DefaultScrollHandle extends View implements ScrollHandle {

    public DefaultScrollHandle(Context context) {
        super(context);
    }
}
