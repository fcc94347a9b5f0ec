package com.galvedex.component.html.sanitizer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvedex.PortalTest;
import com.galvedex.internal.service.HtmlSanitizerService;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J21: the HTML sanitiser lets plain formatted HTML with links pass and refuses scripts and event
 * handlers by its policy file.
 */
public class SanitizerJobTest extends PortalTest {

	@Autowired
	private HtmlSanitizerService htmlSanitizerService;

	@Test
	public void plainHtmlPassesScriptsAreRefused() {
		assertTrue(htmlSanitizerService.isValid("<p>Dear <b>$user.firstName</b>, see <a href=\"http://example.com/x\">here</a></p>"));
		assertFalse(htmlSanitizerService.isValid("<p onclick=\"alert(1)\">x</p>"));
		assertFalse(htmlSanitizerService.isValid("<p>x<script>alert(1)</script></p>"));
	}
}
