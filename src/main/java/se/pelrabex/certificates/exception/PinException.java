/*
 * Reports a pinned public key mismatch as a CertificateException. Its message lays out, on
 * indented lines, the pinned name, the matched common name, the expected and actual Base64 keys,
 * the issuer and the subject, plus an optional extra line. The same values are kept in fields for
 * code that catches it. Construction goes through six chained builder classes. Each holds the
 * values gathered so far and exposes only the setter for the next value, so all six values must be
 * given in a fixed order before build.
 */
package se.pelrabex.certificates.exception;

import java.security.cert.CertificateException;

/**
 * Extends CertificateException so that DenyInspector.inspect can throw it under its declared
 * exception type.
 */
public class PinException extends CertificateException {

    private final String pinnedDomain;
    private final String matchedDomain;
    private final String actualKey;
    private final String expectedKey;
    private final String certificateIssuer;
    private final String certificateSubject;

    /**
     * Private, so the builder chain is the only way to create it; additionalMessage must not be
     * null, because isBlank is called on it.
     */
    private PinException(
            final String pinnedDomain,
            final String matchedDomain,
            final String actualKey,
            final String expectedKey,
            final String certificateIssuer,
            final String certificateSubject,
            final String additionalMessage
    ) {
        // The message is assembled in the super call, since that call must come first. A blank
        // additional message adds nothing; otherwise it goes on a final line indented by eight
        // spaces.
        super(
                "A pin for \n" +
                "            '" + pinnedDomain + "'\n" +
                "        matches the certificate's common name\n" +
                "            '" + matchedDomain + "'\n" +
                "        The expected public key is\n" +
                formatBase64(expectedKey) + "\n" +
                "        but the certificate has the public key\n" +
                formatBase64(actualKey) + "\n" +
                "        This certificate was issued by '" + certificateIssuer + "'\n" +
                "        This certificate was issued to '" + certificateSubject + "'" +
                (additionalMessage.isBlank() ? "" : "\n        " + additionalMessage)
        );

        this.pinnedDomain = pinnedDomain;
        this.matchedDomain = matchedDomain;
        this.actualKey = actualKey;
        this.expectedKey = expectedKey;
        this.certificateIssuer = certificateIssuer;
        this.certificateSubject = certificateSubject;
    }

    public String getPinnedDomain() {
        return pinnedDomain;
    }

    public String getMatchedDomain() {
        return matchedDomain;
    }

    public String getActualKey() {
        return actualKey;
    }

    public String getExpectedKey() {
        return expectedKey;
    }

    public String getCertificateIssuer() {
        return certificateIssuer;
    }

    public String getCertificateSubject() {
        return certificateSubject;
    }

    /**
     * Starts the chain with the pinned name; the only next step is matchedDomain.
     */
    public static PinExceptionBuilder1 builder(String pinnedDomain) {
        return new PinExceptionBuilder1(pinnedDomain);
    }

    /**
     * Puts a Base64 key in square brackets, indents it by twelve spaces and breaks it every 100
     * characters.
     */
    private static String formatBase64(String str) {
        final String tab = "            ";
        // Empty or blank input, such as an empty expected key, is printed as an indented "[]".
        if(str.isEmpty() || str.isBlank()){
            return tab + "[]";
        }
        // The regex adds a line break and the twelve-space indent after each full 100-character
        // run. A 250-character key becomes lines of 100, 100 and 50 characters. A key of exactly
        // 200 characters ends with a break and an indent just before "]".
        return tab +
                "[" +
                str.replaceAll("(.{100})", "$1\n" + tab) +
                "]";
    }

    /**
     * Every step copies the earlier values into a new object with final fields, so a partly built
     * chain can branch without the branches affecting each other.
     */
    public static class PinExceptionBuilder1 {

        private final String pinnedDomain;

        private PinExceptionBuilder1(String pinnedDomain) {
            this.pinnedDomain = pinnedDomain;
        }

        public PinExceptionBuilder2 matchedDomain(String matchedDomain) {
            return new PinExceptionBuilder2(pinnedDomain, matchedDomain);
        }
    }

    public static class PinExceptionBuilder2 {

        private final String pinnedDomain;
        private final String matchedDomain;

        private PinExceptionBuilder2(String pinnedDomain, String matchedDomain) {
            this.pinnedDomain = pinnedDomain;
            this.matchedDomain = matchedDomain;
        }

        public PinExceptionBuilder3 actualKey(String actualKey) {
            return new PinExceptionBuilder3(pinnedDomain, matchedDomain, actualKey);
        }
    }

    public static class PinExceptionBuilder3 {

        private final String pinnedDomain;
        private final String matchedDomain;
        private final String actualKey;

        private PinExceptionBuilder3(String pinnedDomain, String matchedDomain, String actualKey) {
            this.pinnedDomain = pinnedDomain;
            this.matchedDomain = matchedDomain;
            this.actualKey = actualKey;
        }

        public PinExceptionBuilder4 expectedKey(String expectedKey) {
            return new PinExceptionBuilder4(pinnedDomain, matchedDomain, actualKey, expectedKey);
        }
    }

    public static class PinExceptionBuilder4 {

        private final String pinnedDomain;
        private final String matchedDomain;
        private final String actualKey;
        private final String expectedKey;

        private PinExceptionBuilder4(String pinnedDomain, String matchedDomain, String actualKey, String expectedKey) {
            this.pinnedDomain = pinnedDomain;
            this.matchedDomain = matchedDomain;
            this.actualKey = actualKey;
            this.expectedKey = expectedKey;
        }

        public PinExceptionBuilder5 certificateIssuer(String certificateIssuer) {
            return new PinExceptionBuilder5(pinnedDomain, matchedDomain, actualKey, expectedKey, certificateIssuer);
        }
    }

    public static class PinExceptionBuilder5 {

        private final String pinnedDomain;
        private final String matchedDomain;
        private final String actualKey;
        private final String expectedKey;
        private final String issuer;

        private PinExceptionBuilder5(String pinnedDomain, String matchedDomain, String actualKey, String expectedKey, String issuer) {
            this.pinnedDomain = pinnedDomain;
            this.matchedDomain = matchedDomain;
            this.actualKey = actualKey;
            this.expectedKey = expectedKey;
            this.issuer = issuer;
        }

        public PinExceptionBuilder6 certificateSubject(String certificateSubject) {
            return new PinExceptionBuilder6(pinnedDomain, matchedDomain, actualKey, expectedKey, issuer, certificateSubject);
        }
    }

    public static class PinExceptionBuilder6 {

        private final String pinnedDomain;
        private final String matchedDomain;
        private final String actualKey;
        private final String expectedKey;
        private final String issuer;
        private final String subject;

        private PinExceptionBuilder6(String pinnedDomain, String matchedDomain, String actualKey, String expectedKey, String issuer, String subject) {
            this.pinnedDomain = pinnedDomain;
            this.matchedDomain = matchedDomain;
            this.actualKey = actualKey;
            this.expectedKey = expectedKey;
            this.issuer = issuer;
            this.subject = subject;
        }

        /**
         * The only step that creates the exception; the additional message is required here and
         * must not be null.
         */
        public PinException build(String additionalMessage) {
            return new PinException(pinnedDomain, matchedDomain, actualKey, expectedKey, issuer, subject, additionalMessage);
        }
    }
}
