/*
 * Declares two HTML-to-PDF conversions: one writes the PDF to a file path, the other returns it in
 * an output stream the implementation creates.
 */
package com.galvedex.utils.pdf;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstract API for PDF generation.
 */
public interface PdfGenerator {

    void generatePdfFromHtml(InputStream inputStream, String pdfFilePath)
            throws FileNotFoundException, IOException;
    
    OutputStream generatePdfFromHtml(InputStream inputStream) 
        throws FileNotFoundException, IOException;
}
