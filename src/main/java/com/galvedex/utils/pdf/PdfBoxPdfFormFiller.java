/*
 * Fills the AcroForm fields of a PDF template with PDFBox and saves the result to a new path. The
 * template is loaded, each map entry whose name matches a form field is set, the document is
 * saved, and it is closed in a finally block whatever happens.
 */
package com.galvedex.utils.pdf;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

/**
 * Implementation of Form filling using PdfBox.
 */
public class PdfBoxPdfFormFiller implements PdfFormFiller {

    private static Logger logger = Logger.getLogger(PdfBoxPdfFormFiller.class);

    /**
     * Fills the named form fields of the template and saves the result. Failures are logged and
     * rethrown as an unchecked exception, so callers can tell that the file was not written.
     */
    @Override
    public void fillForm(String templatePath, String filledFilePath,
            Map<String, String> fieldValues) {
        logger.debug("### in fillForm of PdfBoxPdfFormFiller");
        PDDocument pdf = null;

        try {
            pdf = PDDocument.load(templatePath);
            PDDocumentCatalog docCatalog = pdf.getDocumentCatalog();
            // With no form in the template this is null, so any non-empty map fails in the loop
            // and ends in the catch block.
            PDAcroForm acroForm = docCatalog.getAcroForm();
            Set<String> fieldNames = fieldValues.keySet();
            for (String fieldName : fieldNames) {
                PDField field = acroForm.getField(fieldName);
                // Names not in the form are skipped; a null or empty value keeps the template's
                // own value.
                if (field != null) {
                    String value = fieldValues.get(fieldName);
                    if (value != null && value.length() > 0) {
                        field.setValue(value);
                    }
                }
            }

            pdf.save(filledFilePath);
            logger.debug("### leaving fillForm of PdfBoxPdfFormFiller");
        } catch (Exception ex) {
            logger.error("### Exception in fillForm of PdfBoxPdfFormFiller", ex);
            throw new IllegalStateException("Could not fill form from " + templatePath, ex);
        } finally {
            // A close failure is only logged, so it cannot replace the exception thrown from the
            // catch block.
            try {
                if (pdf != null) {
                    pdf.close();
                }
            } catch (IOException e) {
                logger.error("Error found ... ", e);
            }
        }
    }

}
