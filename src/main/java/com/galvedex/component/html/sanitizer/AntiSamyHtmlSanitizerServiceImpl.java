/*
 * Decides whether HTML or template text is acceptable by scanning it with an AntiSamy policy
 * loaded from the classpath and then checking img tags for escaped line breaks. isValid rejects
 * blank input, rewrites each "#set(...)" directive into a tag-like form, and scans the result. It
 * accepts the content only when the scan reports no errors and hasLineEscapeInTags finds nothing.
 */
package com.galvedex.component.html.sanitizer;

import com.galvedex.internal.service.HtmlSanitizerService;

import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;
import org.owasp.validator.html.ScanException;

public class AntiSamyHtmlSanitizerServiceImpl implements HtmlSanitizerService {

    static Logger logger = Logger.getLogger(AntiSamyHtmlSanitizerServiceImpl.class);

    @Override
    public boolean isValid(String content) {
        List<String> errorList = null;
        AntiSamy antiSamy = new AntiSamy();
        Boolean safe = false;
        CleanResults cleanResults = null;
        // Null, empty and whitespace-only content is rejected before the policy is loaded.
        if ((content == null) || (content.equals("")) || (content.replaceAll("\\s+", "").equals(""))) {
            return false;
        }

        try {
            InputStream inputStream = this.getClass().getClassLoader()
                    .getResourceAsStream("antisamy-anythinggoes-1.4.4.xml");
            // A PolicyException here, like a ScanException from the scan, leaves errorList null,
            // so the content is reported invalid; other exceptions are not caught.
            Policy policy = Policy.getInstance(inputStream);

            // rewrite template "#set(...)" directives into tags so the scanner checks their content
            Pattern pattern = Pattern.compile("#set\\(.*?\\)");
            Matcher matcher = pattern.matcher(content);
            while (matcher.find()) {
                String group = matcher.group();
                String replacement = group;
                replacement = replacement.replaceAll("#set", "");
                replacement = replacement.replaceAll("\\(", "<");
                replacement = replacement.replaceAll("\\)", ">");
                // Example: "#set($a.b = 'x')" becomes "<$a.b = 'x'>" and then "<p style= 'x'>",
                // since the variable name and its trailing spaces become "p style".
                replacement = replacement.replaceAll("\\$[a-zA-Z0-9_\\.]*\\s*", "p style");
                content = content.replace(group, replacement);
            }

            cleanResults = antiSamy.scan(content, policy);
            errorList = cleanResults.getErrorMessages();
        } catch (ScanException e) {
            logger.debug("Error while scanning", e);
        } catch (PolicyException e) {
            logger.debug("Error while parsing policy", e);
        }
        // The img check runs on the rewritten content, not on the caller's original string.
        if (errorList != null && errorList.size() == 0 && !hasLineEscapeInTags(content)) {
            safe = true;
        } else {
            safe = false;
        }

        return safe;
    }

    public String sanitize(String content) {
        return null;

    }

    private boolean hasLineEscapeInTags(String content) {
        boolean hasLineEscapeInTag = false;
        // Each match runs lazily from "<img" to the first "/>" or ">", and the \n alternative lets
        // a match span lines.
        Pattern pattern = Pattern.compile("<img(.|\\n)*?(/>|>)");
        Matcher matcher = pattern.matcher(content);

        while (matcher.find()) {
            String group = matcher.group();

            Pattern newPattern1 = Pattern.compile(".*%0A\\s*\\n.*");
            // The first pattern flags "%0A" followed by optional whitespace and a newline. This
            // one flags a backslash, or a "/" that does not start "/>" or "/img", followed by
            // optional whitespace and a newline.
            Pattern newPattern2 = Pattern.compile(".*((\\\\\\s*\\n)|(/(?!(>|img))\\s*\\n)).*");

            Matcher newMatcher1 = newPattern1.matcher(group);
            Matcher newMatcher2 = newPattern2.matcher(group);

            boolean hasLineFeed = newMatcher1.find();
            boolean hasSlashNotFollowedByGreaterThan = newMatcher2.find();
            if (hasLineFeed || hasSlashNotFollowedByGreaterThan) {
                hasLineEscapeInTag = true;
                break;
            }
        }
        return hasLineEscapeInTag;
    }

}
