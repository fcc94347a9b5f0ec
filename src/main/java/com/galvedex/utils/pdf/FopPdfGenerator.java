/*
 * Converts an HTML stream into a PDF by pushing it through a SAX chain: a parser built from a
 * catalog, an event-protection filter, and a CSS-to-XSL-FO filter whose output goes to an Apache
 * FOP handler that writes PDF bytes. Both public methods delegate to htmlGenerator; one writes to
 * a file path, the other to an in-memory buffer. Relative image references resolve against a base
 * URL built from the injected configuration.
 */
package com.galvedex.utils.pdf;

import be.re.css.CSSToFOPNew;
import be.re.css.CSSToXSLFOFilter;
import be.re.xml.sax.ProtectEventHandlerFilter;
import be.re.xml.sax.Util;

import com.galvedex.portal.config.Configuration;
import com.galvedex.utils.URL;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.xml.sax.InputSource;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

/**
 * Generates PDF from HTML using Apache FOP.
 */
public class FopPdfGenerator implements PdfGenerator {

    /**
     * Supplies the host, port, context path, image path and secure flag; it must be injected
     * before any conversion, since htmlGenerator reads it first.
     */
    @Autowired
    private Configuration config;

    /**
     * Converts HTML to PDF.
     * @param inputStream the input stream of HTML string.
     * @param pdfFilePath the path of generated PDF file.
     * @exception FileNotFoundException filenotfound exception.
     * @exception IOException IO exception.
     */
    @Override
    public void generatePdfFromHtml(InputStream inputStream, String pdfFilePath)
            throws FileNotFoundException, IOException {

        // try-with-resources closes the file even when conversion throws; the input stream is left
        // to the caller.
        try (FileOutputStream fileOutputStream = new FileOutputStream(pdfFilePath)) {
            htmlGenerator(inputStream, fileOutputStream);
        }
    }

    /**
     * @see PdfGenerator#generatePdfFromHtml(InputStream)
     */
    @Override
    public OutputStream generatePdfFromHtml(InputStream inputStream) 
        throws FileNotFoundException, IOException {
        
        // The whole PDF is held in memory, and the returned object is this ByteArrayOutputStream,
        // so callers can read its bytes.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        htmlGenerator(inputStream, byteArrayOutputStream);
        return byteArrayOutputStream;
    }
    
    private void htmlGenerator(InputStream inputStream, OutputStream outputStream) 
        throws IOException {
        
        // Builds the public URL of the image folder, which becomes the base URL for relative
        // references in the HTML.
        URL imagesUrl = new URL(config.getPublicHost(), config.getPublicPort(), config
                .getContextPath(),
                config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_image_path),
                config.isSecure());
        // A malformed URL throws here, before the try, so it reaches the caller unwrapped.
        java.net.URL baseUrl = new java.net.URL(imagesUrl.toString());
        java.net.URL catalog = CSSToFOPNew.class.getResource("/catalog");
        String format = "application/pdf";
        boolean validate = false;
        XMLReader parser;
        try {
            // validate is false, so the parser does not validate against a DTD.
            parser = Util.getParser(catalog, validate);
            ProtectEventHandlerFilter filter = new ProtectEventHandlerFilter(true, true,
                    parser);
            boolean debug = false;
            XMLFilter cssFilter = new CSSToXSLFOFilter(baseUrl, null, 
                    new HashMap<String, Object>(), filter, debug);
            InputSource source = new InputSource(inputStream);
            FopFactory factory = FopFactory.newInstance();
            FOUserAgent agent = factory.newFOUserAgent();
            // The FOP handler must be set before parse, because each SAX event is rendered
            // straight into outputStream.
            cssFilter.setContentHandler(factory.newFop(format, agent, outputStream)
                    .getDefaultHandler());
            cssFilter.parse(source);
        } catch (Exception e) {
            // Every failure in the chain, SAX and FOP errors included, reaches the caller as an
            // IOException.
            throw new IOException(e);
        }
        
    }

}
