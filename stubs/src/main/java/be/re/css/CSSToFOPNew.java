/*
 * Stand-in for the class be.re.css.CSSToFOPNew of the css2xslfo library (the XML + CSS to XSL-FO
 * converter), which Debian's css2xslfo jar does not hold and no registry serves. The portal only
 * uses it as the anchor from which FopPdfGenerator loads the "/catalog" resource; that catalog
 * (with the XHTML 1.0 DTDs it names) ships at the root of the css2xslfo jar itself, so
 * CSSToFOPNew.class.getResource("/catalog") finds the library's own catalog through this class.
 */
package be.re.css;

/**
 * Stand-in: has no members, as the portal calls none.
 */
public class CSSToFOPNew {
}
