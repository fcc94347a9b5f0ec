package com.galvedex.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.util.JAXBSource;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Writes a JAXB-annotated object as a file through an XSL style sheet, as the export streams do
 * with their results.
 */
public class Transformer {

    private Transformer() {
    }

    /**
     * Marshals the object to XML, applies the style sheet read from xsl and writes the outcome to
     * the target file. Without a style sheet the XML itself is written. The xsl stream is not
     * closed here.
     */
    public static void transform(Object object, File target, InputStream xsl) throws Exception {
        // A JAXBContext is built for the object's runtime class on every call. That class must be
        // JAXB-annotated as a root element, or marshalling fails.
        JAXBSource source = new JAXBSource(JAXBContext.newInstance(object.getClass()), object);
        TransformerFactory factory = TransformerFactory.newInstance();
        // With no style sheet, the identity transform writes the XML unchanged.
        javax.xml.transform.Transformer transformer = (xsl == null) ? factory.newTransformer()
                : factory.newTransformer(new StreamSource(xsl));
        // written through a stream: a StreamResult of a File names it by a file: URI, which Xalan
        // (on the classpath through FOP) cannot open
        OutputStream out = new FileOutputStream(target);
        try {
            transformer.transform(source, new StreamResult(out));
        } finally {
            // Runs even when transform throws, so the file handle is released. A partly written
            // file stays behind.
            out.close();
        }
    }
}
