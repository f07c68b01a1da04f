package com.ixtavex.ypos.terminal.order.view;

import com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest;

import rx.k;

/**
 * Both calls share one signature, so the request given to the first attempt can be passed
 * unchanged to the retry.
 */
public interface DeliveryAddCallbacks {

    void addToDelivery(k<? super Object> subscriber, AddToDeliveryRequest request);

    void retryAddToDelivery(k<? super Object> subscriber, AddToDeliveryRequest request);

}
