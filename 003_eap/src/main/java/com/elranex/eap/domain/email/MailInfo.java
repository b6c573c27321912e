/*
 * Carries one email to be sent: a recipient list, a subject and the contents. It is built either
 * from one separated text that the constructor splits, or from a ready list that is kept as given.
 */
package com.elranex.eap.domain.email;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * One email to send: its recipients, subject and contents.
 */
public class MailInfo {

    /**
     * Starts as an empty list, so a MailInfo built without recipients has no null list unless
     * setRecipients or the List constructor is given null.
     */
    private List<String> recipients = new ArrayList<String>();
    private String subject;
    private String contents;

    public MailInfo() {
    }

    /**
     * The recipients are given in one text, separated by commas or semicolons.
     */
    public MailInfo(String recipients, String subject, String contents) {
        if (recipients != null) {
            // Splits on each comma or semicolon, trims every part and drops the empty ones; for
            // example "a, ;b" gives the two recipients "a" and "b", and a null text leaves the
            // list empty.
            for (String recipient : recipients.split("[,;]")) {
                if (!recipient.trim().isEmpty()) {
                    this.recipients.add(recipient.trim());
                }
            }
        }
        this.subject = subject;
        this.contents = contents;
    }

    public MailInfo(List<String> recipients, String subject, String contents) {
        // Keeps the given list itself rather than a copy, so later changes to the caller's list
        // show up here.
        this.recipients = recipients;
        this.subject = subject;
        this.contents = contents;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<String> recipients) {
        this.recipients = recipients;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
