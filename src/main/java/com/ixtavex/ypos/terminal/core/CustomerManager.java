/*
 * Searches customers on the server for one text across several fields, building a filtered request
 * and sending it through ApiCallback.observeWithFlag together with the caller's silent flag.
 */
package com.ixtavex.ypos.terminal.core;

import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.inventory.DataRepository;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.FilteredRequest;
import com.ixtavex.ypos.terminal.core.models.ResultsWithCount;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;

public class CustomerManager {

    private final DataRepository scheduler;
    private final PosSession context;

    public CustomerManager(PosSession context) {
        this.context = context;
        this.scheduler = context.getCoreModule();
    }

    /**
     * Retrieves a list of search results for 'searchString' from customers.
     *
     * @param searchString The string to search.
     * @return Customer list observable.
     */
    public rx.Single<BaseResponse<ResultsWithCount<Customer>>>
    searchCustomers(String searchString, boolean silent) {
        // Only the first page is requested, skipping none and taking at most 100 customers, with a
        // count asked for alongside the results.
        FilteredRequest request = new FilteredRequest();
        request.skip = 0;
        request.take = 100;
        request.count = true;
        // The four filters are joined with Or, so a customer matches when any one holds: first
        // name, last name or card number containing the text, or phone number ending with it. For
        // example, 4321 matches a phone number ending in 4321.
        request.addFilter(new FilteredRequest.FilteredRequestFilter(
                "FirstName", searchString,
                FilteredRequest.FilterCompareMethod.Contains,
                FilteredRequest.FilterRelationMethod.Or));
        request.addFilter(new FilteredRequest.FilteredRequestFilter(
                "LastName", searchString,
                FilteredRequest.FilterCompareMethod.Contains,
                FilteredRequest.FilterRelationMethod.Or));
        request.addFilter(new FilteredRequest.FilteredRequestFilter(
                "PhoneNumber", searchString,
                FilteredRequest.FilterCompareMethod.EndsWith,
                FilteredRequest.FilterRelationMethod.Or));
        request.addFilter(new FilteredRequest.FilteredRequestFilter(
                "CardNo", searchString,
                FilteredRequest.FilterCompareMethod.Contains,
                FilteredRequest.FilterRelationMethod.Or));
        return ApiCallback.observeWithFlag(() -> searchCall(request), silent);
    }

    private retrofit2.Call searchCall(FilteredRequest request) {
        return this.scheduler.getService()
                .getFilteredCustomers(request);
    }

}
