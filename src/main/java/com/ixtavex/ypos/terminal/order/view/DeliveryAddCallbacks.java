/*
 * Two callbacks that each take an AddToDeliveryRequest and a SingleSubscriber, one for a first
 * attempt and one for a retry.
 */
package com.ixtavex.ypos.terminal.order.view;

import com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest;

import rx.SingleSubscriber;

public interface DeliveryAddCallbacks {

    void addToDelivery(SingleSubscriber<? super Object> subscriber, AddToDeliveryRequest request);

    void retryAddToDelivery(SingleSubscriber<? super Object> subscriber, AddToDeliveryRequest request);

}
