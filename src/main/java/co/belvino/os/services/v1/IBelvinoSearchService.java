/*
 * Defines a search service contract that works across processes over Binder: callers fetch search
 * results, either by query and enabled types or by search event, package and provider, and report
 * which result was picked and when the search bar closed. The service extends Stub, which receives
 * each incoming transaction in onTransact, unpacks the arguments from a Parcel and calls the
 * matching abstract method. Clients get a Proxy from asInterface, which turns each method call
 * into a blocking transaction. Both sides must agree on the transaction codes, the interface token
 * and the exact order in which arguments and results are written and read.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import co.belvino.api.model.SearchResult;

/**
 * Every method can throw RemoteException because the call may run in another process; the two
 * result methods hand back null when the service side returned null.
 */
public interface IBelvinoSearchService extends IInterface {
    SearchResult getSearchResults(java.lang.String query, java.lang.String enabledTypes) throws android.os.RemoteException;

    SearchResult getSearchResultsV2(java.lang.String searchEvent, java.lang.String packageName, java.lang.String providerId) throws android.os.RemoteException;

    void postSearchResultID(java.lang.String id, java.lang.String sessionId) throws android.os.RemoteException;

    void postSearchBarClosed(java.lang.String sessionId) throws android.os.RemoteException;

    /**
     * Service-side base class: a subclass supplies the four methods, and this class maps incoming
     * transaction codes onto them.
     */
    public static abstract class Stub extends Binder implements IBelvinoSearchService {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoSearchService";
        /**
         * onTransact and Proxy use the numeric literals 1 to 4 rather than these constants, so
         * renumbering one place alone sends calls to the wrong method.
         */
        static final int TRANSACTION_getSearchResults = 1;
        static final int TRANSACTION_getSearchResultsV2 = 2;
        static final int TRANSACTION_postSearchBarClosed = 3;
        static final int TRANSACTION_postSearchResultID = 4;

        /**
         * Registering this object under its descriptor lets queryLocalInterface in asInterface
         * find it when the caller is in the same process.
         */
        public Stub() {
            this.attachInterface(this, "co.belvino.os.services.v1.IBelvinoSearchService");
        }

        /**
         * Returns null for a null binder, the object itself when the binder is local and
         * implements this interface, and otherwise a Proxy that forwards each call over Binder.
         */
        public static IBelvinoSearchService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("co.belvino.os.services.v1.IBelvinoSearchService");
            return (iin == null || !(iin instanceof IBelvinoSearchService) ? new Proxy(obj) : (IBelvinoSearchService) iin);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each call case checks the token, reads its arguments, runs the method, writes a
         * no-exception header and then any result; returning true tells Binder the code was
         * handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            SearchResult _result;
            SearchResult _result2;
            switch (code) {
                case 1:
                    // Rejects a Parcel whose leading interface token is not this descriptor, so a
                    // mismatched client fails here instead of having its arguments misread.
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoSearchService");
                    // Strings are read in the order the Proxy wrote them, query then enabledTypes;
                    // Java evaluates call arguments left to right, so that order holds.
                    _result2 = this.getSearchResults(data.readString(), data.readString());
                    reply.writeNoException();
                    // A leading int marks whether a SearchResult follows: 1 followed by the
                    // parcelled object, or 0 alone for null.
                    if (_result2 != null) {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the object
                        // as a method's return value.
                        _result2.writeToParcel(reply, 1);
                        break;
                    }
                    reply.writeInt(0);
                    break;
                case 2:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoSearchService");
                    _result = this.getSearchResultsV2(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                        break;
                    }
                    reply.writeInt(0);
                    break;
                case 3:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoSearchService");
                    this.postSearchBarClosed(data.readString());
                    reply.writeNoException();
                    break;
                case 4:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoSearchService");
                    this.postSearchResultID(data.readString(), data.readString());
                    reply.writeNoException();
                    break;
                // 1598968902 is IBinder.INTERFACE_TRANSACTION; the reply carries only the
                // descriptor string, with no exception header.
                case 1598968902:
                    reply.writeString("co.belvino.os.services.v1.IBelvinoSearchService");
                    return true;
                default:
                    // Unknown codes fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        /**
         * Client-side implementation holding the remote binder; each method writes the token and
         * arguments, transacts, then reads the header and any result.
         */
        private static class Proxy implements IBelvinoSearchService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "co.belvino.os.services.v1.IBelvinoSearchService";
            }

            public SearchResult getSearchResults(String query, String enabledTypes) throws RemoteException {
                // Both parcels come from Android's pool and go back through recycle in the finally
                // block, even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SearchResult _result;
                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSearchService");
                    _data.writeString(query);
                    _data.writeString(enabledTypes);
                    // Flags 0 makes the call synchronous: the thread waits until the service's
                    // onTransact has filled _reply.
                    this.mRemote.transact(1, _data, _reply, 0);
                    // Rethrows an exception the service side wrote into the reply in place of the
                    // no-exception header.
                    _reply.readException();
                    // Mirrors the presence flag from onTransact; for example a service returning
                    // null yields 0 here, and the method returns null without touching
                    // SearchResult.CREATOR.
                    if (0 != _reply.readInt()) {
                        _result = SearchResult.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public SearchResult getSearchResultsV2(String searchEvent, String packageName, String providerId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SearchResult _result;
                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSearchService");
                    _data.writeString(searchEvent);
                    _data.writeString(packageName);
                    _data.writeString(providerId);
                    // Code 2 makes the service read three strings, searchEvent, packageName and
                    // providerId, in the same order written above.
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        _result = SearchResult.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void postSearchBarClosed(String sessionId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSearchService");
                    _data.writeString(sessionId);
                    // Code 3 belongs to postSearchBarClosed here and in onTransact, while
                    // postSearchResultID uses 4, the reverse of the order the interface declares
                    // them.
                    this.mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void postSearchResultID(String id, String sessionId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSearchService");
                    _data.writeString(id);
                    _data.writeString(sessionId);
                    this.mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
