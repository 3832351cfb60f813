/*
 * Immutable record of one queued mail: recipients, subject, optional BCC and reply-to, and HTML
 * content. It round-trips through JSON: save writes it pretty-printed, and parse rebuilds it
 * through the annotated constructor. MailQueue stores each instance as one such file.
 */
package de.dortatia.mibasmserver.mail;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.dortatia.mibasmserver.util.JsonObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class QueuedMail {

    private final String to;

    private final String subject;

    private final String bcc;

    private final String replyTo;

    private final String content;

    /**
     * Jackson binds the JSON keys to these parameters by name. A key missing from the file yields
     * null for that field, which MailSession treats as no BCC or no reply-to.
     */
    @JsonCreator
    public QueuedMail(@JsonProperty("to") String to, @JsonProperty("subject") String subject, @JsonProperty("bcc") String bcc,
            @JsonProperty("replyTo") String replyTo, @JsonProperty("content") String content) {

        this.to = to;
        this.subject = subject;
        this.bcc = bcc;
        this.replyTo = replyTo;
        this.content = content;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getBcc() {
        return bcc;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public String getContent() {
        return content;
    }

    public void save(OutputStream os) throws IOException {
        JsonObjectMapper.INSTANCE.writerWithDefaultPrettyPrinter().writeValue(os, this);
    }

    public static QueuedMail parse(InputStream is) throws IOException {
        return JsonObjectMapper.INSTANCE.readValue(is, QueuedMail.class);
    }

}
