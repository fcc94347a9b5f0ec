package com.galvedex.component.html.sanitizer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvedex.PortalTest;
import com.galvedex.internal.service.HtmlSanitizerService;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The HTML sanitiser lets plain formatted HTML (lists, headings, emphasis, tables) with links pass
 * and refuses scripts, frames and event handlers by its policy file.
 */
public class SanitizerJobTest extends PortalTest {

	@Autowired
	private HtmlSanitizerService htmlSanitizerService;

	@Test
	public void plainHtmlPassesScriptsAreRefused() {
		// The "$user.firstName" placeholder sits in plain text, not in markup, so e-mail templates
		// written with placeholders still pass.
		assertTrue(htmlSanitizerService.isValid("<p>Dear <b>$user.firstName</b>, see <a href=\"http://example.com/x\">here</a></p>"));
		assertTrue(htmlSanitizerService.isValid("<ul><li>Backup</li><li><b>Storage</b></li></ul>"));
		assertTrue(htmlSanitizerService.isValid("<h2>Plan</h2><ol><li><em>one</em> <strong>two</strong></li></ol>"
				+ "<table><thead><tr><th>Item</th></tr></thead><tbody><tr><td>VM</td></tr></tbody></table>"));
		// Each refused input otherwise uses allowed tags, so the refusal comes from the iframe,
		// the onclick handler or the script alone.
		assertFalse(htmlSanitizerService.isValid("<p>x<iframe src=\"http://example.com/x\"></iframe></p>"));
		assertFalse(htmlSanitizerService.isValid("<p onclick=\"alert(1)\">x</p>"));
		assertFalse(htmlSanitizerService.isValid("<p>x<script>alert(1)</script></p>"));
	}
}
