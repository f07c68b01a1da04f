/*
 * Wraps a checker in a RequirementsFilter, given the requirements to allow and the events loop for
 * its checks.
 */
package com.zalsavel.payments.android.readers.core;

import com.zalsavel.android.commons.thread.EventsLoop;

import java.util.List;

public final class RequirementsCheckerKt {
    public static final RequirementsChecker toFiltered(RequirementsChecker checker, List<? extends Requirement> requirementsToAllow, EventsLoop checksLooper) {
        return new RequirementsFilter(requirementsToAllow, checker, checksLooper);
    }
}
