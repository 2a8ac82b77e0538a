/*
 * Checked IOException thrown when a file cannot be turned into a job. getMsg returns the same text
 * that was given to the constructor.
 */
package org.op.video.job;

import java.io.IOException;

public class JobCreateException extends IOException {
    final String message;

    public JobCreateException(String t) {
        super(t);
        message = t;
    }
    public String getMsg() {
        return message;
    }
    private static final long serialVersionUID = 5290617054735414551L;
}
