/*
 * Holds the optional reply-to and BCC address strings for one outgoing mail, taken either from the
 * server Options or given directly, and stores them unchanged.
 */
package de.dortatia.mibasmserver.mail;

import de.dortatia.mibasmserver.Options;

public class MailOptions {

    private final String replyTo;
    private final String bcc;

    public MailOptions(Options options) {
        this(options.getReplyTo(), options.getBcc());
    }

    public MailOptions(String replyTo, String bcc) {
        this.replyTo = replyTo;
        this.bcc = bcc;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public String getBcc() {
        return bcc;
    }
}
