/*
 * Forwards error reports to SentryManager: a, c and d pass the throwable, message or exception
 * straight through, and b builds a Breadcrumb, passes it the constant "Rexxar" twice and the
 * message, then adds it.
 */
package com.mivotra.dejavu.util;

import com.talderex.rexxar.utils.ReportInterface;

import io.sentry.Breadcrumb;

public class RexxarReporter implements ReportInterface {

    @Override
    public void a(Throwable t) {
        SentryManager.getInstance().captureThrowable(t);
    }

    @Override
    public void b(String message) {
        Breadcrumb breadcrumb = new Breadcrumb();
        breadcrumb.r("Rexxar");
        breadcrumb.n("Rexxar");
        breadcrumb.q(message);
        SentryManager.getInstance().addBreadcrumb(breadcrumb);
    }

    @Override
    public void c(String message) {
        SentryManager.getInstance().captureMessage(message);
    }

    @Override
    public void d(Exception e) {
        SentryManager.getInstance().captureException(e);
    }
}
