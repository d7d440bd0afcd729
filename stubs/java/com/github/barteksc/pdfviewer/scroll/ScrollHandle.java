// Stand-in for the PDF viewer library's (com.github.barteksc.pdfviewer) ScrollHandle.
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle {
}
