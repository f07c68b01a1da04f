/*
 * Implements OrderCustomerActions and NotificationObserver with no behavior. Every action and
 * notification is ignored, and every query answers false or null. The three methods that return a
 * Single return null rather than a stream, so callers must check the result before subscribing.
 */
package com.ixtavex.ypos.terminal.checkin.callbacks;

import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.CustomerAddress;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.order.checkout.OrderCustomerActions;

import rx.Single;

public class NullCheckInPresenter implements OrderCustomerActions, NotificationCenter.NotificationObserver {

    @Override
    public Single<?> selectCustomer(Customer customer) {
        // Returns null, not a Single, so subscribing to the result without a null check throws
        // NullPointerException.
        return null;
    }

    @Override
    public void saveCustomerNote(Customer customer, String note, boolean selected) {

    }

    @Override
    public void applyAddressStore(CustomerAddress address, Store store) {

    }

    @Override
    public Single<?> loadAddressZone(CustomerAddress address) {
        return null;
    }

    @Override
    public void attachOrder(Order order) {

    }

    @Override
    public void clearCustomer() {

    }

    @Override
    public void setAddress(CustomerAddress address) {

    }

    @Override
    public Single<?> selectCustomerAddress(Customer customer, CustomerAddress address) {
        return null;
    }

    @Override
    public String getCustomerNote() {
        // Callers get null rather than an empty string for the note, and the same holds for the
        // name below.
        return null;
    }

    @Override
    public String getCustomerName() {
        return null;
    }

    @Override
    public boolean isCustomerSelected() {
        // Always reports that no customer is selected, so callers that branch on this take their
        // no-customer path.
        return false;
    }

    @Override
    public boolean isAddressRequired() {
        return false;
    }

    @Override
    public boolean isDeliveryAvailable() {
        return false;
    }

    @Override
    public CustomerAddress getAddress() {
        return null;
    }

    @Override
    public boolean hasAddress() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Notifications of every id are dropped, whatever their arguments.
     */
    @Override
    public void didReceivedNotification(int id, Object... args) {

    }
}
