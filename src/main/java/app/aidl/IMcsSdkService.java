/*
 * Client side of a binder service that accepts one call carrying a Bundle. asInterface returns the
 * local object when the binder was attached in this process under the same descriptor; otherwise
 * it wraps the binder in a Proxy that marshals send into a Parcel and transacts code 1. If the
 * remote side does not handle that code, a process-wide default implementation, when one is set,
 * receives the call instead.
 */
package app.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMcsSdkService extends IInterface {
    void send(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IMcsSdkService {
        public static IMcsSdkService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface s = obj.queryLocalInterface("com.mcs.aidl.IMcsSdkService");
                return (s != null) && (s instanceof IMcsSdkService) ? (IMcsSdkService) s : new IMcsSdkService.Stub.Proxy(obj);
            }
        }

        public static IMcsSdkService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        private static class Proxy implements IMcsSdkService {
            public static IMcsSdkService sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void send(Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.mcs.aidl.IMcsSdkService");
                    // A leading int tells the receiver whether a Bundle follows: 1 is followed by
                    // the Bundle's contents, and 0 stands for null.
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // transact returns false when the code was not handled; with no default
                    // implementation, the reply is still read below.
                    if (!this.remote.transact(1, _data, _reply, 0)) {
                        IMcsSdkService _result = Stub.getDefaultImpl();
                        if (_result != null) {
                            _result.send(data);
                            return;
                        }
                    }

                    // Rethrows any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
