package com.galvedex.utils.pdf;

import java.util.Map;

/**
 * Abstract API for Form filling.
 */
public interface PdfFormFiller {

    /**
     * Fill the form for the given template by given name value pairs.
     * @param templatePath template path.
     * @param filledFilePath filled file path.
     * @param fieldValues Map of Name,value pair.
     */
    void fillForm(String templatePath, String filledFilePath, Map<String, String> fieldValues);
}
