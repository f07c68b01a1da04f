/*
 * Customer and delivery-address side of an order: choosing a customer or address, loading an
 * address's zone, saving notes and reading selection state. The three lookups return an rx Single,
 * so their results come through a subscription, while the setters return nothing.
 */
package com.ixtavex.ypos.terminal.order.checkout;

import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.CustomerAddress;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.Store;

import rx.Single;

public interface OrderCustomerActions {

    Single<?> selectCustomer(Customer customer);

    Single<?> selectCustomerAddress(Customer customer, CustomerAddress address);

    Single<?> loadAddressZone(CustomerAddress address);

    void saveCustomerNote(Customer customer, String note, boolean flag);

    void applyAddressStore(CustomerAddress address, Store store);

    void attachOrder(Order order);

    void setAddress(CustomerAddress address);

    void clearCustomer();

    String getCustomerNote();

    boolean isAddressRequired();

    boolean isCustomerSelected();

    boolean isDeliveryAvailable();

    boolean hasAddress();

    String getCustomerName();

    CustomerAddress getAddress();
    boolean isReadOnly();
    /**
     * Selection is allowed exactly when the order is not read-only.
     */
    default boolean canSelectCustomer() { return !isReadOnly(); }
    default void reselectCustomer() { clearCustomer(); }

}
