/*
 * Defines a customer service that can be called from another process over Android Binder. A client
 * holds a Proxy, which writes each request into a Parcel and sends it as a one-way transaction.
 * The service side extends Stub, whose onTransact reads the same fields back in the same order and
 * calls the abstract method. No call returns a value. Each request carries a listener binder,
 * which is the only path back to the caller. asInterface decides whether a caller talks to a Proxy
 * or to the local object.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import co.belvino.api.model.Card;
import co.belvino.api.model.Customer;
import co.belvino.api.model.Email;
import co.belvino.api.model.Phone;

/**
 * None of the four methods returns anything, and each throws RemoteException because through a
 * Proxy it becomes a Binder transaction. The listener argument is the only way a result can get
 * back.
 */
public interface IBelvinoCustomerService extends IInterface {
    /**
     * Creates a new Customer information.
     *
     * @param customer                Customer model.
     * @param businessId              Business Id.
     * @param belvinoCustomerReadListenerForCallback Callback for Customer read result response.
     * @throws RemoteException
     */
    void createCustomer(Customer customer, String businessId, IBelvinoCustomerReadListener belvinoCustomerReadListenerForCallback) throws RemoteException;

    /**
     * Get customer details by Customer Id.
     *
     * @param customerId                           Customer Id.
     * @param belvinoCustomerReadListenerForCallback Callback for Customer read result response.
     * @throws RemoteException
     */
    void getCustomer(long customerId, IBelvinoCustomerReadListener belvinoCustomerReadListenerForCallback) throws RemoteException;

    /**
     * Look up for customer details.
     *
     * @param card                             Card model.
     * @param belvinoCustomerListListenerForCallback Callback for Customer List result response.
     * @throws RemoteException
     */
    void lookUpCustomer(Card card, IBelvinoCustomerListListener belvinoCustomerListListenerForCallback) throws RemoteException;

    /**
     * Update customer information.
     *
     * @param customerId                           Customer Id.
     * @param email                                Email
     * @param phone                                Phone
     * @param belvinoCustomerReadListenerForCallback Callback for Customer read result response.
     */
    void updateCustomer(long customerId, Email email, Phone phone, IBelvinoCustomerReadListener belvinoCustomerReadListenerForCallback) throws RemoteException;


    /**
     * Base class for the service implementation. A subclass supplies the four methods and receives
     * them through onTransact. Because it is a Binder, the object itself can be passed to other
     * processes, and asInterface turns the received binder back into this interface.
     */
    public abstract static class Stub extends Binder implements IBelvinoCustomerService {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoCustomerService";
        /**
         * Codes 1 to 4 identify the methods on the wire. The switch in onTransact and the Proxy's
         * transact calls use the same numbers, and both processes must agree on them.
         */
        static final int TRANSACTION_createCustomer = 1;
        static final int TRANSACTION_getCustomer = 2;
        static final int TRANSACTION_lookUpCustomer = 3;
        static final int TRANSACTION_updateCustomer = 4;

        public Stub() {
            // Registers this object under the descriptor string, so queryLocalInterface with the
            // same string returns it. This lets asInterface skip the Proxy when caller and service
            // share a process.
            this.attachInterface(this, "co.belvino.os.services.v1.IBelvinoCustomerService");
        }

        /**
         * Returns null for a null binder, the local implementation when the binder belongs to this
         * process, and otherwise a new Proxy around it. onTransact uses this to turn each incoming
         * listener binder back into a callable listener.
         */
        public static IBelvinoCustomerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("co.belvino.os.services.v1.IBelvinoCustomerService");
                return iin != null && iin instanceof IBelvinoCustomerService ? (IBelvinoCustomerService) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches an incoming call by code. Each case first checks the interface token written
         * by the Proxy, then reads the arguments in exactly the order the Proxy wrote them; one
         * read out of order misparses every field after it. Nothing is written to reply for codes
         * 1 to 4, since those calls are one-way.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoCustomerService");
                    Customer _arg0;
                    // The Proxy writes 1 before a present Customer and 0 for null, so a 0 hands
                    // the implementation a null customer without reading a body.
                    if (data.readInt() != 0) {
                        _arg0 = Customer.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }

                    String _arg1 = data.readString();
                    // When the caller passed no listener, readStrongBinder gives null and
                    // asInterface returns null, so the implementation can receive a null callback.
                    IBelvinoCustomerReadListener _arg2 = IBelvinoCustomerReadListener.Stub.asInterface(data.readStrongBinder());
                    this.createCustomer(_arg0, _arg1, _arg2);
                    // Returning true marks the code as handled. With a one-way call the sender is
                    // not waiting for it.
                    return true;
                case 2:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoCustomerService");
                    // The id comes first as a long, then the listener binder, matching
                    // Proxy.getCustomer.
                    long customerId = data.readLong();
                    IBelvinoCustomerReadListener readListener = IBelvinoCustomerReadListener.Stub.asInterface(data.readStrongBinder());
                    this.getCustomer(customerId, readListener);
                    return true;
                case 3:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoCustomerService");
                    Card card;
                    // Uses the same presence flag as the Customer: 0 yields a null card.
                    if (0 != data.readInt()) {
                        card = Card.CREATOR.createFromParcel(data);
                    } else {
                        card = null;
                    }

                    IBelvinoCustomerListListener listListener = IBelvinoCustomerListListener.Stub.asInterface(data.readStrongBinder());
                    this.lookUpCustomer(card, listListener);
                    return true;
                case 4:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoCustomerService");
                    // The order is id, email flag and body, phone flag and body, then listener.
                    // Email and phone may each be null on its own; an update that sends only a
                    // phone arrives as a null email and a set phone.
                    long updateCustomerId = data.readLong();
                    Email email;
                    if (0 != data.readInt()) {
                        email = Email.CREATOR.createFromParcel(data);
                    } else {
                        email = null;
                    }

                    Phone phone;
                    if (0 != data.readInt()) {
                        phone = Phone.CREATOR.createFromParcel(data);
                    } else {
                        phone = null;
                    }

                    IBelvinoCustomerReadListener updateListener = IBelvinoCustomerReadListener.Stub.asInterface(data.readStrongBinder());
                    this.updateCustomer(updateCustomerId, email, phone, updateListener);
                    return true;
                // This is IBinder.INTERFACE_TRANSACTION, the platform's request for the interface
                // descriptor. Answering it lets a caller learn which interface this binder
                // implements.
                case 1598968902:
                    reply.writeString("co.belvino.os.services.v1.IBelvinoCustomerService");
                    return true;
                // Any other code goes to Binder, which handles the platform's remaining built-in
                // transactions and returns false for unknown ones.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation used when the service is in another process. Each method
         * writes its arguments into a parcel and sends them over mRemote without waiting for a
         * reply.
         */
        private static class Proxy implements IBelvinoCustomerService {
            /**
             * The remote binder that every call is sent to. asBinder returns it, so passing this
             * proxy on hands over the original binder rather than a wrapper.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "co.belvino.os.services.v1.IBelvinoCustomerService";
            }

            /**
             * Writes the token, the Customer behind its presence flag, the business id and the
             * listener binder, mirroring case 1 of onTransact.
             */
            @Override
            public void createCustomer(Customer customer, String businessId, IBelvinoCustomerReadListener belvinoCustomerReadListenerForCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoCustomerService");
                    if (customer != null) {
                        _data.writeInt(1);
                        customer.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    _data.writeString(businessId);
                    // A null listener is sent as a null binder, and the service side then receives
                    // a null callback.
                    _data.writeStrongBinder(belvinoCustomerReadListenerForCallback != null ? belvinoCustomerReadListenerForCallback.asBinder() : null);
                    // Flag 1 is IBinder.FLAG_ONEWAY and the reply parcel is null, so the call
                    // returns without waiting for the service. Exceptions inside the remote
                    // implementation never reach this caller; only transport failures surface as
                    // RemoteException.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    // Parcel.obtain takes a parcel from a shared pool. Recycling it in finally
                    // returns it to the pool even when transact throws, and the parcel must not be
                    // used afterwards.
                    _data.recycle();
                }

            }

            /**
             * Sends code 2 carrying only the id and the listener binder.
             */
            public void getCustomer(long customerId, IBelvinoCustomerReadListener belvinoCustomerReadListenerForCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoCustomerService");
                    _data.writeLong(customerId);
                    _data.writeStrongBinder(belvinoCustomerReadListenerForCallback != null ? belvinoCustomerReadListenerForCallback.asBinder() : null);
                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Sends the card behind its presence flag and then the listener binder as code 3.
             * Unlike the other methods, the callback here is a list listener.
             */
            @Override
            public void lookUpCustomer(Card card, IBelvinoCustomerListListener belvinoCustomerListListenerForCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoCustomerService");
                    if (card != null) {
                        _data.writeInt(1);
                        card.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    _data.writeStrongBinder(belvinoCustomerListListenerForCallback != null ? belvinoCustomerListListenerForCallback.asBinder() : null);
                    this.mRemote.transact(3, _data, null, 1);
                } finally {
                    _data.recycle();
                }


            }

            /**
             * Sends code 4 with the id, then email and phone, each preceded by its own presence
             * flag. With email set and phone null, the parcel holds: token, id, 1, the email
             * fields, 0, listener binder.
             */
            @Override
            public void updateCustomer(long customerId, Email email, Phone phone, IBelvinoCustomerReadListener belvinoCustomerReadListenerForCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoCustomerService");
                    _data.writeLong(customerId);
                    if (email != null) {
                        _data.writeInt(1);
                        email.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (phone != null) {
                        _data.writeInt(1);
                        phone.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    _data.writeStrongBinder(belvinoCustomerReadListenerForCallback != null ? belvinoCustomerReadListenerForCallback.asBinder() : null);
                    this.mRemote.transact(4, _data, null, 1);
                } finally {
                    _data.recycle();
                }

            }
        }
    }
}
